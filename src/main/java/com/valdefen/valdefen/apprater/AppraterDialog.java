package com.valdefen.valdefen.apprater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.valdefen.valdefen.R;

/**
 * Asks the user to rate the app in the store. "Rate" and "No thanks" stop AppRater from asking
 * again; "Later" only closes the dialog, so it comes back on a later trip.
 */
public class AppraterDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Context context = requireContext();
		String appName = getString(R.string.app_name);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.apprater_dialog_title, appName))
				.setMessage(getString(R.string.apprater_dialog_message, appName))
				.setPositiveButton(getString(R.string.apprater_button_rate), (dialog, which) -> {
					setDontShowAgain(context);
					openStorePage(context);
				})
				.setNeutralButton(getString(R.string.apprater_button_later), (dialog, which) -> dialog.dismiss())
				.setNegativeButton(getString(R.string.apprater_button_no_thanks), (dialog, which) -> setDontShowAgain(context));

		return builder.create();
	}

	private static void setDontShowAgain(Context context)
	{
		context.getSharedPreferences(AppRater.APPRATER, Context.MODE_PRIVATE).edit()
				.putBoolean(AppRater.SP_KEY_DONTSHOWAGAIN, true).apply();
	}

	/**
	 * Opens the store app, or the store web page when no store app is installed.
	 */
	private static void openStorePage(Context context)
	{
		String packageName = context.getPackageName();
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch (ActivityNotFoundException e2)
			{
			}
		}
	}
}
