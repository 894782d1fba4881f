/*
 * toString and parse are meant to round-trip: Uri.encode escapes "&" and "=" inside the text, so
 * they cannot break the split in parse. For example, text "ice cream" with type 2 gives
 * "q=ice%20cream&t=2", and parse gives both values back.
 */
package com.fenlerel.msdict.dictionary.engine.query;

import android.net.Uri;

/** A query as URI query text: "q=" + encoded text + "&t=" + type. */
public class QueryBuilder {
    private String text;
    private byte type;

    public QueryBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public QueryBuilder setType(byte type) {
        this.type = type;
        return this;
    }

    public String getText() {
        return text;
    }

    public byte getType() {
        return type;
    }

    public static QueryBuilder parse(String query) {
        QueryBuilder builder = new QueryBuilder();
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            // A parameter without "=" gets an empty value. A "t=" value outside -128..127, or one
            // that is not a number, makes Byte.parseByte throw. Unknown keys are ignored, and for
            // a key that repeats, the last value wins.
            String value = eq < 0 ? "" : Uri.decode(param.substring(eq + 1));
            if (param.startsWith("q=")) {
                builder.text = value;
            } else if (param.startsWith("t=")) {
                builder.type = Byte.parseByte(value);
            }
        }
        return builder;
    }

    @Override
    public String toString() {
        return "q=" + Uri.encode(text) + "&t=" + type;
    }
}
