/*
 * Holds the friends screen state across activity recreation and drives the search. Search text is
 * debounced with a Handler for 500 ms and then searched by a ProfileSearchTask that calls
 * Globals.messageManager.searchFriends in the background. Results land in searchResultList and go
 * to the attached view; while no view is attached they are only stored, and onViewStarted re-shows
 * them together with progress if a task is still running.
 */
package com.valdefen.valdefen.activities.friends;

import android.os.AsyncTask;
import android.os.Handler;

import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.ProfileList;

public class FriendsPresenterImpl implements FriendsPresenter{

    private FriendsView view;
    /**
     * Set after the first showFriendListFragment, so a later onViewStarted with the same presenter
     * does not add a second fragment.
     */
    private boolean isFragmentAdded = false;
    private boolean isSearchViewVisible = false;
    private ProfileList searchResultList;
    private Handler searchHandler;
    /**
     * Last expression actually searched; it suppresses repeated searches for the same text and
     * lets a finished task recognise that its results are stale.
     */
    private String searchExpression;
    private ProfileSearchTask profileSearchTask;

    public FriendsPresenterImpl(){
        searchResultList = new ProfileList();
        searchExpression = "";
    }

    @Override
    public void onViewStarted(FriendsView view) {
        this.view = view;

        if (!isFragmentAdded){
            this.view.showFriendListFragment();
            isFragmentAdded = true;
        }

        if (searchResultList.size() > 0) {
            this.view.showSearchResultItems(searchResultList);
        }

        // Restores the progress indicator on a new view when a search started before recreation
        // has not finished yet.
        if (profileSearchTask != null && profileSearchTask.isRunning) {
            this.view.showProgress();
        }
    }

    @Override
    public void onViewStopped() {
        this.view = null;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first; only with search hidden does it finish the screen.
        if (isSearchViewVisible){
            view.hideSearchWidget();    
        } else {
            view.finishWithResult();
        }
    }

    @Override
    public void onSearchWidgetVisibilityChanged(boolean isSearchViewVisible) {
        this.isSearchViewVisible = isSearchViewVisible;
        if (view != null) {
            view.setSearchResultViewVisibility(isSearchViewVisible);            
        }
        
        // Closing search forgets results and expression, so reopening with the same text searches
        // again instead of being skipped.
        if (!isSearchViewVisible){
            searchResultList.clear();        
            searchExpression = "";
        }
    }

    @Override
    public void onSearchWidgetTextChanged(String text) {
        // Drops any pending delayed search, so only the last text typed within 500 ms runs; typing
        // "abc" then "abcd" quickly searches only "abcd".
        if (searchHandler != null){
            searchHandler.removeCallbacksAndMessages(null);
        }

        // Text of two characters or fewer clears the results and the last expression instead of
        // searching. For example, "ab" clears the list, while "abc" searches after 500 ms.
        if (text.length() <= 2) {
            searchResultList.clear();
            searchExpression = "";
            view.showSearchResultItems(searchResultList);
        } else if (text.length() > 2) {
            // The Handler binds to the calling thread's Looper, so the delayed Runnable runs on
            // the UI thread that delivers text changes.
            searchHandler = new Handler();
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the search when the text equals the expression already searched.
                    if (searchExpression.equals(text)) {
                        return;
                    }

                    searchExpression = text;
                    startSearchForExpression(searchExpression);
                }
            }, 500);
        }
    }

    private void startSearchForExpression(String expression) {
        // A cancelled AsyncTask reports through onCancelled instead of onPostExecute, so the
        // replaced task cannot publish its results.
        if (profileSearchTask != null && profileSearchTask.isRunning) {
            profileSearchTask.cancel(true);
        }
        profileSearchTask = new ProfileSearchTask(expression);
        profileSearchTask.execute();
    }

    @Override
    public void onProfileSelected(Profile profile) {
        if (view != null) {
            view.startDetailView(profile);
        }
    }

    @Override
    public void onDataSetInvalidated() {
        // Reruns the stored expression only while results are showing; with an empty list nothing
        // is searched.
        if (searchResultList.size() > 0) {
            startSearchForExpression(searchExpression);        
        }
    }

    private class ProfileSearchTask extends AsyncTask<Void, Void, ProfileList>{

        private String mExpression;

        /**
         * Read by the presenter to restore progress in onViewStarted and to decide whether to
         * cancel before starting a new task.
         */
        public boolean isRunning = false;

        public ProfileSearchTask(String expression) {
            this.mExpression = expression;
        }

        @Override
        protected void onPreExecute() {
            isRunning = true;
            // Clearing the shared list before the request makes the old results disappear while
            // the new search loads.
            searchResultList.clear();
            if (view != null) {
                view.showProgress();
                view.showSearchResultItems(searchResultList);
            }            
        }

        @Override
        protected ProfileList doInBackground(Void... params) {
            // Runs on a background thread; the result is handed to onPostExecute on the UI thread.
            return Globals.messageManager.searchFriends(mExpression);
        }

        @Override
        protected void onPostExecute(ProfileList results) {
            isRunning = false;
            // Results for an outdated expression are dropped: if "abc" finishes after
            // searchExpression became "abcd", its list is ignored.
            if (isCancelled() || !mExpression.equals(searchExpression)){
                return;
            }

            // Replaces the list object rather than filling it, so the activity passes the new list
            // to its adapter through setItems.
            searchResultList = results;
            if (view != null) {
                view.hideProgress();
                view.showSearchResultItems(searchResultList);
            }            
        }
    }
}
