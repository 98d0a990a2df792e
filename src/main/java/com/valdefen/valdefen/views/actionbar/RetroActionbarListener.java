/*
 * Callback for action icon and back presses, given the pressed action.
 */
package com.valdefen.valdefen.views.actionbar;

import com.valdefen.valdefen.enums.ActionbarAction;

public interface RetroActionbarListener {

    public void actionMenuPressed(ActionbarAction action);
}
