/*
 * Callbacks for search text edits and for the search field opening or closing.
 */
package com.valdefen.valdefen.views.actionbar;

public interface RetroActionbarSearchListener {

    public void onSearchWidgetTextChanged(String text);
    public void onSearchWidgetVisibilityChanged(boolean isOpen);
}
