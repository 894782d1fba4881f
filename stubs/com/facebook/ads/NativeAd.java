// Stand-in for the Facebook ad SDK's NativeAd: loadAd() is answered as AdSettings.fills says. Views
// registered for interaction report clicks; unregisterView() unregisters them.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> registered = new ArrayList<>();
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdSettings.answer(handler, new Runnable() {
            public void run() {
                listener.onAdLoaded(NativeAd.this);
            }
        }, new Runnable() {
            public void run() {
                listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    /**
     * Title, body, call to action, social context and icon are fixed here, whereas the Facebook
     * SDK returns the loaded ad's own content.
     */
    public String getAdTitle() {
        return "Stand-in ad";
    }

    public String getAdBody() {
        return "An ad from the stand-in network.";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public String getAdSocialContext() {
        return "Sponsored";
    }

    public Drawable getAdIcon() {
        return new ColorDrawable(Color.BLUE);
    }

    public static void downloadAndDisplayImage(Drawable image, ImageView view) {
        view.setImageDrawable(image);
    }

    /**
     * The container is ignored and no impression is ever logged; only the listed views report
     * clicks.
     */
    public void registerViewForInteraction(View container, List<View> clickableViews) {
        unregisterView();
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
            registered.add(v);
        }
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered.clear();
    }
}
