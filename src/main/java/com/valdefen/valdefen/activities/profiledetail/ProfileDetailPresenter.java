/*
 * Receives the profile screen's user events and its lifecycle starts and stops; ProfileDetail
 * forwards them, and the presenter answers through ProfileDetailView.
 */
package com.valdefen.valdefen.activities.profiledetail;

import com.valdefen.valdefen.objects.TripPreview;

public interface ProfileDetailPresenter {
    void onViewStarted(ProfileDetailView view);
    void onFooterPressed();
    void onListItemClicked(TripPreview tripPreview);
    void onViewStopped();
    void onBackPressed();
    void onPositiveButtonPressed();
    void onNegativeButtonPressed();
}
