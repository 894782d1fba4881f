/*
 * Loads a database file into a list of {headword, text} pairs the first time it is opened, then
 * returns the cached list for later opens of the same file. All three methods are synchronized on
 * the class, so a load and a release never interleave. The cached list itself is returned, so
 * every caller of the same file shares one list.
 */
package com.fenlerel.msdict.dictionary.io.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the opened databases by canonical path. A database is a UTF-8 text file, one entry a line:
 * headword, a tab, the article text. Released files are read again on their next open.
 */
public class DatabaseFiles {
    private static final Map<String, List<String[]>> opened = new HashMap<>();

    public static synchronized List<String[]> open(String path) throws IOException {
        File file = new File(path);
        // The canonical path is the key, so two spellings of the same file share one cache entry.
        String key = file.getCanonicalPath();
        if (!file.isFile()) {
            // A missing file also drops its old entry, so if the file comes back it is read again.
            opened.remove(key);
            throw new FileNotFoundException("Database missing: " + path);
        }
        List<String[]> entries = opened.get(key);
        if (entries == null) {
            entries = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    int tab = line.indexOf('\t');
                    // A line with no tab, or with the tab first (an empty headword), fails the
                    // whole open. Nothing is cached, because put only runs after every line has
                    // been read. The text keeps any further tabs.
                    if (tab <= 0) {
                        throw new IOException("Bad database entry in " + path + ": " + line);
                    }
                    entries.add(new String[] { line.substring(0, tab), line.substring(tab + 1) });
                }
            }
            opened.put(key, entries);
        }
        return entries;
    }

    public static synchronized void releaseFile(String path) {
        try {
            opened.remove(new File(path).getCanonicalPath());
        } catch (IOException e) {
            // If the path cannot be made canonical, only an entry stored under this exact string
            // is removed.
            opened.remove(path);
        }
    }

    public static synchronized void releaseAll() {
        opened.clear();
    }
}
