/*
 * Events the friends screen forwards to its presenter; onViewStarted attaches a FriendsView and
 * onViewStopped detaches it.
 */
package com.valdefen.valdefen.activities.friends;

import com.valdefen.valdefen.objects.Profile;

public interface FriendsPresenter {
    void onViewStarted(FriendsView view);
    void onViewStopped();
    void onBackPressed();
    void onSearchWidgetVisibilityChanged(boolean isSearchViewVisible);
    void onSearchWidgetTextChanged(String text);
    void onProfileSelected(Profile profile);
    void onDataSetInvalidated();
}
