/*
 * Runs one app-wide synchronisation pass with the server in the background, then refreshes local
 * data and screens. A single static instance and a static listener set mean at most one sync runs
 * at a time: start is ignored while one is running, and listeners added meanwhile are told it has
 * started. The background step always fetches news, companies and trip categories; the
 * account-specific calls run only when websiteUserId is positive. Afterwards old friend feed
 * entries are pruned, the main tabs and trip editor are messaged, listeners are notified and
 * dropped, and the static state is reset for the next start.
 */
package com.valdefen.valdefen.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.valdefen.valdefen.activities.EditTrips;
import com.valdefen.valdefen.facebook.FacebookProfile;
import com.valdefen.valdefen.fragments.MainTabProfileFragment;
import com.valdefen.valdefen.fragments.MainTabTripsFragment;
import com.valdefen.valdefen.fragments.companies.MainTabCompaniesFragment;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.fragments.news.MainTabNewsFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.statics.NetworkHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DataSyncTask extends AsyncTask<Void, Void, Boolean>
{
    public interface DataSyncTaskListener
    {
        void dataSyncStarted();

        void dataSyncEnded();
    }

    /**
     * Shared by the static methods; it is non-null only between start and the end of
     * onPostExecute.
     */
    private static DataSyncTask task;
    /**
     * Listeners last for one run only. They are cleared after dataSyncEnded, so callers must add
     * themselves again for the next sync.
     */
    private static Set<DataSyncTaskListener> listeners = new HashSet<>();

    private Context mContext;

    private static boolean isRunning;

    private boolean isWithLogin;

    private DataSyncTask(Context context, boolean isWithLogin)
    {
        mContext = context;
        this.isWithLogin = isWithLogin;
    }

    /** TASK AND LISTENER METHODS **/
    public static void start(boolean isWithLogin, DataSyncTaskListener listener)
    {
        // A second start while a run is active is dropped, and its listener is not registered
        // either.
        if (task != null && isRunning)
            return;

        if (!NetworkHelper.isCommunicationEnabled(true)) {
            return;
        }

        // Get the task
        task = new DataSyncTask(ValdeFenApplication.getAppContext(), isWithLogin);

        // Add the listener
        addListener(listener);

        // Start the task
        task.execute();
    }

    public static void addListener(DataSyncTaskListener listener)
    {
        if (listener == null)
            return;

        listeners.add(listener);

        // The task is already running, notify the listeners about the start
        if (task != null && isRunning)
        {
            // A listener joining a running sync is told about the start immediately. Because this
            // walks the whole set, listeners already registered receive dataSyncStarted again as
            // well.
            task.notifyListenersAboutStart();
        }
    }

    public static void removeListener(DataSyncTaskListener listener)
    {
        if (listener == null)
            return;

        listeners.remove(listener);
    }

    private void notifyListenersAboutStart()
    {
        for (DataSyncTaskListener listener : listeners)
        {
            listener.dataSyncStarted();
        }
    }

    private void notifyListenersAboutEnd()
    {
        for (DataSyncTaskListener listener : listeners)
        {
            listener.dataSyncEnded();
        }
    }

    public static boolean isRunning()
    {
        return isRunning;
    }

    @Override
    protected void onPreExecute()
    {
        // isRunning is set on the main thread before the background work begins, so a start call
        // made before doInBackground runs is still rejected.
        isRunning = true;

        notifyListenersAboutStart();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Globals.messageManager.getNewsAndTripMessages(mContext);

        Globals.messageManager.getCompanies(mContext);
        Globals.messageManager.getTripCategories();

        // Everything in this block runs only for a positive websiteUserId; with an id of 0, only
        // the three calls above run.
        if (Globals.websiteUserId > 0)
        {
            // With isWithLogin, the session is renewed before the account calls that follow.
            // Facebook is used when a Facebook id is stored; otherwise the saved email and
            // password are used.
            if (isWithLogin) {
                if (Globals.websiteFBid != null) {
                    FacebookProfile fbProfile = new FacebookProfile(Globals.websiteFBid, Globals.websiteFBName, Globals.websiteEmail, Globals.websiteFBGender);
                    Globals.messageManager.login(fbProfile);
                } else {
                    Globals.messageManager.login(Globals.websiteEmail, Globals.websitePassword);
                }
            }

            Globals.messageManager.getGarage(mContext);
            Globals.messageManager.getTripCampaignCategories();

            Globals.messageManager.confirmFriendRequests();
            Globals.messageManager.getFriendActivity(mContext);

            // Sync images
            Globals.messageManager.deletePhotosFromServer(mContext);
            Globals.messageManager.synchronizeTrips(mContext);

            Globals.messageManager.uploadCompanyUserRatings();
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Delete the friend feed messages
        Calendar calendar= Calendar.getInstance();
        calendar.setTime(new Date());
        // The cutoff is 30 days before now, formatted as yyyy-MM-dd with the US locale so that its
        // digits do not depend on the device locale.
        calendar.add(Calendar.DAY_OF_YEAR, -30);

        Date dateBefore30Days = calendar.getTime();
        SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String oldDate = defaultDateFormat.format(dateBefore30Days);

        // If more than 20 messages are newer than 30 days, delete the older ones; otherwise trim to 20
        int friendTripCount = Globals.dbHelper.mFriendTripsDao.getFriendTripCountAfterDate(oldDate);
        int friendFeedCount = 20;
        // Example: with 35 friend trips newer than the cutoff, trips and events dated before it
        // are deleted; with 12, the delete-by-count methods are called with 20 instead.
        if (friendTripCount > friendFeedCount)
        {
            Globals.dbHelper.mFriendTripsDao.deleteFriendTripsBeforeDate(oldDate);
            Globals.dbHelper.mFriendEventsDao.deleteFriendEventsBeforeDate(oldDate);
        } else
        {
            Globals.dbHelper.mFriendTripsDao.deleteOldFriendTrips(friendFeedCount);
            Globals.dbHelper.mFriendEventsDao.deleteOldFriendEvents(friendFeedCount);
        }

        // These static messages go out on the main thread only after pruning, so anything they
        // trigger reads the pruned tables.
        MainTabNewsFragment.sendMessage();
        MainTabTripsFragment.sendMessage();
        MainTabProfileFragment.sendMessage();
        MainTabFeedFragment.sendMessage();
        MainTabCompaniesFragment.sendMessage();

        EditTrips.sendMessage();

        notifyListenersAboutEnd();

        // End the task
        listeners.clear();

        // Reset the task values
        isRunning = false;

        mContext = null;
        // Clearing the static reference and the context releases this instance. With task null and
        // isRunning false, the next start creates a new task.
        task = null;
    }
}
