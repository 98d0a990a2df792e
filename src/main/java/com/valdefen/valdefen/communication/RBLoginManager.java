/*
 * Runs an email/password or Facebook login off the main thread in an AsyncTask and reports
 * progress to a single RBLoginFinishedListener. Each startLogin wraps its login call in a
 * BackgroundLoginRunnable. If the identifier differs from the one stored in shared preferences,
 * the listener gets a warning callback and a Runnable that starts the task with trip reset
 * enabled. Otherwise the task starts at once. The task sets isRunning in onPreExecute and clears
 * it in onPostExecute, then loginTaskEnded either queues a data sync and an analytics action or
 * logs out of Facebook.
 */
package com.valdefen.valdefen.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.login.LoginManager;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.facebook.FacebookProfile;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;

/**
 * This manager performs login in the background
 */
public class RBLoginManager {
    /**
     * May be null in general, but it must be set before a login for a different account, because
     * loginWithWarning calls it directly.
     */
    private RBLoginFinishedListener listener;
    private Context mContext;

    /**
     * True only between a LoginTask's onPreExecute and onPostExecute, so setListener can replay
     * onRBLoginStarted to a listener attached while a login is already running.
     */
    private boolean isRunning;

    public RBLoginManager(Context c) {
        mContext = c;
        isRunning = false;
    }

    public void setListener(RBLoginFinishedListener l) {
        listener = l;
        if (isRunning && listener != null) {
            listener.onRBLoginStarted();
        }
    }

    public void startLogin(final String email, final String password) {
        BackgroundLoginRunnable r = new BackgroundLoginRunnable() {
            @Override
            public boolean login() {
                return Globals.messageManager.login(email, password);
            }
        };

        // A different stored identifier postpones the login until the listener runs the
        // confirmation Runnable; that deferred task also deletes the previous account's trips.
        if (isUserSwitchingAccount(email)) {
            loginWithWarning(r);
        } else {
            new LoginTask(r).execute();
        }
    }

    public void startLogin(final FacebookProfile facebookProfile) {
        BackgroundLoginRunnable r = new BackgroundLoginRunnable() {
            @Override
            public boolean login() {
                return Globals.messageManager.login(facebookProfile);
            }
        };

        // The Facebook path checks the profile id against the same stored identifier used for
        // email logins.
        if (isUserSwitchingAccount(facebookProfile.id)) {
            loginWithWarning(r);
        } else {
            new LoginTask(r).execute();
        }
    }

    /**
     * Called on the main thread from onPostExecute. A failure logs out of the Facebook
     * LoginManager for both login kinds, and the listener hears the result only after the sync and
     * analytics steps.
     */
    private void loginTaskEnded(boolean isSuccessful) {
        if (isSuccessful) {
            Main.sendMessage(Main.MessageType.SYNC_DATA_WITHOUT_LOGIN);
            AnalyticsHelper.sendAction(AnalyticsAction.LOGIN);
        } else {
            LoginManager.getInstance().logOut();
        }

        if (listener != null) {
            listener.onRBLoginFinishedWithResult(isSuccessful);
        }
    }

    /**
     * Nothing logs in unless the listener runs the given Runnable, for example after the user
     * accepts the warning; the task it starts is built with resetTrips true.
     */
    private void loginWithWarning(final BackgroundLoginRunnable r) {
        listener.onRBLoginShowAnotherAccountWarning(
                new Runnable() {
                    @Override
                    public void run() {
                        new LoginTask(r, true).execute();
                    }
                });
    }

    /**
     * Returns false when no identifier is stored yet, so a first login never warns. Only the
     * stored value is trimmed and the match ignores case, so a stored " Bob " and a login of "bob"
     * count as the same account.
     */
    private boolean isUserSwitchingAccount(String login) {
        boolean switchAccount = false;

        SharedPreferences sharedPrefs = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs.contains(Globals.PREF_KEY_LOGIN_IDENTIFIER)) {
            String previousLogin = sharedPrefs.getString(Globals.PREF_KEY_LOGIN_IDENTIFIER, "").trim();
            if (!previousLogin.equalsIgnoreCase(login)) {
                switchAccount = true;
            }
        }

        return switchAccount;
    }

    /**
     * Runs on the worker thread after a successful switched login; removes only trips whose token
     * is non-null and leaves tokenless trips in place.
     */
    private void deleteOldData() {
        TripList trips = Globals.dbHelper.mTripsDao.getTrips(false, false);
        if (trips != null) {
            //delete datas from last used account.
            for (Trip t : trips.getTripList()) {
                if (t.getToken() != null) {
                    Globals.dbHelper.mTripsDao.deleteTrip(t.getId());
                }
            }
        }
    }

    public interface RBLoginFinishedListener {
        void onRBLoginStarted();

        void onRBLoginFinishedWithResult(boolean isLoggedInSuccessfully);

        void onRBLoginShowAnotherAccountWarning(Runnable r);
    }

    /**
     * Lets both startLogin variants share one LoginTask by hiding which credentials the login call
     * uses.
     */
    private interface BackgroundLoginRunnable {
        boolean login();
    }

    /**
     * isResetTrips becomes true only through the two-argument constructor, which only the warning
     * path uses.
     */
    class LoginTask extends AsyncTask<Void, Void, Boolean> {
        BackgroundLoginRunnable backgroundTask;
        boolean isResetTrips = false;

        LoginTask(BackgroundLoginRunnable r) {
            backgroundTask = r;
        }

        LoginTask(BackgroundLoginRunnable r, boolean resetTrips) {
            backgroundTask = r;
            isResetTrips = resetTrips;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isRunning = true;
            if (listener != null) {
                listener.onRBLoginStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Old data is deleted only after a successful login, so a failed switch keeps the
            // previous account's trips.
            boolean isLoggedIn = backgroundTask.login();

            if (isLoggedIn && isResetTrips) {
                deleteOldData();
            }

            return isLoggedIn;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            isRunning = false;
            // doInBackground boxes a primitive boolean, so result is never null here.
            loginTaskEnded(result.booleanValue());
        }
    }
}
