/*
 * Screen operations the presenter calls: finishing and navigation, the trip preview list, two
 * status-dependent action buttons, confirmation and progress dialogs, and success or failure
 * feedback.
 */
package com.valdefen.valdefen.activities.profiledetail;

import android.content.DialogInterface;

import com.valdefen.valdefen.objects.TripPreview;
import com.valdefen.valdefen.objects.TripPreviewList;

public interface ProfileDetailView {

    void finishWithResult();

    void finish();

    void navigateToFriendTrip(TripPreview tripPreview);

    /**
     * acceptClickListener is the only route by which the confirmed action runs.
     */
    void showConfirmationDialog(int stringResourceId, DialogInterface.OnClickListener acceptClickListener);

    void showTripPreviews(TripPreviewList tripPreviewList);

    /**
     * The text comes from a string resource id, and the flag controls visibility.
     */
    void configurePositiveButton(int textStringResourceId, boolean visible);
    void configureNegativeButton(int textStringResourceId, boolean visible);

    void showCommunicationResult(boolean isSuccessful);

    void showProgressDialog();
    void hideProgressDialog();
}
