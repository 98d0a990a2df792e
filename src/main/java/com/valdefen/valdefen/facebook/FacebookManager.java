/*
 * Shares a trip as a link. It makes sure the trip is public and synchronized, asks the message
 * manager for a share URL on a background task, and then opens the system share chooser with that
 * URL. A single static instance lives across activities. getInstance and onActivityResult refresh
 * a weak reference to the current activity, while setListener and onDestroy attach and detach the
 * UI listener. selfState stops startPublish from launching a second task. If the activity finishes
 * mid-task, selfState also delays dropping the singleton until the task completes.
 */
package com.valdefen.valdefen.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.ShareCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.statics.Logger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class FacebookManager
{
	private final boolean DETAIL_LOG = true;

	private enum SelfStateType
	{
		IDLE, ACTION_IN_PROGRESS, DESTROY
	}

	public static final List<String>	PERMISSIONS		= Collections.singletonList("publish_actions");

	private static FacebookManager manager;

	private FacebookManagerListener listener;

	/**
	 * Receives the activity results of the Facebook login popup and passes
	 * them to the registered callbacks
	 */
	private CallbackManager mFacebookCallbackManager;

	/** Weak reference to the current activity */
	static WeakReference<Activity>	mActivity;

	private SelfStateType selfState = SelfStateType.IDLE;

	AccessTokenTracker mAccessTokenTracker;

	/**
	 * Every call replaces the stored activity, so the most recent caller is the one used for login
	 * and the share chooser.
	 */
	public static synchronized FacebookManager getInstance(Activity activity)
	{
		mActivity = new WeakReference<Activity>(activity);
		if (manager == null)
		{
			manager = new FacebookManager();
		}
		return manager;
	}

	private void destroyInstance()
	{
		fLog("Facebook manager destroyed");
		manager = null;
	}

	private FacebookManager()
	{
		mFacebookCallbackManager = CallbackManager.Factory.create();
	}

	public void setListener(FacebookManagerListener listener)
	{
		this.listener = listener;
		// A listener attached while a task runs gets onTaskStarted at once, so it can show
		// progress it would otherwise have missed.
		if (selfState == SelfStateType.ACTION_IN_PROGRESS && listener != null)
		{
			listener.onTaskStarted();
		}
	}

	public void onDestroy(Activity activity)
	{
		listener = null;
		// Only a finishing activity ends the manager. A busy manager is marked DESTROY instead, so
		// the running task's onPostExecute clears the singleton.
		if (activity.isFinishing())
		{
			if (selfState != SelfStateType.ACTION_IN_PROGRESS)
			{
				destroyInstance();
			}
			selfState = SelfStateType.DESTROY;
		}
	}

	public void startPublish(Trip sharingTrip)
	{
		// There is no queue: a call made while a task runs is simply dropped.
		if (selfState == SelfStateType.ACTION_IN_PROGRESS)
		{
			return;
		}

		new GetLinkFromRBServerTask(sharingTrip).execute();
	}

	private void loginOrCheckPermission(AccessToken accessToken, final Trip sharingTrip)
	{
		// Fetches the link directly only with an unexpired token holding every permission in
		// PERMISSIONS. Otherwise it registers callbacks and starts a login whose result arrives
		// through onActivityResult.
		if (accessToken != null && !accessToken.isExpired() && accessToken.getPermissions().containsAll(PERMISSIONS))
		{
			new GetLinkFromRBServerTask(sharingTrip).execute();
		}
		else
		{
			LoginManager loginManager = LoginManager.getInstance();
			loginManager.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					new GetLinkFromRBServerTask(sharingTrip).execute();
				}

				@Override
				public void onCancel()
				{
					if (listener != null)
					{
						listener.onTaskEnded(false);
					}
				}

				@Override
				public void onError(FacebookException exception)
				{
					if (listener != null)
					{
						listener.onTaskEnded(false);
					}
				}
			});
			// If the activity has been collected, login is not started and none of the callbacks
			// fire.
			if (mActivity.get() != null)
			{
				loginManager.logInWithPublishPermissions(mActivity.get(), PERMISSIONS);
			}
		}
	}

	private void shareTheLink(String linkToShare)
	{
		// The activity may have been garbage-collected while the link was fetched.
		if (mActivity.get() != null)
			ShareCompat.IntentBuilder.from(mActivity.get()).setType("text/plain").setText(linkToShare).startChooser();
	}

	private void sharingEnded(boolean success)
	{
		if (listener != null)
		{
			listener.onTaskEnded(success);
		}
		// Analytics are sent even when no listener is attached.
		AnalyticsHelper.sendAction(success ? AnalyticsAction.FACEBOOK_SHARE_SUCCESS : AnalyticsAction.FACEBOOK_SHARE_FAILED);
	}

	/**
	 * Needs to be called to pass activity results to the Facebook callback manager
	 *
	 * @param activity activity
	 * @param requestCode request code
	 * @param resultCode result code
	 * @param data data
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		mActivity = new WeakReference<Activity>(activity);
		// The hosting activity must forward its results here, or the login callbacks never run.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private class GetLinkFromRBServerTask extends AsyncTask<Void, Void, String>
	{
		Trip sharingTrip;

		public GetLinkFromRBServerTask(Trip sharingTrip)
		{
			this.sharingTrip = sharingTrip;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before doInBackground; this is the state startPublish
			// checks.
			selfState = SelfStateType.ACTION_IN_PROGRESS;
			if (listener != null)
			{
				listener.onTaskStarted();
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			// A trip without a token, not public, or not synchronized is made public and flagged
			// unsynchronized. A full sync then runs on this background thread, and the trip is
			// reloaded by id so the URL request uses the stored result.
			if (sharingTrip.getToken() == null || sharingTrip.getShareType() != TripShareType.PUBLIC || !sharingTrip.isSynchronized())
			{
				sharingTrip.setShareType(TripShareType.PUBLIC);
				sharingTrip.setSynchronized(false);
				int id = sharingTrip.getId();
				Globals.messageManager.synchronizeTrips(ValdeFenApplication.getAppContext());
				sharingTrip = Globals.dbHelper.mTripsDao.getTrip(id);
			}
			return Globals.messageManager.getFacebookShareUrl(sharingTrip);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// If onDestroy marked DESTROY during the task, the singleton is dropped now; by then
			// the listener is already null.
			if (selfState != SelfStateType.DESTROY)
			{
				selfState = SelfStateType.IDLE;
			}
			else
			{
				destroyInstance();
			}

			fLog("Sharing success?: " + (result != null));

			// A null link reports failure to the listener and analytics; a link goes to the share
			// chooser and reports success.
			if (result != null)
			{
				// continue with sharing dialog
				shareTheLink(result);
				sharingEnded(true);
			}
			else
			{
				sharingEnded(false);
			}
		}
	}

	private void fLog(String message)
	{
		Logger.logDebug("FacebookManager: " + message);
	}

}
