/*
 * An immutable record of one dictionary. Its id is the prefix of article refs (see openWord and
 * AppSettings.getArticleRef), and its database name is what the settings check for a missing file
 * and load entries from.
 */
package com.fenlerel.msdict.viewer;

/** One dictionary from the settings; its database is the file getDatabaseName() in the database dir. */
public class Dictionary {
    private final String id;
    private final String title;
    private final String databaseName;
    private final String downloadUrl;
    private final String alternativeDownloadUrl;
    /**
     * Whether this dictionary needs a purchase; this class only stores the flag.
     */
    private final boolean requiresPurchase;

    public Dictionary(String id, String title, String databaseName, String downloadUrl,
                      String alternativeDownloadUrl, boolean requiresPurchase) {
        this.id = id;
        this.title = title;
        this.databaseName = databaseName;
        this.downloadUrl = downloadUrl;
        this.alternativeDownloadUrl = alternativeDownloadUrl;
        this.requiresPurchase = requiresPurchase;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getAlternativeDownloadUrl() {
        return alternativeDownloadUrl;
    }

    public boolean requiresPurchase() {
        return requiresPurchase;
    }
}
