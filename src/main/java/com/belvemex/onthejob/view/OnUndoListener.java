package com.belvemex.onthejob.view;

/**
 * Told when the user undoes a suggestion that etbAutoCompleteTextView put into its text.
 */
public interface OnUndoListener {
    void onUndo();
}
