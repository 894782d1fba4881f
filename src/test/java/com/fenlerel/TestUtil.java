package com.fenlerel;

import android.content.Context;

import com.fenlerel.msdict.viewer.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Shared by the tests: waiting on the main looper, and a dictionary database on disk. */
public class TestUtil {
    /** Idles the main looper until the condition holds, for at most 10 seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached");
            Thread.sleep(10);
        }
    }

    /** Writes the first dictionary's database, one "headword<TAB>article" a line. */
    public static File writeDictionary(Context context, String... entries) throws Exception {
        AppSettings settings = AppSettings.getInstance(context);
        File file = new File(settings.getDatabaseDir(), settings.getDictionaries()[0].getDatabaseName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(String.join("\n", entries).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
