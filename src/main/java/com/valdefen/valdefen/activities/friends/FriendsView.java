/*
 * Operations the presenter calls on the friends screen: adding the friend list, toggling search
 * results and progress, showing results, opening a profile and finishing.
 */
package com.valdefen.valdefen.activities.friends;

import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.ProfileList;

public interface FriendsView {
    void showFriendListFragment();
    void setSearchResultViewVisibility(boolean visible);
    void showProgress();
    void hideProgress();
    void hideSearchWidget();
    void showSearchResultItems(ProfileList searchResultList);
    void finishWithResult();
    void startDetailView(Profile profile);
}
