// Stand-in for Firebase core (com.google.firebase.FirebaseApp): keeps the app context for the
// other Firebase stand-ins. A new app starts them afresh (no events, no remote-config values).
package com.google.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseApp {
    private static FirebaseApp app;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        app = new FirebaseApp(context);
        FirebaseAnalytics.events.clear();
        FirebaseRemoteConfig.serverValues.clear();
        return app;
    }

    /** The initialized app, or null before initializeApp. */
    public static FirebaseApp getInstance() {
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
