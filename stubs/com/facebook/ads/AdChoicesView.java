// Stand-in for the Facebook ad SDK's AdChoicesView (the ad-choices icon of a native ad).
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
