/*
 * Declares the operations a screen uses to drive its custom action bar: filling it with action
 * icons keyed by ActionbarAction, showing, hiding, enabling or swapping those icons, opening and
 * closing a search field, setting title and subtitle, and registering listeners for presses and
 * search input.
 */
package com.valdefen.valdefen.views.actionbar;

import com.valdefen.valdefen.enums.ActionbarAction;

public interface RetroActionbar {

    abstract void setProgressAnimation(boolean animate);

    abstract void setListener(RetroActionbarListener listener);

    abstract void setSearchListener(RetroActionbarSearchListener searchListener);

    void setActions(ActionbarAction... actions);

    void setNavigationIconVisible(boolean visible);

    void closeSearchLayout();

    void setActionbarTitle(String title);

    void setActionbarSubtitle(String subtitle);

    void toggleSortOrderAction();

    boolean swapActionDrawable(ActionbarAction from, ActionbarAction to);

    void setActionEnabled(ActionbarAction action, boolean enabled);

    void hideAction(ActionbarAction action);

    void setVisibility(boolean visible);

    void showAction(ActionbarAction action);
}
