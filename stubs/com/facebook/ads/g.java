// Stand-in for the Facebook ad SDK's banner view: a() load, b() destroy. Loads answer as
// AdSettings.fills says.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class g extends View implements a_2 {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a banner is 50dp high
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private d listener;

    public g(Context context, String placementId, f size) {
        super(context);
    }

    public void setAdListener(d listener) {
        this.listener = listener;
    }

    public void a() {
        AdSettings.answer(handler, new Runnable() {
            public void run() {
                listener.a(g.this);
            }
        }, new Runnable() {
            public void run() {
                listener.a(g.this, c.NO_FILL);
            }
        });
    }

    public void b() {
        handler.removeCallbacksAndMessages(null);
    }
}
