/*
 * Runs the app's main screen: a tab pager, an action bar with sync and options actions, and a
 * bottom button bar that switches between an idle set (record, trip list, web, social page) and a
 * recording set (photo, stop). It reacts to the global trip recorder's start and stop callbacks by
 * adding or removing a map tab and crossfading the button groups. It also watches the data sync
 * task to drive the action bar's progress animation and the profile badge. State is shared through
 * Globals and two static fields, so other code can post MessageType commands through sendMessage.
 * A photo name must be stored by startPhotoIntent before the camera result reaches
 * handleRecordedPhoto.
 */
package com.valdefen.valdefen.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.apprater.AppRater;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.fragments.MainTabMapFragment;
import com.valdefen.valdefen.fragments.MainTabProfileFragment;
import com.valdefen.valdefen.fragments.MainTabTripsFragment;
import com.valdefen.valdefen.fragments.companies.MainTabCompaniesFragment;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.fragments.news.MainTabNewsFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.valdefen.valdefen.tasks.DataSyncTask;
import com.valdefen.valdefen.triprecorder.TripRecorderStartStopListener;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;
import com.valdefen.valdefen.views.tabiconview.TabIcon;
import com.valdefen.valdefen.views.tabiconview.TabIconView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Receives action bar presses, data sync start and end events, and trip recording start and end
 * events. It registers for the last two in onCreate and unregisters in onDestroy.
 */
public class Main extends AppCompatActivity implements RetroActionbarListener, DataSyncTask.DataSyncTaskListener, TripRecorderStartStopListener {
    RetroActionbar actionbar;
    /**
     * Bundle key for the selected tab position, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String ACTIVE_TAB_KEY = "activeTab";
    /**
     * Intent extra set by restartSelf before relaunching. onStart consumes it once to open the
     * Options screen in the new instance.
     */
    private static final String LANGUAGE_CHANGED = "langChanged";
    /**
     * Request codes let onActivityResult tell the trip map, camera and trip list results apart.
     */
    private static final int REQUEST_CODE_SHOW_TRIP_ON_MAP = 1;
    private static final int REQUEST_CODE_IMAGE_CAPTURE = 2;
    private static final int REQUEST_CODE_EDIT_TRIPS = 3;
    /**
     * 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours. onResume starts a sync once the
     * last sync is at least this old.
     */
    private static final int SYNC_PERIOD_IN_MS = 1000 * 60 * 60 * 4;

    /**
     * Static so the static sendMessage can reach the current activity. Each onCreate replaces it
     * with a handler pointing at the newest instance.
     */
    private static MessageHandler mMessageHandler;
    /**
     * Set just before the camera app is launched and read when its result comes back. Because it
     * is static, it is not tied to one activity instance, so a recreated activity in the same
     * process still sees the name.
     */
    private static String mUniquePhotoName;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Rebuilt by every setTabLayout call. showMapTab and hideMapTab flip only its map flag.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Idle button group. It is crossfaded against mRecordButtonLayout and mStopImageButton by
     * setButtonsLayout.
     */
    private RelativeLayout mDefaultButtonLayout;
    private ImageView mRecordImageButton;
    private ImageView mListImageButton;
    private ImageView mWebImageButton;
    private ImageView mFacebookImageButton;
    private LinearLayout mRecordButtonLayout;
    private ImageView mPhotoButton;
    private ImageView mStopImageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the layout is inflated, so strings in the inflated views and the tabs use
        // the chosen language.
        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.main_activity);

        actionbar = (RetroActionbar) findViewById(R.id.actionBar);
        actionbar.setActionbarTitle(getString(R.string.app_name));
        actionbar.setActions(ActionbarAction.SYNC, ActionbarAction.OPTIONS);
        actionbar.setListener(this);

        // Stays null when there is no saved state, which makes setTabLayout choose the startup tab
        // itself.
        Integer activeTab = null;
        if(savedInstanceState != null) {
            activeTab = savedInstanceState.getInt(ACTIVE_TAB_KEY);
        }
        mTabLayout =  (TabLayout) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Must run after mTabLayout and mViewPager are looked up, because setTabLayout uses both.
        setTabLayout(activeTab);

        mDefaultButtonLayout = (RelativeLayout) findViewById(R.id.default_button_layout);

        mRecordImageButton = (ImageView) findViewById(R.id.record_image_button);
        mRecordImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.logDebug("Record button pressed");

                // Goes through a location permission check and then a GPS check before any
                // recording actually starts.
                tryToStartTripRecording();
            }
        });

        mListImageButton = (ImageView) findViewById(R.id.list_image_button);
        mListImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editTripsActivity = new Intent(Main.this, EditTrips.class);
                // The list screen can return a trip id to continue recording; onActivityResult
                // handles that.
                startActivityForResult(editTripsActivity, REQUEST_CODE_EDIT_TRIPS);
            }
        });

        mWebImageButton = (ImageView) findViewById(R.id.web_image_button);
        mWebImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing at all when NetworkHelper reports communication as not enabled.
                // Analytics are sent only when the page is actually opened.
                if(NetworkHelper.isCommunicationEnabled(true)) {
                    AnalyticsHelper.sendAction(AnalyticsAction.MAIN_WEB_BUTTON_PRESSED);

                    Intent openWebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-rides.example/"));
                    startActivity(openWebPageIntent);
                }
            }
        });

        mFacebookImageButton = (ImageView) findViewById(R.id.facebook_image_button);
        mFacebookImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(NetworkHelper.isCommunicationEnabled(true)) {
                    AnalyticsHelper.sendAction(AnalyticsAction.MAIN_FACEBOOK_BUTTON_PRESSED);

                    String link;
                    // The page opened depends on the active language.
                    if (LanguageManager.getLanguage() == SupportedLanguage.HUNGARIAN) {
                        link = "https://m.facebook.com/SampleRidesPage/";
                    } else {
                        link = "https://m.facebook.com/profile.php?id=100000000000000";
                    }

                    Intent openFbPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(openFbPageIntent);
                }
            }
        });

        mRecordButtonLayout = (LinearLayout) findViewById(R.id.record_button_layout);
        mPhotoButton = (ImageView) findViewById(R.id.photo_image_button);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionManager permissionManager = PermissionManager.getSharedPermissionManager();
                // Camera and storage are requested as one permission set. The callback may fire
                // later, after the system dialog, through onRequestPermissionsResult.
                permissionManager.checkPermission(Main.this, Permission.CAMERA_AND_STORAGE, new PermissionManager.RequestPermissionCompletionCallback() {
                    @Override
                    public void onRequestPermissionResult(boolean success) {
                        if(success) {
                            startPhotoIntent();
                        } else {
                            showExplanationDialog(R.string.camera_explanation);
                        }
                    }
                });
            }
        });

        mStopImageButton = (ImageView) findViewById(R.id.stop_image_button);
        mStopImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopRecordingConfirmationDialog();
            }
        });

        // Created after all views exist, so a message handled from now on can touch them. Messages
        // sent before any Main was created are dropped by sendMessage.
        mMessageHandler = new MessageHandler(this);

        // Paired with the removals in onDestroy. Without them, the global recorder and sync task
        // would keep calling a destroyed activity.
        Globals.tripRecorder.addStartStopListener(this);
        DataSyncTask.addListener(this);
    }

    /**
     * Launches the camera app to write a full-size photo into the app's photo folder. It silently
     * does nothing if no app handles the capture intent, the folder can't be created, no trip is
     * being recorded, or no name could be made.
     */
    private void startPhotoIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Trip currentTrip = Globals.tripRecorder.getCurrentTrip();
            if(ImageManager.createPhotoFolder() && currentTrip != null) {
                String photoName = ImageManager.createUniqueNameForImage(currentTrip.getId());
                // The name is built from the current trip's id, so each photo file is linked to
                // the trip it was taken on.
                String filePath = ImageManager.createLocalLinkFromName(photoName);

                // Save image to phone
                if (photoName != null) {
                    // Stored before the camera opens so that handleRecordedPhoto, which runs on
                    // the result, knows which file was written.
                    mUniquePhotoName = photoName;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, createPhotoUri(new File(filePath)));
                    startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
                }
            }
        }
    }

    private Uri createPhotoUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(this, "com.valdefen.valdefen.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Starts a new trip after location permission is granted. The -1 tells startRecording to
     * create a new trip rather than continue one.
     */
    private void tryToStartTripRecording(){
        PermissionManager permissionManager = PermissionManager.getSharedPermissionManager();
        permissionManager.checkPermission(Main.this, Permission.LOCATION, new PermissionManager.RequestPermissionCompletionCallback() {
            @Override
            public void onRequestPermissionResult(boolean success) {
                if(success) {
                    startRecording(-1);
                } else {
                    showExplanationDialog(R.string.location_explanation);
                }
            }
        });
    }

    /**
     * Same flow as tryToStartTripRecording, but resumes the given trip. The id is final so the
     * permission callback can capture it.
     */
    private void tryToContinueTripRecording(final int tripId){
        PermissionManager permissionManager = PermissionManager.getSharedPermissionManager();
        permissionManager.checkPermission(Main.this, Permission.LOCATION, new PermissionManager.RequestPermissionCompletionCallback() {
            @Override
            public void onRequestPermissionResult(boolean success) {
                if(success) {
                    startRecording(tripId);
                } else {
                    showExplanationDialog(R.string.location_explanation);
                }
            }
        });
    }

    /**
     * Asks for confirmation before stopping. The negative button has no listener, so it only
     * closes the dialog.
     */
    private void showStopRecordingConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_stop_recording)
                .setMessage(getString(R.string.dialog_message_are_you_sure))
                .setNegativeButton(getString(R.string.dialog_button_text_no), null)
                .setPositiveButton(getString(R.string.dialog_button_text_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logDebug("Stop button pressed");

                        stopRecording();
                    }
                })
                .create()
                .show();
    }

    /**
     * Clears the screen-on flag only when the setting is on, since that is the only case in which
     * it was added. The buttons are not reset here; that happens in onTripRecordingEnded when the
     * recorder reports the stop.
     */
    private void stopRecording() {
        Globals.tripRecorder.stop();

        if(Globals.keepScreenAwake) {
            dontKeepScreenAwake();
        }

        hideMapTab();
    }

    @Override
    public void onTripRecordingEnded(int tripId, boolean canShowTrip) {
        Logger.logDebug("TripRecordingEnded");

        if(canShowTrip) {
            Intent showTripOnMapActivity = new Intent(Main.this, ShowTripOnMap.class);
            showTripOnMapActivity.putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_RECORDING_ENDED, true);
            showTripOnMapActivity.putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, tripId);
            startActivityForResult(showTripOnMapActivity, REQUEST_CODE_SHOW_TRIP_ON_MAP);
        }

        setButtonsLayout(false);
    }

    /**
     * Crossfades over 500 ms: true shows the recording buttons, false shows the idle ones.
     * Outgoing views fade to alpha 0 and become INVISIBLE only in onAnimationEnd, so they stay
     * visible for the whole fade. Incoming views get empty listeners because a
     * ViewPropertyAnimator keeps the last listener set. Otherwise a hiding listener left over from
     * an earlier fade-out would hide them again when the fade-in ends.
     */
    private void setButtonsLayout(boolean isStopVisible) {
        if(isStopVisible) { // start recording
            mDefaultButtonLayout.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mDefaultButtonLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mRecordImageButton.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mRecordImageButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Made VISIBLE before fading in, because an INVISIBLE view draws nothing while its
            // alpha rises.
            mRecordButtonLayout.setVisibility(View.VISIBLE);
            mRecordButtonLayout.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mStopImageButton.setVisibility(View.VISIBLE);
            mStopImageButton.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else { // default screen
            // Mirror of the branch above. The recording group fades out and is hidden at the end,
            // while the idle group is made visible and fades in.
            mRecordButtonLayout.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mRecordButtonLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mStopImageButton.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mStopImageButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mDefaultButtonLayout.setVisibility(View.VISIBLE);
            mDefaultButtonLayout.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            mRecordImageButton.setVisibility(View.VISIBLE);
            mRecordImageButton.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * When the GPS provider is off, it only shows a dialog that can open the location settings.
     * The user must press record again after turning GPS on, because nothing resumes
     * automatically. With GPS on, -1 starts a new trip and any other id continues that trip.
     */
    private void startRecording(int tripId) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_title_warning));
            builder.setMessage(getString(R.string.dialog_message_turn_on_gps));

            builder.setPositiveButton(R.string.dialog_button_text_settings, (dialogInterface, which) -> {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
            });
            builder.setNegativeButton(getString(R.string.dialog_button_text_cancel), null);
            builder.show();
        } else {
            if(tripId == -1) {
                Globals.tripRecorder.start();
            } else {
                Globals.tripRecorder.continueTrip(tripId);
            }
        }
    }

    /**
     * Recorder callback. It adds and selects the map tab, shows the recording buttons, and keeps
     * the screen on if the setting asks for it.
     */
    @Override
    public void onTripRecordingStarted() {
        Logger.logDebug("OnTripRecordingStarted");

        showMapTab();

        setButtonsLayout(true);

        if(Globals.keepScreenAwake) {
            keepScreenAwake();
        }
    }

    /**
     * Shown when a permission is refused. Its only button closes it.
     */
    private void showExplanationDialog(int messageId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(messageId)
                .setPositiveButton(R.string.dialog_button_text_ok, null)
                .create()
                .show();
    }

    /**
     * Rebuilds the button state from the global recorder each time the screen becomes visible,
     * since recording can start or stop while the activity is stopped. Globals.isActivityOn stays
     * true from here until onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // On devices with no camera, the photo button is disabled and drawn at half opacity.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            mPhotoButton.setEnabled(false);
            ViewCompat.setAlpha(mPhotoButton, 0.5f);
        }

        Globals.isActivityOn = true;

        if (Globals.tripRecorder.isRecording()) {
            setButtonsLayout(true);

            if(Globals.keepScreenAwake) {
                keepScreenAwake();
            }
        } else {
            setButtonsLayout(false);
        }

        setProfileBadgeVisible(isFriendRequestPending());

        if(getIntent() != null) {
            // The flag is removed and written back with setIntent before opening Options.
            // Otherwise every later onStart would open Options again.
            if(getIntent().getBooleanExtra(LANGUAGE_CHANGED, false)) {
                Intent intent = getIntent();
                intent.removeExtra(LANGUAGE_CHANGED);
                setIntent(intent);

                Intent optionsScreenIntent = new Intent(this, Options.class);
                startActivity(optionsScreenIntent);
            }
        }
    }

    /**
     * Syncs when the stored last-sync time is missing, can't be parsed, or is four hours old or
     * more. For example, a last sync at 10:00:00 gives no sync at 13:59:59 but a sync at 14:00:00.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Date now = new Date();
        Date lastRssSyncDate = null;
        try {
            // Parsing a null string throws, as does text not matching the pattern. Both end in the
            // catch below with lastRssSyncDate still null, which forces a sync.
            lastRssSyncDate = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss").parse(Globals.lastRssSyncTime);
        } catch (Exception e) {

        }

        if(lastRssSyncDate == null || now.getTime() - lastRssSyncDate.getTime() >= SYNC_PERIOD_IN_MS) {
            synchronizeData(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the screen as no longer visible for any code reading the global flag.
        Globals.isActivityOn = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the global recorder and the static sync task from calling back into this finished
        // instance.
        Globals.tripRecorder.removeStartStopListener(this);
        DataSyncTask.removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab position so onCreate can restore it. setTabLayout still overrides it with
        // the map tab while recording and clamps it to the tabs that exist.
        if(mTabLayout != null) {
            outState.putInt(ACTIVE_TAB_KEY, mTabLayout.getSelectedTabPosition());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Records the photo just taken as a LOCAL picture of the current trip. It uses the name saved
     * by startPhotoIntent, the recorder's last location (or null coordinates if there is none),
     * and the current time. If recording ended while the camera was open, there is no current
     * trip, so only a failure toast is shown.
     */
    private void handleRecordedPhoto() {
        Trip currentTrip = Globals.tripRecorder.getCurrentTrip();
        if(currentTrip == null) {
            Toast.makeText(getApplicationContext(), R.string.dialog_message_failed_to_save_photo, Toast.LENGTH_LONG).show();
            return;
        }

        TripPicture tripPicture = new TripPicture();
        tripPicture.setLink(mUniquePhotoName);
        tripPicture.setTripId(currentTrip.getId());

        LocationItem locationItem = Globals.tripRecorder.getLastLocationItem();
        if(locationItem != null) {
            // Location items hold coordinates as strings, so they are parsed to floats for the
            // picture.
            tripPicture.setLat(Float.parseFloat(locationItem.getLat()));
            tripPicture.setLon(Float.parseFloat(locationItem.getLon()));
        } else {
            tripPicture.setLat(null);
            tripPicture.setLon(null);
        }
        tripPicture.setDateTime(System.currentTimeMillis());
        tripPicture.setStatus(TripPictureStatus.LOCAL);

        Globals.dbHelper.mTripPicturesDao.insertPictureToTrip(tripPicture);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from any of the three screens are ignored. Only RESULT_OK
        // leads to an action.
        if (requestCode == REQUEST_CODE_SHOW_TRIP_ON_MAP && resultCode == RESULT_OK) {
            AppRater rater = new AppRater();
            rater.trip_recorded(this);
        } else if (requestCode == REQUEST_CODE_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            handleRecordedPhoto();
        } else if (requestCode == REQUEST_CODE_EDIT_TRIPS && resultCode == RESULT_OK && data != null) {
            // The list screen includes a trip id only when a trip should be continued, so a plain
            // OK result with no id does nothing here.
            if(data.hasExtra(EditTrips.EXTRA_TRIP_ID)) {
                final int tripId = data.getIntExtra(EditTrips.EXTRA_TRIP_ID, -1);
                tryToContinueTripRecording(tripId);
            }
        }
    }

    /**
     * The profile badge is shown whenever at least one friend has REQUESTING status in the local
     * database.
     */
    private boolean isFriendRequestPending() {
        return Globals.dbHelper.mFriendsDao.getFriendCountByStatus(FriendStatus.REQUESTING) > 0;
    }

    /**
     * Builds the tabs in a fixed order: feed, profile, then news, tour and companies only for
     * Hungarian, then map only while recording. The start tab is the saved index if there is one,
     * otherwise feed for a signed-in website user (id > 0) and profile for anyone else. A running
     * recording always selects the map tab.
     */
    private void setTabLayout(Integer selectedTabIndex) {
        Integer activeTab;

        if(selectedTabIndex == null) {
            //Calculate startup tab
            if(Globals.websiteUserId > 0) {
                activeTab = TabType.FEED.ordinal();
            } else {
                activeTab = TabType.PROFILE.ordinal();
            }
        }
        else { // tab restored from saved state
            activeTab = selectedTabIndex;
        }

        mTabLayout.removeAllTabs();
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.FEED, false)));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.PROFILE, isFriendRequestPending())));

        SupportedLanguage language = LanguageManager.getLanguage();
        boolean tabNewsNeeded = language == SupportedLanguage.HUNGARIAN;
        if (tabNewsNeeded) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.NEWS, false)));
        }
        boolean tabTripsNeeded = language == SupportedLanguage.HUNGARIAN;
        if (tabTripsNeeded) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.TOUR, false)));
        }
        boolean tabCompaniesNeeded = language == SupportedLanguage.HUNGARIAN;
        if (tabCompaniesNeeded) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.COMPANY, false)));
        }
        boolean tabMapNeeded = Globals.tripRecorder.isRecording();
        if (tabMapNeeded) {
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.MAP, false)));
            // The map tab is the last one added.
            activeTab = mTabLayout.getTabCount() - 1;
        }

        // The adapter gets the same flags used to add the tabs, so tab i and page i show the same
        // content.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), tabNewsNeeded, tabTripsNeeded, tabCompaniesNeeded, tabMapNeeded);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        // For example, Hungarian while recording gives 2 + 1 + 1 + 1 = 5 pages kept alive on
        // either side.
        mViewPager.setOffscreenPageLimit(2 + (tabNewsNeeded ? 1 : 0) + (tabTripsNeeded ? 1 : 0) + (tabMapNeeded ? 1 : 0));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        // Clamps a saved index that no longer exists. For example, a saved 5 (the map in a
        // Hungarian recording session) becomes 1 when restored with only feed and profile.
        if(activeTab >= mTabLayout.getTabCount()) {
            activeTab = mTabLayout.getTabCount() - 1;
        }

        // Selecting the tab moves the pager through the ViewPagerOnTabSelectedListener added
        // above.
        mTabLayout.getTabAt(activeTab).select();
    }

    /**
     * Skips the work when the map is already shown, as happens when setTabLayout added it during a
     * running recording. The adapter flag is set first, so getCount already includes the map page
     * when the new last tab is selected.
     */
    private void showMapTab() {
        if(!mPagerAdapter.mShowMap) {
            mPagerAdapter.setShowMap(true);
            mTabLayout.addTab(mTabLayout.newTab().setCustomView(new TabIconView(this, TabIcon.MAP, false)));
            mTabLayout.getTabAt(mTabLayout.getTabCount() - 1).select();
        }
    }

    /**
     * Removes the last tab, relying on the map tab always being added last. setShowMap(false)
     * leads to getItemPosition, which discards the map fragment. The first tab is then selected.
     */
    private void hideMapTab() {
        mPagerAdapter.setShowMap(false);
        mTabLayout.removeTab(mTabLayout.getTabAt(mTabLayout.getTabCount() - 1));
        mTabLayout.getTabAt(0).select();
    }

    /**
     * Applies the current Globals.keepScreenAwake setting. It runs when a SWITCH_KEEP_SCREEN_AWAKE
     * message arrives.
     */
    private void switchKeepScreenAwake() {
        if (Globals.keepScreenAwake) {
            keepScreenAwake();
        } else {
            dontKeepScreenAwake();
        }
    }

    private void keepScreenAwake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void dontKeepScreenAwake() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Does nothing while a sync is already running, so repeated presses or resumes don't stack
     * tasks. Progress is reported back through dataSyncStarted and dataSyncEnded.
     */
    private void synchronizeData(boolean withLogin) {
        if (DataSyncTask.isRunning()) {
            return;
        }

        AnalyticsHelper.sendAction(AnalyticsAction.MANUAL_DATA_SYNC);

        DataSyncTask.start(withLogin, this);
    }

    /**
     * Hands the grant results to the shared PermissionManager, which completes the callback passed
     * to checkPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager permissionManager = PermissionManager.getSharedPermissionManager();
        permissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Back sends the whole task to the background instead of finishing this activity, so the main
     * screen and its recording state survive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recreates the screen after a language change. Removing all fragments first keeps the new
     * instance from restoring fragments built with the old language. Clearing lastRssSyncTime
     * makes the new instance's onResume sync at once, and the intent flag makes its onStart open
     * Options.
     */
    private void restartSelf() {
        mTabLayout.getSelectedTabPosition();
        mPagerAdapter.reset();
        Intent intent = getIntent();
        intent.putExtra(LANGUAGE_CHANGED, true);
        finish();

        Globals.lastRssSyncTime = null;

        startActivity(intent);
    }

    /**
     * Lets other code post a command to the current Main. The handler was created on the main
     * thread in onCreate, so the command runs on that thread's looper. Messages sent before any
     * instance was created are dropped.
     */
    public static void sendMessage(MessageType messageType) {
        if(mMessageHandler != null) {
            Message message = new Message();
            message.obj = messageType;
            mMessageHandler.sendMessage(message);
        }
    }

    @Override
    public void actionMenuPressed(ActionbarAction action) {
        if (action == ActionbarAction.OPTIONS) {
            startActivity(new Intent(this, Options.class));
        } else if(action == ActionbarAction.SYNC) {
            synchronizeData(true);
        }
    }

    @Override
    public void dataSyncStarted() {
        actionbar.setProgressAnimation(true);
    }

    @Override
    public void dataSyncEnded() {
        actionbar.setProgressAnimation(false);

        setProfileBadgeVisible(isFriendRequestPending());
    }

    /**
     * Finds the profile tab by its icon, not by position, because the tab set changes with
     * language and recording.
     */
    private void setProfileBadgeVisible(boolean visible) {
        for(int i = 0; i < mTabLayout.getTabCount(); i++) {
            if(mTabLayout.getTabAt(i) != null
                    && mTabLayout.getTabAt(i).getCustomView() != null
                    && mTabLayout.getTabAt(i).getCustomView() instanceof TabIconView) {
                TabIconView tabIconView = (TabIconView) mTabLayout.getTabAt(i).getCustomView();
                if(tabIconView.getTabIcon() == TabIcon.PROFILE) {
                    tabIconView.setBadgeVisible(visible);
                }
            }
        }
    }

    /**
     * Commands accepted by sendMessage and carried out by MessageHandler on the current activity.
     */
    public enum MessageType {
        SWITCH_KEEP_SCREEN_AWAKE,
        SYNC_DATA,
        SYNC_DATA_WITHOUT_LOGIN,
        LANGUAGE_CHANGED
    }

    /**
     * setTabLayout uses the FEED and PROFILE ordinals (0 and 1) as tab positions, which matches
     * because those two tabs are always added first.
     */
    private enum TabType {
        FEED,
        PROFILE,
        NEWS,
        TRIPS,
        MAP
    }

    /**
     * Holds the activity weakly so the static handler doesn't keep a destroyed Main alive. A
     * message that arrives after the activity is collected is ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<Main> mTarget;
        MessageHandler(Main target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            Main target = mTarget.get();
            if (target == null) {
                return;
            }

            // sendMessage always puts a MessageType in obj, so this cast holds for messages sent
            // through it.
            MessageType messageType = (MessageType) msg.obj;
            switch (messageType) {
                case SWITCH_KEEP_SCREEN_AWAKE:
                    target.switchKeepScreenAwake();
                    break;
                case SYNC_DATA:
                    target.synchronizeData(true);
                    break;
                case SYNC_DATA_WITHOUT_LOGIN:
                    target.synchronizeData(false);
                    break;
                case LANGUAGE_CHANGED:
                    target.restartSelf();
                    break;
            }
        }
    }

    /**
     * Supplies the tab pages. The four flags must match the tabs built in setTabLayout; only the
     * map flag changes afterward.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        private boolean mShowNewsMessages;
        private boolean mShowTripMessages;
        private boolean mShowCompanies;
        private boolean mShowMap;

        public PagerAdapter(FragmentManager fm, boolean showNewsMessages, boolean showTripMessages, boolean showCompanies, boolean showMap) {
            super(fm);

            mShowNewsMessages = showNewsMessages;
            mShowTripMessages = showTripMessages;
            mShowCompanies = showCompanies;
            mShowMap = showMap;
        }

        /**
         * Removes every fragment from the activity's manager in one transaction. It allows state
         * loss because it runs while the activity is being finished for a restart.
         */
        public void reset() {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for (Fragment fragment : fragments) {
                    ft.remove(fragment);
                }
                ft.commitAllowingStateLoss();
            }
        }

        /**
         * Updates the page count and makes the pager re-query page positions, which reaches
         * getItemPosition below.
         */
        public void setShowMap(boolean showMap) {
            mShowMap = showMap;
            notifyDataSetChanged();
        }

        /**
         * With optional slots off, a position lands on the first later case whose flag is set. For
         * example, with the three language tabs off and recording on, getCount is 3, and position
         * 2 falls through cases 2, 3 and 4 to return the map fragment.
         */
        @Override
        public Fragment getItem(int position) {
            // each optional slot falls through to the next enabled tab
            switch(position) {
                case 0:
                    return new MainTabFeedFragment();
                case 1:
                    return new MainTabProfileFragment();
                case 2:
                    if(mShowNewsMessages) {
                        return new MainTabNewsFragment();
                    }
                case 3:
                    if(mShowTripMessages) {
                        return new MainTabTripsFragment();
                    }
                case 4:
                    if(mShowCompanies) {
                        return new MainTabCompaniesFragment();
                    }
                case 5:
                    if(mShowMap) {
                        return new MainTabMapFragment();
                    }
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // For example, Hungarian with a recording in progress gives 2 + 1 + 1 + 1 + 1 = 6
            // pages.
            return 2 + (mShowNewsMessages ? 1 : 0) + (mShowTripMessages ? 1 : 0) + (mShowCompanies ? 1 : 0) + (mShowMap ? 1 : 0);
        }

        /**
         * Called by the pager after notifyDataSetChanged. When the map is hidden, its fragment is
         * removed from the manager and POSITION_NONE drops its page. The explicit removal stops
         * FragmentPagerAdapter from reattaching the old map fragment the next time the map is
         * shown, so a new one is created. All other pages keep their place.
         */
        @Override
        public int getItemPosition(Object object) {
            if(object.getClass() == MainTabMapFragment.class) {
                if(!mShowMap) {
                    getSupportFragmentManager().beginTransaction()
                            .remove((Fragment) object)
                            .commitAllowingStateLoss();
                }

                return mShowMap ? POSITION_UNCHANGED : POSITION_NONE;
            }

            return POSITION_UNCHANGED;
        }
    }
}
