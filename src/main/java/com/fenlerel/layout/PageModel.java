package com.fenlerel.layout;

/** An article's content: its headword and its text. */
public class PageModel {
    private final String word;
    private final String text;

    public PageModel(String word, String text) {
        this.word = word;
        this.text = text;
    }

    public String getWord() {
        return word;
    }

    public String getText() {
        return text;
    }
}
