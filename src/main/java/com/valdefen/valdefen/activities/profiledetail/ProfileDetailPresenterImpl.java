/*
 * Drives a profile detail screen: it holds the shown profile and a growing list of trip previews,
 * sets the two action buttons from the profile's friendship status, and runs server calls through
 * one AsyncTask subclass. The view is attached in onViewStarted and dropped in onViewStopped. The
 * presenter and its list outlive the view, so a result that arrives while the view is away still
 * updates state. A successful friendship call moves the status (STRANGER to REQUESTED, REQUESTING
 * to FRIENDSHIP, REQUESTING or REQUESTED or FRIENDSHIP to STRANGER) and redraws the buttons. All
 * calls share one task field, so a new call is ignored while any call is still running.
 */
package com.valdefen.valdefen.activities.profiledetail;

import android.os.AsyncTask;

import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.enums.ProfileStatus;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.TripPreview;
import com.valdefen.valdefen.objects.TripPreviewList;

public class ProfileDetailPresenterImpl implements ProfileDetailPresenter{

    /**
     * Null while the screen is stopped. The background result handlers check it before every view
     * call.
     */
    private ProfileDetailView view;
    /**
     * Null until the first onViewStarted. After that it collects each downloaded page and survives
     * view restarts, so a restarted view gets the list back without a new download.
     */
    private TripPreviewList tripPreviewList;
    /**
     * Set by any successful status change. onBackPressed uses it to pick finishWithResult over a
     * plain finish.
     */
    private boolean isProfileChanged = false;
    private Profile profile;

    /**
     * One slot for every kind of call. Its isTaskRunning flag lets only one call run at a time.
     */
    private BackgroundTask backgroundTask;

    ProfileDetailPresenterImpl(Profile profile){
        this.profile = profile;
    }

    @Override
    public void onViewStarted(ProfileDetailView view) {
        this.view = view;

        configureButtons();

        // Only the first start creates the list and fetches the first page. Later starts just show
        // the list already held.
        if(tripPreviewList == null){
            tripPreviewList = new TripPreviewList();

            downloadTripPreviewList();
        }
        // On the first start this shows the still-empty list. The page is shown once the download
        // handler receives it.
        view.showTripPreviews(tripPreviewList);

        // onViewStopped hid the progress dialog. It is shown again here if a call is still
        // running.
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            view.showProgressDialog();
        }
    }

    @Override
    public void onViewStopped() {
        // Hide the dialog before the view is dropped. From then on onPostExecute skips its view
        // calls.
        if(view != null){
            view.hideProgressDialog();
        }
        view = null;
    }

    @Override
    public void onFooterPressed() {
        // Loads the next page, offset by the count already held. The call is ignored if any task
        // is running.
        downloadTripPreviewList();
    }

    @Override
    public void onListItemClicked(TripPreview tripPreview) {
        if(view != null){
            view.navigateToFriendTrip(tripPreview);
        }
    }

    private void configureButtons(){
        // Button text and visibility both come from the status enum. Each successful status change
        // calls this again.
        view.configurePositiveButton(profile.getStatus().getPositiveActionTextId(), profile.getStatus().hasPositiveAction());
        view.configureNegativeButton(profile.getStatus().getNegativeActionTextId(), profile.getStatus().hasNegativeAction());
    }

    @Override
    public void onPositiveButtonPressed() {
        // Other statuses have no positive action here, so the press does nothing.
        switch (profile.getStatus()){
            case STRANGER:
                requestForFriendship();
                break;
            case REQUESTING:
                acceptRequesting();
                break;
        }
    }

    private void acceptRequesting(){
        // Ignore the press while any call, including a page download, is still in progress.
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            return;
        }

        backgroundTask = new BackgroundTask<>();
        backgroundTask.backgroundWorker = () -> {
            // Runs on a worker thread through doInBackground. A null return skips the result
            // handler.
            return Globals.messageManager.confirmFriendRequest(profile);
        };
        ((BackgroundTask<Boolean>) backgroundTask).resultHandler = (Boolean result) -> {
            if(view != null){
                view.showCommunicationResult(result);
            }

            if(result){
                isProfileChanged = true;
                // An accepted incoming request turns into a friendship.
                profile.setStatus(ProfileStatus.FRIENDSHIP);
                if(view != null){
                    configureButtons();
                }

                // Tells the feed tab about the new friend.
                MainTabFeedFragment.sendMessage();
            }
        };
        backgroundTask.execute();
    }

    private void requestForFriendship(){
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            return;
        }

        backgroundTask = new BackgroundTask<>();
        backgroundTask.backgroundWorker = () -> {
            return Globals.messageManager.requestFriend(profile);
        };
        ((BackgroundTask<Boolean>) backgroundTask).resultHandler = (Boolean result) -> {
            if(view != null){
                view.showCommunicationResult(result);
            }

            if(result){
                isProfileChanged = true;
                // A sent request leaves the status at REQUESTED until the other side answers.
                profile.setStatus(ProfileStatus.REQUESTED);
                if(view != null){
                    configureButtons();
                }
            }
        };
        backgroundTask.execute();
    }

    @Override
    public void onNegativeButtonPressed() {
        switch (profile.getStatus()){
            case REQUESTING:
                // The call runs only if the user accepts the confirmation dialog. The dialog text
                // comes from the current status.
                view.showConfirmationDialog(profile.getStatus().getNegativeActionConfirmationTextId(),
                        (dialog, which) -> deleteRequest());
                break;
            case REQUESTED:
                view.showConfirmationDialog(profile.getStatus().getNegativeActionConfirmationTextId(),
                        (dialog, which) -> deleteRequest());
                break;
            case FRIENDSHIP:
                view.showConfirmationDialog(profile.getStatus().getNegativeActionConfirmationTextId(),
                        (dialog, which) -> deleteFriendShip());
                break;
        }
    }

    private void deleteRequest(){
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            return;
        }

        backgroundTask = new BackgroundTask<>();
        backgroundTask.backgroundWorker = () -> {
            // The same server call, keyed by profile id, declines an incoming request and
            // withdraws an outgoing one.
            return Globals.messageManager.declineFriendRequest(profile.getId());
        };
        ((BackgroundTask<Boolean>) backgroundTask).resultHandler = (Boolean result) -> {
            if(view != null){
                view.showCommunicationResult(result);
            }

            if(result){
                isProfileChanged = true;
                // Both kinds of removed request return the profile to STRANGER.
                profile.setStatus(ProfileStatus.STRANGER);
                if(view != null){
                    configureButtons();
                }
            }
        };
        backgroundTask.execute();
    }

    private void deleteFriendShip() {
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            return;
        }

        backgroundTask = new BackgroundTask<>();
        backgroundTask.backgroundWorker = () -> {
            return Globals.messageManager.deleteFriend(profile.getId());
        };
        ((BackgroundTask<Boolean>) backgroundTask).resultHandler = (Boolean result) -> {
            if(view != null){
                view.showCommunicationResult(result);
            }

            if(result){
                isProfileChanged = true;
                profile.setStatus(ProfileStatus.STRANGER);
                if(view != null){
                    configureButtons();
                }

                // After an unfriend, asks Main to resync data.
                Main.sendMessage(Main.MessageType.SYNC_DATA);
            }
        };
        backgroundTask.execute();
    }

    private void downloadTripPreviewList(){
        if(backgroundTask != null && backgroundTask.isTaskRunning){
            return;
        }

        // The offset is the number of previews already held; for example, after two full pages of
        // 30 it is 60. It is read here, before the task starts, so the lambda captures a fixed
        // value.
        int offset = (tripPreviewList == null) ? 0 : tripPreviewList.size();
        backgroundTask = new BackgroundTask<>();
        backgroundTask.backgroundWorker = () -> {
            return Globals.messageManager.getTripPreviewList(profile.getId(), offset, 30);
        };
        ((BackgroundTask<TripPreviewList>) backgroundTask).resultHandler = (TripPreviewList downloadedPage) -> {
            // The total is replaced by each page's count, and the page's items are added after
            // those already held.
            tripPreviewList.setFoundCount(downloadedPage.getFoundCount());
            tripPreviewList.append(downloadedPage);

            if(view != null){
                view.showTripPreviews(tripPreviewList);
            }

        };
        backgroundTask.execute();
    }

    @Override
    public void onBackPressed() {
        // A successful status change sends a result back so the caller can refresh. Otherwise the
        // screen just closes.
        if(isProfileChanged){
            view.finishWithResult();
        }
        else{
            view.finish();
        }
    }

    /**
     * onPreExecute shows the progress dialog and marks the task as running. doInBackground calls
     * the worker off the main thread. onPostExecute hides the dialog, passes a non-null result to
     * the handler, and then clears the flag.
     */
    private class BackgroundTask<T> extends AsyncTask<Void, Void, T>{

        private BackgroundWorker<T> backgroundWorker;
        private ResultHandler<T> resultHandler;
        /**
         * Read by the guards on the main thread. It is true from onPreExecute until the end of
         * onPostExecute.
         */
        boolean isTaskRunning = false;

        @Override
        protected void onPreExecute(){
            if(view != null){
                view.showProgressDialog();
            }
            isTaskRunning = true;
        }

        @Override
        protected T doInBackground(Void... voids) {
            return backgroundWorker.work();
        }

        @Override
        protected void onPostExecute(T result){
            if(view != null){
                view.hideProgressDialog();
            }

            // A null result, such as a failed call that returns null, skips the handler. Then no
            // feedback is shown and the status stays the same.
            if(result != null){
                resultHandler.onResult(result);
            }

            // Cleared only after the handler has run, so a new call is accepted only once the
            // previous result is fully applied.
            isTaskRunning = false;
        }

        /**
         * Lets callers start the task without passing AsyncTask's Void parameters.
         */
        public void execute(){
            super.execute();
        }
    }

    /**
     * Work done on the background thread. It returns the value passed on to ResultHandler.
     */
    private interface BackgroundWorker<T>{
        T work();
    }

    /**
     * Gets the non-null result of the work on the main thread.
     */
    private interface ResultHandler<T>{
        void onResult(T result);
    }
}
