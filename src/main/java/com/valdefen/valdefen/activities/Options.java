/*
 * Lets the user change language, automatic image uploading, Wi-Fi-only mode, keeping the screen
 * awake, recording frequency and distance unit, and shows a like widget and an about dialog. Each
 * setting is a layout row whose click either toggles a checked text view or opens a list dialog,
 * and the choice lands in the static Globals state. Several changes also notify other screens: a
 * new language finishes this screen and messages Main, Wi-Fi-only registers or unregisters the
 * application's network receiver and refreshes the map layer and feed, the awake flag messages
 * Main only while a trip is recording, and a new distance unit messages the map tab.
 * onActivityResult hands results to the callback manager created in onCreate.
 */
package com.valdefen.valdefen.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.LikeView;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.fragments.MainTabMapFragment;
import com.valdefen.valdefen.fragments.RBMapFragment.RBMapFragment;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;

import java.util.List;

/**
 * Settings screen. Each toggle or choice updates the matching Globals field first, then persists
 * it to "ValdeFenPrefs" with apply(), so the write happens asynchronously.
 */
public class Options extends AppCompatActivity implements RetroActionbarListener {
    private TextView mLanguageNameTextView;
    private TextView mLanguageValueTextView;
    private TextView mRecordingFrequencyNameTextView;
    private TextView mRecordingFrequencyValueTextView;
    private TextView mDistanceUnitNameTextView;
    private TextView mDistanceUnitValueTextView;
    private CallbackManager mFacebookCallbackManager;
    private LinearLayout mLanguageLayout;
    private LinearLayout mImageUploadingLayout;
    private CheckedTextView mImageUploadingCheckedTextView;
    private LinearLayout mWifiOnlyLayout;
    private CheckedTextView mWifiOnlyCheckedTextView;
    private LinearLayout mKeepScreenAwakeLayout;
    private CheckedTextView mKeepScreenAwakeCheckedTextView;
    private LinearLayout mRecordingFrequencyLayout;
    private LinearLayout mDistanceUnitLayout;

    /**
     * Index-aligned with the dialog_items_recording_frequency string array: the dialog position
     * "which" selects mRecordingFrequencyValues[which], so both must keep the same length and
     * order.
     */
    private int[] mRecordingFrequencyValues = new int[] {1, 10, 30, 60, 300};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.options_activity);

        RetroActionbar retroActionbar = (RetroActionbar)findViewById(R.id.actionBar);
        retroActionbar.setActionbarTitle(getString(R.string.options_title));
        retroActionbar.setNavigationIconVisible(true);
        retroActionbar.setListener(this);

        // Read once per create; list positions must match SupportedLanguage.values(), because the
        // dialog index is used directly as the enum ordinal.
        final List<String> languageNames = LanguageManager.getAvailableLanguageNames();

        mLanguageLayout = (LinearLayout) findViewById(R.id.language_layout);
        mLanguageNameTextView = (TextView) findViewById(R.id.language_name_text_view);
        mLanguageNameTextView.setTypeface(Globals.typeface);

        mLanguageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Options.this);
                builder.setTitle(getString(R.string.language_name_text_view_text));

                builder.setItems(languageNames.toArray(new String[languageNames.size()]),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: tapping the second name selects
                            // SupportedLanguage.values()[1].
                            SupportedLanguage selectedLanguage = SupportedLanguage.values()[which];

                            // Re-selecting the current language does nothing and leaves the screen
                            // open.
                            if (selectedLanguage == LanguageManager.getLanguage()) {
                                return;
                            }

                            LanguageManager.setLanguage(selectedLanguage);
                            mLanguageValueTextView.setText(selectedLanguage.getName());

                            // After the language is stored, the screen closes and Main is sent
                            // LANGUAGE_CHANGED.
                            finish();

                            Main.sendMessage(Main.MessageType.LANGUAGE_CHANGED);
                        }
                    });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // The language click listener reads this view only when tapped, by which time onCreate has
        // assigned it here.
        mLanguageValueTextView = (TextView) findViewById(R.id.language_value_text_view);
        mLanguageValueTextView.setText(LanguageManager.getLanguage().getName());

        mImageUploadingLayout = (LinearLayout) findViewById(R.id.image_uploading_layout);
        mImageUploadingCheckedTextView = (CheckedTextView) findViewById(R.id.image_uploading_checked_text_view);
        mImageUploadingCheckedTextView.setTypeface(Globals.typeface);
        mImageUploadingCheckedTextView.setChecked(Globals.isAutoImageUploadingEnabled);

        mImageUploadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is derived from the Globals flag, not from the view, so the
                // checkmark and flag stay in step only while both are changed together here.
                boolean newState = !Globals.isAutoImageUploadingEnabled;

                mImageUploadingCheckedTextView.setChecked(newState);

                // Unlike the other toggles, this flag is changed through a Globals setter that is
                // given this activity.
                Globals.setAutoImageUploadingEnabled(newState, Options.this);
            }
        });

        mWifiOnlyLayout = (LinearLayout) findViewById(R.id.wifi_only_layout);
        mWifiOnlyCheckedTextView = (CheckedTextView) findViewById(R.id.wifi_only_checked_text_view);
        mWifiOnlyCheckedTextView.setTypeface(Globals.typeface);
        mWifiOnlyCheckedTextView.setChecked(Globals.isWifiOnly);

        mWifiOnlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, updates the checkmark, then stores the value under the
                // "wifi_only" key.
                boolean newState = !Globals.isWifiOnly;

                mWifiOnlyCheckedTextView.setChecked(newState);

                Globals.isWifiOnly = newState;

                SharedPreferences preferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("wifi_only", Globals.isWifiOnly);
                editor.apply();

                // The application context is cast to ValdeFenApplication; turning Wi-Fi-only on
                // registers its network receiver and turning it off unregisters it.
                ValdeFenApplication valdefenApplication = ((ValdeFenApplication) Options.this.getApplicationContext());

                if (Globals.isWifiOnly) {
                    valdefenApplication.registerNetworkStateReceiver();
                } else {
                    valdefenApplication.unregisterNetworkStateReceiver();
                }

                // Map layer and feed are told only after the flag, preference and receiver have
                // changed.
                RBMapFragment.setMapLayer();
                MainTabFeedFragment.sendMessage();
            }
        });

        mKeepScreenAwakeLayout = (LinearLayout) findViewById(R.id.keep_screen_awake_layout);
        mKeepScreenAwakeCheckedTextView = (CheckedTextView) findViewById(R.id.keep_screen_awake_checked_text_view);
        mKeepScreenAwakeCheckedTextView.setTypeface(Globals.typeface);
        mKeepScreenAwakeCheckedTextView.setChecked(Globals.keepScreenAwake);

        mKeepScreenAwakeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newState = !Globals.keepScreenAwake;

                mKeepScreenAwakeCheckedTextView.setChecked(newState);

                Globals.keepScreenAwake = newState;

                // Main is messaged only while a trip is recording; otherwise just the flag and
                // preference change.
                if (Globals.tripRecorder.isRecording()) {
                    Main.sendMessage(Main.MessageType.SWITCH_KEEP_SCREEN_AWAKE);
                }

                SharedPreferences preferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("keep_screen_awake", Globals.keepScreenAwake);
                editor.apply();

            }
        });

        // Read once and shared by the dialog below and the initial label lookup.
        final String[] frequencyStrings = this.getResources().getStringArray(R.array.dialog_items_recording_frequency);

        mRecordingFrequencyLayout = (LinearLayout) findViewById(R.id.recording_frequency_layout);
        mRecordingFrequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Options.this);
                builder.setTitle(getString(R.string.dialog_title_recording_frequency));

                builder.setItems(frequencyStrings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: the third dialog item maps to mRecordingFrequencyValues[2],
                        // which is 30.
                        int newFrequency = mRecordingFrequencyValues[which];

                        // Choosing the current frequency writes nothing and keeps the label as it
                        // is.
                        if (newFrequency != Globals.routeRecordingFrequency) {
                            Globals.routeRecordingFrequency = newFrequency;

                            SharedPreferences preferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("recording_frequency", Globals.routeRecordingFrequency);
                            editor.apply();

                            mRecordingFrequencyValueTextView.setText(frequencyStrings[which]);
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        mRecordingFrequencyNameTextView = (TextView) findViewById(R.id.recording_frequency_name_text_view);
        mRecordingFrequencyNameTextView.setTypeface(Globals.typeface);

        mRecordingFrequencyValueTextView = (TextView) findViewById(R.id.recording_frequency_value_text_view);

        // Shows the label of the first matching value; e.g. a stored 60 matches index 3 and shows
        // frequencyStrings[3], while a value not in the array leaves the label as the layout sets
        // it.
        for (int index = 0; index < mRecordingFrequencyValues.length; index++) {
            if(Globals.routeRecordingFrequency == mRecordingFrequencyValues[index]) {
                mRecordingFrequencyValueTextView.setText(frequencyStrings[index]);
                break;
            }
        }

        // These strings must follow DistanceUnit's declaration order, because dialog positions and
        // stored ordinals index both.
        final String[] distanceUnitStrings = this.getResources().getStringArray(R.array.dialog_items_distance_unit);

        mDistanceUnitLayout = (LinearLayout) findViewById(R.id.distance_unit_layout);
        mDistanceUnitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Options.this);
                builder.setTitle(getString(R.string.dialog_title_distance_unit));

                builder.setItems(distanceUnitStrings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog position is used as the DistanceUnit ordinal.
                        DistanceUnit unit = DistanceUnit.values()[which];

                        if (unit != Globals.distanceUnit) {
                            Globals.distanceUnit = unit;

                            // The map tab is messaged right after Globals.distanceUnit changes,
                            // before the preference is written.
                            MainTabMapFragment.sendMessage(MainTabMapFragment.MessageType.SET_DISTANCE_UNITS);

                            SharedPreferences preferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

                            SharedPreferences.Editor editor = preferences.edit();
                            // Stored as an ordinal, so reordering DistanceUnit would change what
                            // saved values mean.
                            editor.putInt("distance_unit", Globals.distanceUnit.ordinal());
                            editor.apply();

                            mDistanceUnitValueTextView.setText(distanceUnitStrings[which]);
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        mDistanceUnitNameTextView = (TextView) findViewById(R.id.distance_unit_name_text_view);
        mDistanceUnitNameTextView.setTypeface(Globals.typeface);

        mDistanceUnitValueTextView = (TextView) findViewById(R.id.distance_unit_value_text_view);
        // The label is picked with the same ordinal indexing as the dialog.
        mDistanceUnitValueTextView.setText(distanceUnitStrings[Globals.distanceUnit.ordinal()]);

        // The SDK is initialized before the callback manager and like view are set up.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mFacebookCallbackManager = CallbackManager.Factory.create();

        LikeView likeView = (LikeView) findViewById(R.id.likeView);
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        // The like view targets an open-graph object; failures only reach the log.
        likeView.setObjectIdAndType("https://www.facebook.com/ExampleApp", LikeView.ObjectType.OPEN_GRAPH);

        likeView.setOnErrorListener(new LikeView.OnErrorListener() {
            @Override
            public void onError(FacebookException error) {
                // Errors are logged and nothing is shown to the user.
                Logger.logError(error.getMessage());
            }
        });

        findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAboutDialog();
            }
        });

        TextView aboutTextView = (TextView) findViewById(R.id.about_name_text_view);
        aboutTextView.setTypeface(Globals.typeface);
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_about));
        // Builds the app name followed by version name and code; e.g. version name "2.1" and code
        // 15 give "… v2.1(15)".
        builder.setMessage(getString(R.string.app_name) + " v" + Globals.appVersionName + "(" + Globals.appVersionCode + ")");
        builder.setPositiveButton(R.string.dialog_button_text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        // Not cancelable, so only the OK button closes it; its empty listener relies on the button
        // dismissing the dialog by itself.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void actionMenuPressed(ActionbarAction actionbarAction) {
        // Only BACK is handled; any other action is ignored.
        if (actionbarAction == ActionbarAction.BACK) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the callback manager so it can finish any pending callbacks.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
