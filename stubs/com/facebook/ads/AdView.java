// Stand-in for the Facebook ad SDK's banner AdView. Loads answer as AdSettings.fills says.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a banner is 50dp high
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    /**
     * Placement ID and size are ignored: even BANNER_HEIGHT_90 measures 50dp high here, while the
     * Facebook SDK makes it 90dp.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdSettings.answer(handler, new Runnable() {
            public void run() {
                listener.onAdLoaded(AdView.this);
            }
        }, new Runnable() {
            public void run() {
                listener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
