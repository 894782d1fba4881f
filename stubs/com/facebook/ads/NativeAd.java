// Stand-in for the Facebook ad SDK's NativeAd: a() loads it (answered as AdSettings.fills says,
// to a d listener); it carries title f(), body g(), call to action h(), social context
// i() and icon d(). Views registered for interaction report clicks; s() unregisters them.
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

public class NativeAd implements a_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> registered = new ArrayList<>();
    private d listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    public void a() {
        AdSettings.answer(handler, new Runnable() {
            public void run() {
                listener.a(NativeAd.this);
            }
        }, new Runnable() {
            public void run() {
                listener.a(NativeAd.this, c.NO_FILL);
            }
        });
    }

    public String f() {
        return "Stand-in ad";
    }

    public String g() {
        return "An ad from the stand-in network.";
    }

    public String h() {
        return "Learn more";
    }

    public String i() {
        return "Sponsored";
    }

    public Drawable d() {
        return new ColorDrawable(Color.BLUE);
    }

    public static void downloadAndDisplayImage(Drawable image, ImageView view) {
        view.setImageDrawable(image);
    }

    public void registerViewForInteraction(View container, List<View> clickableViews) {
        s();
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.b(NativeAd.this);
                    }
                }
            });
            registered.add(v);
        }
    }

    public void s() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered.clear();
    }
}
