/*
 * Collects the R.styleable arrays under one holder class, so code that reads styled attributes
 * takes its arrays from here. Callers pass one of these arrays to obtainStyledAttributes and read
 * the result by the indexes listed below. Nothing in the class holds state.
 */
package com.belvemex.onthejob;

/**
 * Attribute arrays read with obtainStyledAttributes. Each array comes from a declare-styleable in
 * res/values/attrs.xml (or appcompat's theme), so its indexes follow the attribute id order:
 * <ul>
 * <li>{@link Attrs#etb}: 0 etbUseDialogStyle, true in dialog-styled themes.</li>
 * <li>{@link Attrs#AppCompatTheme}: appcompat's theme attributes; 0 is android:windowIsFloating.</li>
 * <li>{@link Attrs#EtbExpandableListView}: the platform's expandable list attributes, 0 groupIndicator
 * to 10 childIndicatorEnd.</li>
 * <li>{@link Attrs#CheckList}: 0 check list background, 1 mode, 2 edit text background, 3 edit text
 * layout.</li>
 * </ul>
 */
public final class StyleIds {

    /**
     * Private, so the class is never instantiated.
     */
    private StyleIds() {
    }

    public static final class Attrs {
        public static final int[] etb = R.styleable.etb;
        public static final int[] AppCompatTheme = R.styleable.AppCompatTheme;
        public static final int[] EtbExpandableListView = R.styleable.EtbExpandableListView;
        public static final int[] CheckList = R.styleable.CheckList;

        /**
         * Private for the same reason: Attrs only carries constants.
         */
        private Attrs() {
        }
    }
}
