/*
 * Holds one comment's page, position and text, with the text flattened to a single line.
 */
package com.melvaren.scuolabook.model;

public class Comment {
    private String text;
    private int page;
    private int position;

    public Comment(int page, String text, int position) {
        this.page = page;
        this.position = position;
        setText(text);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Each run of CR and LF becomes one space and the ends are trimmed, so "a\r\n\nb \n" becomes
     * "a b". A null argument leaves the text unchanged.
     */
    public void setText(String text) {
        if (text != null)
            this.text = text.replaceAll("[\n\r]+", " ").trim();
    }

    public int getPage() {
        return page;
    }

    public String getText() {
        return this.text;
    }
}
