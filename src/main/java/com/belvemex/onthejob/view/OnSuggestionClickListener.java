package com.belvemex.onthejob.view;

/**
 * Told which suggestion of etbAutoCompleteTextView the user picked, after it replaced the text.
 */
public interface OnSuggestionClickListener {
    void onSuggestionClick(String suggestion);
}
