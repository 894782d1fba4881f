/*
 * On any broadcast it receives, sets Remote Config defaults from R.xml.default_config, starts a
 * fetch, and schedules notifications through Notificator once the fetch ends.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setDefaults(R.xml.default_config);
        Task<Void> fetch = config.fetch();
        fetch.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                config.activateFetched();
                Notificator.schedule(context);
            }
        });
        // Failure takes the same path as success, so scheduling happens either way, using
        // previously fetched values or the defaults.
        fetch.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                config.activateFetched();
                Notificator.schedule(context);
            }
        });
    }
}
