// Stand-in for Firebase Remote Config: defaults from the XML resource, a fetch from the
// stand-in's server side (`serverValues`, empty by default: the fetch fails), activation.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    /** The values the server side holds; a test or a try sets them. */
    public static final Map<String, String> serverValues = new HashMap<>();
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseRemoteConfig getInstance() {
        // Firebase throws here when no app is initialized, but this stub builds an instance with a
        // null app and fails only later, in setDefaults.
        if (instance == null || instance.app != FirebaseApp.getInstance()) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    /** Reads a {@code <defaultsMap><entry><key/><value/></entry>...} resource. */
    public void setDefaults(int xmlResId) {
        if (app == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp was not called");
        }
        defaults.clear();
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad remote-config defaults", e);
        } finally {
            parser.close();
        }
    }

    /** Listeners added to the returned task run on the main looper. */
    public Task<Void> fetch() {
        // Firebase asks its server, but this stub copies serverValues at once, fails when that map
        // is empty and keeps no fetch cache.
        if (serverValues.isEmpty()) {
            return Tasks.forException(new Exception("Remote config server holds no values"));
        }
        fetched = new HashMap<>(serverValues);
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
