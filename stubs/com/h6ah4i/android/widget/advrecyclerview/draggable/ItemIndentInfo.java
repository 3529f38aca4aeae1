/*
 * Stand-in for the indent-info class of the modified advrecyclerview copy the app was written
 * against (its obfuscated name was com.b.a.a.a.c.k). The served advrecyclerview 0.11.0 has no such
 * class and never asks an adapter for indent info, so nothing reads these values yet; they are
 * kept as the caller builds them.
 */
package com.h6ah4i.android.widget.advrecyclerview.draggable;

/**
 * Indent range of one row: the lowest and highest indent it may take, its current indent and the
 * width of one indent step in pixels.
 */
public class ItemIndentInfo {
    public final int minIndent;
    public final int maxIndent;
    public final int currentIndent;
    public final int indentWidthPx;

    public ItemIndentInfo(int minIndent, int maxIndent, int currentIndent, int indentWidthPx) {
        this.minIndent = minIndent;
        this.maxIndent = maxIndent;
        this.currentIndent = currentIndent;
        this.indentWidthPx = indentWidthPx;
    }
}
