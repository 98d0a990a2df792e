package com.valdefen.valdefen.apprater;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.statics.NetworkHelper;

public class AppRater
{
	public final static String APPRATER = "apprater";
	public final static String SP_KEY_DONTSHOWAGAIN = "dontshowagain";
	private final static String SP_KEY_DATE_FIRSTLAUNCH = "date_firstlaunch";
	private final static String SP_KEY_TRIP_SAVED_COUNT = "trip_saved_count";
	private final static int TRIP_SAVED_UNTIL_PROMPT = 3;
	private final static int DAYS_UNTIL_PROMPT = 3;

	//Counts a saved trip and shows the rating dialog when the conditions are met.
	public void trip_recorded(Context mContext)
	{	
		SharedPreferences prefs = mContext.getSharedPreferences(APPRATER, Context.MODE_PRIVATE);
		// Once SP_KEY_DONTSHOWAGAIN is set, trips are no longer counted and no dialog shows.
		if (prefs.getBoolean(SP_KEY_DONTSHOWAGAIN, false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();		
		
		// Increment trip saved count
		long trip_count = prefs.getLong(SP_KEY_TRIP_SAVED_COUNT, 0) + 1;
		editor.putLong(SP_KEY_TRIP_SAVED_COUNT, trip_count);
		
		// Get First Launch date from the saved prefs OR if it's empty put today
		Long date_firstLaunch = prefs.getLong(SP_KEY_DATE_FIRSTLAUNCH, 0);
		// 0 means no date is stored yet, so the first counted trip starts the wait.
		if (date_firstLaunch == 0)
		{
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong(SP_KEY_DATE_FIRSTLAUNCH, date_firstLaunch);
		}				
		
		//Wait for trip saved count, days since first launch		
		if(trip_count >= TRIP_SAVED_UNTIL_PROMPT && System.currentTimeMillis() >= date_firstLaunch +(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
		{
			// Needs at least 3 saved trips and 3 days (259,200,000 ms, which fits in int) since
			// the first counted trip. It repeats on every later trip until dontshowagain is set.
			showRateDialog(mContext);
		}

		//Commit changes
		editor.commit();   
	}

	//Build the dialog and show
	private void showRateDialog(final Context context)
	{		
		// When offline the dialog is skipped, but the count is still committed, so the next trip
		// tries again.
		if(!NetworkHelper.isCommunicationEnabled(false)){
			return;
		}

		// The context must be an AppCompatActivity, or the cast throws.
		new AppraterDialog().show(((AppCompatActivity)context).getSupportFragmentManager(), APPRATER);
	}
}
