// Stand-in for the Facebook ad SDK's AdChoicesView (the ad-choices icon of a native ad): a small
// plain grey square of a fixed size.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdChoicesView extends View {
    private final int size;

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(size, size);
    }
}
