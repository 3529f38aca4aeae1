package com.belvemex.onthejob.items;

/**
 * An id and the text a spinner shows for it.
 */
public class SpinnerItem {
    public long id;
    public String text;

    public SpinnerItem(long id, String text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
