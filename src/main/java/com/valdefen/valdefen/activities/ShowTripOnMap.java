/*
 * Shows a saved trip's stats and route map and lets the user rename it, change its share type,
 * edit its description, open its photo gallery, share it or delete it. onCreate loads the Trip by
 * the id extra, snapshots its name, share type and description with setOriginalValues, then wires
 * the views, two swipeable stat pagers and the map fragment. Edits change only the in-memory
 * mTrip; saveTrip compares it with the snapshot and the photo and category flags, and writes to
 * the trips DAO only when something differs. Leaving by back or the BACK action saves, starts a
 * background sync if the trip is unsynchronized, and finishes with RESULT_OK. Deleting also
 * finishes with RESULT_OK, a trip that cannot be loaded with RESULT_CANCELED, and Facebook
 * publishing reports back through onTaskStarted and onTaskEnded.
 */
package com.valdefen.valdefen.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.playtrip.PlayTrip;
import com.valdefen.valdefen.dialogs.EditTextDialog;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.enums.TripStatus;
import com.valdefen.valdefen.facebook.FacebookManager;
import com.valdefen.valdefen.facebook.FacebookManagerListener;
import com.valdefen.valdefen.fragments.RBMapFragment.RBMapFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements three callbacks that all act on the same mTrip: FacebookManager progress and results,
 * RetroActionbar action presses, and text returned from EditTextDialog.
 */
public class ShowTripOnMap extends AppCompatActivity implements FacebookManagerListener, RetroActionbarListener, EditTextDialog.EditTextDialogListener {

    // PUBLIC CONSTANTS
    public final static String INTENT_EXTRA_TRIP_ID = "trip_id";
    /**
     * Boolean; when true, the category picker is launched on the first onResume.
     */
    public final static String INTENT_EXTRA_TRIP_RECORDING_ENDED = "trip_recording_ended";

    // PRIVATE CONST
    private static final int REQUEST_PHOTO_GALLERY = 1;
    private static final int REQUEST_SELECT_TRIP_CATEGORY = 2;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_KEY_DESCRIPTION = "description";
    private static final String SAVE_KEY_SHARETYPE = "sharetype";

    /**
     * Tag handed to EditTextDialog and matched in onTextReturned, so the returned text is routed
     * to the trip description.
     */
    private static final int TRIP_DESCRIPTION_TAG = 1;

    // LAYOUT VIEWS
    private EditText mNameEditText;
    private ImageView shareTypeButton;
    private TextView startDateTextView;
    private ImageView playTripButton;
    private RetroActionbar mActionbar;

    // PRIVATE STRINGS
    private String[] mTripShareTypeNames;
    /**
     * Snapshot taken by setOriginalValues. saveTrip compares the current trip fields against it to
     * decide whether to write, then refreshes it after writing.
     */
    private String mOriginalName;
    private TripShareType mOriginalShareType;
    private String mOriginalDescription;

    // PRIVATE
    private boolean mIsTripRecordingEnded;
    /**
     * Set by the gallery and category results. Nothing in this class clears them, so once one is
     * true every later saveTrip call writes the trip.
     */
    private boolean mIsPhotosChanged = false;
    private boolean mIsCategoriesAdded = false;

    // PRIVATE OBJECTS
    Trip mTrip;

    // PRIVATE MANAGERS
    FacebookManager mFacebookManager;

    // PRIVATE UI ELEMENTS
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());
        Logger.logDebug("ShowTripOnMap onCreate.");
        setContentView(R.layout.show_trip_on_map_activity);

        mActionbar = findViewById(R.id.actionBar);
        mActionbar.setNavigationIconVisible(true);
        mActionbar.setActionbarTitle(getString(R.string.show_trip_on_map_title));
        mActionbar.setActionbarSubtitle(getString(R.string.show_trip_on_map_subtitle));
        mActionbar.setActions(ActionbarAction.ADD_DESCRIPTION, ActionbarAction.GALLERY, ActionbarAction.DELETE);
        mActionbar.setListener(this);

        mIsTripRecordingEnded = getIntent().getBooleanExtra(INTENT_EXTRA_TRIP_RECORDING_ENDED, false);

        int tripId = getIntent().getIntExtra(INTENT_EXTRA_TRIP_ID,-1);

        // If no trip is found for the id, the activity finishes as cancelled before any view is
        // set up.
        mTrip = Globals.dbHelper.mTripsDao.getTrip(tripId);
        if (mTrip == null) {
            // Something went wrong we couldn't find the Trip.
            finishWithCancel();
            return;
        }

        // The snapshot is taken from the DB values before the bundle is restored. A description or
        // share type restored after rotation therefore still differs from the snapshot and is
        // written by the next saveTrip.
        setOriginalValues();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVE_KEY_DESCRIPTION)) {
                mTrip.setDescription(savedInstanceState.getString(SAVE_KEY_DESCRIPTION));
            }
            if (savedInstanceState.containsKey(SAVE_KEY_SHARETYPE)) {
                // The share type was saved as an enum ordinal and is restored by indexing
                // values().
                mTrip.setShareType(TripShareType.values()[savedInstanceState.getInt(SAVE_KEY_SHARETYPE)]);
            }
        }

        mNameEditText = findViewById(R.id.name_edit_text);
        mNameEditText.setTypeface(Globals.typeface);

        mNameEditText.setText(mTrip.getName());
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String name = mNameEditText.getText().toString();

                // An empty name disables OK and leaves the last non-empty name in mTrip, so
                // clearing the field never stores an empty name.
                if (name.length() > 0) {
                    mTrip.setName(name);
                    mActionbar.setActionEnabled(ActionbarAction.OK, true);
                } else {
                    mActionbar.setActionEnabled(ActionbarAction.OK, false);
                }
            }
        };
        mNameEditText.addTextChangedListener(watcher);
        mNameEditText.setSelectAllOnFocus(true);


        shareTypeButton = findViewById(R.id.share_type_button);
        setShareTypeButtonImage();

        shareTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShowTripOnMap.this);
                dialogBuilder.setTitle(getString(R.string.dialog_title_trip_share_type));

                String[] items = getResources().getStringArray(R.array.dialog_items_trip_share_type);
                dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // The dialog item index is used as an enum ordinal, so
                        // dialog_items_trip_share_type must list its entries in TripShareType
                        // declaration order. The choice stays in memory until saveTrip.
                        TripShareType shareType = TripShareType.values()[which];
                        mTrip.setShareType(shareType);
                        setShareTypeButtonImage();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        startDateTextView = findViewById(R.id.start_date_text_view);
        startDateTextView.setTypeface(Globals.typeface);
        startDateTextView.setText(mTrip.getStartDate());

        // The factor is 1 for kilometers; for any other unit KILOMETER_IN_MILES scales both the
        // distance and the speeds. Unit labels are taken from the string arrays by DistanceUnit
        // ordinal, so array order must match the enum.
        float distanceUnitFactor = 1F;
        String [] distanceUnits = getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
        String[] speedUnits = getResources().getStringArray(R.array.speed_unit_abbreviated_lower_case);
        String currentSpeedUnit = speedUnits[Globals.distanceUnit.ordinal()];

        if (Globals.distanceUnit != DistanceUnit.KILOMETERS) {
            distanceUnitFactor = Globals.KILOMETER_IN_MILES;
        }

        TextView distanceTextView = findViewById(R.id.distance_text_view);
        distanceTextView.setTypeface(Globals.typeface);
        // The stored distance is divided by 1000 before scaling. For example, 12345 with factor 1
        // shows as 12.345, formatted to three decimals with the default locale.
        distanceTextView.setText(" " + String.format("%.3f",(mTrip.getDistance()/1000F)*distanceUnitFactor) + " "+ distanceUnits[Globals.distanceUnit.ordinal()]);

        // Both timestamps start at 0. If the start date fails to parse, the exception is swallowed
        // and the start stays 0.
        long tripStartTimeMillis = 0;
        long tripEndTimeMillis = 0;
        int maxElevation = 0;

        try {
            Date startDate = Globals.dateFormatter.parse(mTrip.getStartDate());
            tripStartTimeMillis = startDate.getTime();
        } catch (ParseException parseException) {
        }

        // Scans every recorded point for the highest altitude and takes the end time from the last
        // point. With no list, max elevation and end time both stay 0, and negative altitudes
        // never pull maxElevation below its starting 0.
        LocationItemList locationItemList = Globals.dbHelper.mLocationItemsDao.getLocationItems(mTrip.getId());
        if (locationItemList != null) {
            for (LocationItem locationItem : locationItemList.getLocationItems()) {
                maxElevation = Math.max(locationItem.getAltitude(), maxElevation);
            }
            tripEndTimeMillis = locationItemList.getLocationItems().getLast().getTime();
        }

        TextView altitudeTextView = findViewById(R.id.altitude_text_view);
        altitudeTextView.setTypeface(Globals.typeface);
        altitudeTextView.setText(" " +maxElevation + " m");

        ViewPager2 viewPager = findViewById(R.id.duration_view_pager);
        List<ViewPagerItem> viewPagerItemList = new ArrayList<>();


        // Both duration pages pass seconds to getClockFormat. Ride time uses the trip's stored
        // duration; all time uses the span from the start date to the last point.
        String rideTimeText = " " + Globals.getClockFormat(mTrip.getDuration());
        viewPagerItemList.add(new ViewPagerItem(R.drawable.icon_ride_time, rideTimeText));

        // Example: a start of 10:00:00 and a last point at 10:45:30 give 2,730,000 ms, which
        // becomes 2730 s.
        String allTimeText = " " + Globals.getClockFormat((int) ((tripEndTimeMillis-tripStartTimeMillis)/1000));
        viewPagerItemList.add(new ViewPagerItem(R.drawable.icon_all_time, allTimeText));

        ViewPagerAdapter adapter = new ViewPagerAdapter(this, viewPagerItemList, viewPager);
        viewPager.setAdapter(adapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // The dot row is redrawn for two pages each time a page is selected.
                setDurationDots(position, 2);
            }
        });


        // Selecting page 1 and then page 0 fires onPageSelected, so the dot row is drawn with the
        // first dot highlighted. Setting page 0 alone on a fresh pager would not be a page change.
        viewPager.setCurrentItem(1);
        viewPager.setCurrentItem(0);

        ViewPager2 speedViewPager = findViewById(R.id.speed_view_pager);
        List<ViewPagerItem> speedItemList = new ArrayList<>();

        // Distance over duration gives meters per second, and 3.6 turns that into a per-hour
        // speed. For example, 10000 over 3600 gives 2.78, times 3.6 gives 10, shown truncated as
        // 10. A duration of zero yields 0 instead of a division.
        double averageSpeed = mTrip.getDuration() > 0 ? (float)mTrip.getDistance()/ mTrip.getDuration() : 0;
        averageSpeed = averageSpeed * 3.6 * distanceUnitFactor;
        String avgSpeedText = " " + (int)averageSpeed + " " + currentSpeedUnit;
        speedItemList.add(new ViewPagerItem(R.drawable.header_button_avgspeed, avgSpeedText));

        // Max speed is only multiplied by the unit factor, with no 3.6 conversion, and is
        // truncated to an int.
        String maxSpeedString = " " + (int)(mTrip.getMaxSpeed()*distanceUnitFactor) + " " + currentSpeedUnit;
        speedItemList.add(new ViewPagerItem(R.drawable.header_button_maxspeed, maxSpeedString));

        ViewPagerAdapter speedAdapter = new ViewPagerAdapter(this, speedItemList, speedViewPager);
        speedViewPager.setAdapter(speedAdapter);

        speedViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                setSpeedDots(position, 2);
            }
        });


        speedViewPager.setCurrentItem(1);
        speedViewPager.setCurrentItem(0);

        // After half a second both pagers move to their second page, and at one second they move
        // back to the first, so the second stat is shown briefly when the screen opens.
        new Handler().postDelayed(() -> {
            viewPager.setCurrentItem(1);
            speedViewPager.setCurrentItem(1);
        }, 500);

        new Handler().postDelayed(() -> {
            viewPager.setCurrentItem(0);
            speedViewPager.setCurrentItem(0);
        }, 1000);

        playTripButton = findViewById(R.id.play_trip_button);
        // Opens trip playback for the same trip id.
        playTripButton.setOnClickListener(view -> {
            Intent intent = new Intent(ShowTripOnMap.this, PlayTrip.class);
            intent.putExtra(PlayTrip.TRIP_ID_EXTRA, mTrip.getId());
            startActivity(intent);
        });

        ImageView shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(view -> {

            // When isCommunicationEnabled(true) returns false, the click does nothing more.
            if (!NetworkHelper.isCommunicationEnabled(true)) {
                return;
            }

            Logger.logDebug("Facebook button pressed.");

            // A negative website user id stops sharing with a warning dialog; an id of zero passes
            // this check.
            if (Globals.websiteUserId < 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowTripOnMap.this);
                builder.setTitle(getString(R.string.dialog_title_warning));
                builder.setMessage(R.string.dialog_message_log_in_to_share);
                builder.setNegativeButton(getString(R.string.dialog_button_text_ok), null);
                builder.show();

                return;
            }

            String shareConfirmationMessage;

            // The wording depends on whether the trip is already marked as shared.
            if (!mTrip.isShared()) {
                shareConfirmationMessage = getString(R.string.dialog_message_share_confirmation);
            } else {
                shareConfirmationMessage = getString(R.string.dialog_message_share_again_confirmation);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(ShowTripOnMap.this);
            builder.setTitle(getString(R.string.dialog_title_warning));
            builder.setMessage(shareConfirmationMessage);
            builder.setPositiveButton(R.string.dialog_button_text_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The trip is saved before publishing, so pending edits are in the DB before
                    // mTrip is handed to the Facebook manager. Progress and the outcome come back
                    // through onTaskStarted and onTaskEnded.
                    saveTrip();

                    dialog.dismiss();

                    saveTrip();

                    // Start FB share.
                    mFacebookManager.startPublish(mTrip);
                }
            });
            builder.setNegativeButton(getString(R.string.dialog_button_text_no), null);
            builder.show();
        });

        // Called last, once mTrip is loaded, because the map's ready listener reads mTrip.
        prepareMap();
    }

    /**
     * Rebuilds the dot row from scratch on each call: count plain dots, with the dot at position
     * swapped for the selected drawable. position must be below count or the array index throws;
     * for example, (1, 2) highlights the second of two dots.
     */
    private void setDurationDots(int position, int count) {

        ImageView[] imageViews = new ImageView[count];
        LinearLayout dotsLayout = findViewById(R.id.duration_dots_layout);
        dotsLayout.removeAllViews();

        for (int i = 0; i < imageViews.length; i++) {

            imageViews[i] = new ImageView(this);
            imageViews[i].setImageResource(R.drawable.view_pager_dot);

            dotsLayout.addView(imageViews[i]);
        }

        if (imageViews.length > 0) {
            imageViews[position].setImageResource(R.drawable.view_pager_dot_selected);
        }
    }

    /**
     * Works the same way as setDurationDots, but for the speed pager's dot row.
     */
    private void setSpeedDots(int position, int count) {

        ImageView[] imageViews = new ImageView[count];
        LinearLayout dotsLayout = findViewById(R.id.speed_dots_layout);
        dotsLayout.removeAllViews();

        for (int i = 0; i < imageViews.length; i++) {

            imageViews[i] = new ImageView(this);
            imageViews[i].setImageResource(R.drawable.view_pager_dot);

            dotsLayout.addView(imageViews[i]);
        }

        if (imageViews.length > 0) {
            imageViews[position].setImageResource(R.drawable.view_pager_dot_selected);
        }


    }

    /**
     * Maps the current share type to its icon; any other enum value leaves the previous image in
     * place.
     */
    private void setShareTypeButtonImage() {
        switch (mTrip.getShareType()) {
            case PRIVATE:
                shareTypeButton.setImageResource(R.drawable.share_type_private);
                break;
            case FRIENDS:
                shareTypeButton.setImageResource(R.drawable.share_type_friends);
                break;
            case PUBLIC:
                shareTypeButton.setImageResource(R.drawable.share_type_public);
                break;
        }
    }

    /**
     * Called at creation and after each write, so saveTrip always compares against what was last
     * loaded or written.
     */
    private void setOriginalValues() {
        mOriginalName = mTrip.getName();
        mOriginalShareType = mTrip.getShareType();
        mOriginalDescription = mTrip.getDescription();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched and re-bound on every resume, so callbacks reach this instance, including after
        // the activity is recreated.
        mFacebookManager = FacebookManager.getInstance(this);
        mFacebookManager.setListener(this);

        // Pictures may have changed in the gallery, so the hasPhoto flag is recomputed from the DB
        // count on every resume.
        checkForPhotos();

        // The flag is cleared before launching, so returning from SelectTripCategory, which
        // resumes this activity again, does not open the picker a second time.
        if (mIsTripRecordingEnded) {
            // XXX: Only do this on ONCE on the first time after recording has ended.
            mIsTripRecordingEnded = false;
            // Show SelectTripCategory activity
            startActivityForResult(new Intent(ShowTripOnMap.this, SelectTripCategory.class), REQUEST_SELECT_TRIP_CATEGORY);
        }

    }

    @Override
    protected void onPause() {

        // The dialog is dismissed and dropped so it does not outlive the window; a later
        // onTaskStarted creates a new one.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (isFinishing()) {
            // We are exiting the activity.
            Logger.logDebug("Exiting showTripOnMap");
        } else {
            Logger.logDebug("onDestroy with not Finishing (Rotation)");
        }

        // This is null when the activity is destroyed before its first onResume, for example after
        // the trip lookup failed.
        if (mFacebookManager != null) {
            mFacebookManager.onDestroy(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // The description is stored only when it is non-null; without the key, onCreate keeps the
        // DB value. The share type is stored as its ordinal.
        if (mTrip.getDescription() != null) {
            savedInstanceState.putString(SAVE_KEY_DESCRIPTION, mTrip.getDescription());
        }
        savedInstanceState.putInt(SAVE_KEY_SHARETYPE, mTrip.getShareType().ordinal());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are forwarded to the shared PermissionManager, which completes the callback
        // passed to checkPermission in the GALLERY action.
        PermissionManager.getSharedPermissionManager().onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Used when the trip cannot be loaded, so the caller receives RESULT_CANCELED.
     */
    private void finishWithCancel() {

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Used after saving or deleting, so the caller receives RESULT_OK.
     */
    private void finishWithOk() {

        setResult(RESULT_OK);
        finish();
    }

    private void prepareMap() {
        RBMapFragment mapFragment = (RBMapFragment) getSupportFragmentManager().findFragmentById(R.id.show_trip_map_fragment);
        // The listener removes itself after the first showTrip, so later ready events do not draw
        // the trip again.
        mapFragment.setViewReadyListener(view -> {
            view.showTrip(mTrip);
            view.setViewReadyListener(null);
        });
    }

    @Override
    public void onTextReturned(int tag, String text) {
        switch (tag) {

            // The description changes only in memory and is marked unsynchronized. It reaches the
            // DB at the next saveTrip, where isDescriptionChanged sees the difference; other tags
            // are ignored.
            case TRIP_DESCRIPTION_TAG:
                mTrip.setDescription(text);
                mTrip.setSynchronized(false);
                break;
        }
    }

    private void showProgressDialog() {

        // The null check stops repeated onTaskStarted calls from stacking dialogs. The dialog
        // cannot be cancelled by the user, so only dismissProgressDialog or onPause closes it.
        if (mProgressDialog == null) {

            mProgressDialog = new ProgressDialog(ShowTripOnMap.this);
            mProgressDialog.setMessage(getString(R.string.progress_dialog_message_sharing));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {

        // Works when no dialog is showing and always leaves the field null.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private void alertShareComplete() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ShowTripOnMap.this);

        builder.setTitle(getString(R.string.dialog_title_information));
        builder.setMessage(getString(R.string.dialog_message_trip_share_success));
        builder.setNegativeButton(getString(R.string.dialog_button_text_ok), null);
        builder.show();
    }

    private void alertShareFailed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ShowTripOnMap.this);
        builder.setTitle(getString(R.string.dialog_title_warning));
        builder.setMessage(getString(R.string.dialog_message_trip_share_failure));
        builder.setNegativeButton(getString(R.string.dialog_button_text_ok), null);
        builder.show();
    }

    private void checkForPhotos() {
        // Any picture row for this trip id sets hasPhoto; a count of zero clears it.
        if (Globals.dbHelper.mTripPicturesDao.getTripPictureCountFromTripId(mTrip.getId()) > 0) {
            mTrip.setHasPhoto(true);
        } else {
            mTrip.setHasPhoto(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A gallery OK result only sets the flag; the photo count itself is refreshed by
        // checkForPhotos in onResume.
        if(requestCode == REQUEST_PHOTO_GALLERY && resultCode == RESULT_OK) {

            mIsPhotosChanged = true;

        } else if (requestCode == REQUEST_SELECT_TRIP_CATEGORY && resultCode == RESULT_OK) {

            // A category id is applied only when it is positive, and the default 0 means none was
            // returned for that kind. The campaign and regular categories are checked
            // independently, and either one sets the flag.
            if (data.getIntExtra(SelectTripCategory.INTENT_EXTRA_CAMPAIGN_CATEGORY_ID, 0) > 0) {
                mTrip.setCampaignCategoryId(data.getIntExtra(SelectTripCategory.INTENT_EXTRA_CAMPAIGN_CATEGORY_ID, 0));
                mIsCategoriesAdded = true;
            }

            if (data.getIntExtra(SelectTripCategory.INTENT_EXTRA_CATEGORY_ID, 0) > 0) {
                mTrip.setCategoryId(data.getIntExtra(SelectTripCategory.INTENT_EXTRA_CATEGORY_ID, 0));
                mIsCategoriesAdded = true;
            }
        }

        // Every result, including those handled above, is also passed to the Facebook manager when
        // it exists.
        if (mFacebookManager != null) {
            mFacebookManager.onActivityResult(this, requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskStarted() {
        showProgressDialog();
    }

    @Override
    public void onTaskEnded(boolean success) {
        dismissProgressDialog();

        if (success) {
            alertShareComplete();
        } else {
            alertShareFailed();
        }

        // mTrip is re-read from the DB by id, replacing the in-memory object, and the share-type
        // icon is redrawn from the reloaded value. The snapshot is not refreshed here.
        mTrip = Globals.dbHelper.mTripsDao.getTrip(mTrip.getId());

        setShareTypeButtonImage();
    }

    @Override
    public void actionMenuPressed(ActionbarAction action) {

        // BACK saves and finishes, exactly like the system back button.
        if (action == ActionbarAction.BACK) {
            saveButtonPressed();

        } else if (action == ActionbarAction.DELETE) {

            deleteButtonPressed();

        } else if (action == ActionbarAction.ADD_DESCRIPTION) {
            showDescriptionDialog();

        } else if (action == ActionbarAction.GALLERY) {

            // The gallery opens only with storage permission. The answer may arrive later through
            // onRequestPermissionsResult, and a refusal shows the storage explanation instead.
            PermissionManager.getSharedPermissionManager().checkPermission(this, Permission.STORAGE, new PermissionManager.RequestPermissionCompletionCallback() {
                @Override
                public void onRequestPermissionResult(boolean isGranted) {
                    if (isGranted) {
                        Intent photoIntent = new Intent(ShowTripOnMap.this, PhotoGallery.class);
                        // The key is the literal trip_id, the same text as INTENT_EXTRA_TRIP_ID.
                        photoIntent.putExtra("trip_id", mTrip.getId());
                        startActivityForResult(photoIntent, REQUEST_PHOTO_GALLERY);
                    } else {
                        showExplanationDialog(R.string.storage_explanation);
                    }
                }
            });
        }
    }

    /**
     * Shows a one-button warning with the given string resource as its message.
     */
    private void showExplanationDialog(int explanationResourceString) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(explanationResourceString)
                .setPositiveButton(R.string.dialog_button_text_ok, null)
                .create()
                .show();
    }

    private void showDescriptionDialog() {

        // A null or empty description goes straight to the editor. Otherwise the text is shown
        // read-only first, with an Edit button that opens the editor.
        if (mTrip.getDescription() == null || mTrip.getDescription().length() == 0) {
            showDescriptionEditDialog();
            return;
        }

        String dialogTitle = getString(R.string.dialog_title_description);
        String dialogText = mTrip.getDescription();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(dialogTitle)
                .setMessage(dialogText)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_button_text_ok), (dialog, id) -> dialog.dismiss())
                .setNegativeButton(getString(R.string.dialog_button_text_edit), (dialog, id) -> {
                    dialog.dismiss();
                    showDescriptionEditDialog();
                });

        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    private void showDescriptionEditDialog() {

        final EditTextDialog editDialog;
        String dialogTitle = getString(R.string.dialog_title_description);
        String dialogMessage = getString(R.string.dialog_message_description);

        // The current description, which may be null, prefills the editor, and
        // TRIP_DESCRIPTION_TAG routes the result back through onTextReturned. The dialog's class
        // name string serves as the fragment tag.
        editDialog = EditTextDialog.newInstance(dialogTitle, dialogMessage, mTrip.getDescription(), TRIP_DESCRIPTION_TAG);
        editDialog.show(getSupportFragmentManager(), editDialog.getClass().toString());
    }

    private void deleteButtonPressed() {

        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
        deleteDialogBuilder.setTitle(getString(R.string.dialog_title_delete));
        deleteDialogBuilder.setMessage(getString(R.string.dialog_message_delete_confirmation));
        deleteDialogBuilder.setPositiveButton(R.string.dialog_button_text_yes, (dialog, which) -> {

            // Trip is about to be deleted.

            boolean hasImages = Globals.dbHelper.mTripPicturesDao.getTripPictureCountFromTripId(mTrip.getId()) > 0;

            // The picture question is asked only when the trip has pictures and storage permission
            // is granted; otherwise the trip is deleted without touching any picture files.
            if (hasImages && PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.STORAGE)) {

                // Trip has images. Prompt user about them.
                AlertDialog.Builder deletePhotosDialogBuilder = new AlertDialog.Builder(ShowTripOnMap.this);
                deletePhotosDialogBuilder.setTitle(R.string.dialog_title_warning);
                deletePhotosDialogBuilder.setMessage(getString(R.string.dialog_message_images_in_deleted_trip));
                // Delete removes the trip's listed picture files and then the trip, while Keep
                // them removes only the trip. Both paths finish with RESULT_OK.
                deletePhotosDialogBuilder.setNeutralButton(getString(R.string.dialog_button_text_delete), (innerDialog, innerWhich) -> {
                    ImageManager.deletePictures(Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(mTrip.getId(), false));
                    deleteTrip();
                    finishWithOk();
                });

                deletePhotosDialogBuilder.setPositiveButton(getString(R.string.dialog_button_text_keep_them), (innerDialog, innerWhich) -> {
                    deleteTrip();
                    finishWithOk();
                });

                AlertDialog alert = deletePhotosDialogBuilder.create();
                alert.show();

            } else {
                deleteTrip();
                finishWithOk();
            }
        });
        deleteDialogBuilder.setNegativeButton(getString(R.string.dialog_button_text_no), null);
        deleteDialogBuilder.show();
    }

    /**
     * An ADDED trip is removed from the DB. An EDITED trip is kept but marked DELETED and
     * unsynchronized, so a later sync can act on it. Any other status changes nothing, though the
     * callers still finish with RESULT_OK.
     */
    private void deleteTrip() {
        // Delete trip
        if (mTrip.getStatus() == TripStatus.ADDED) {
            // Just delete the trip
            Globals.dbHelper.mTripsDao.deleteTrip(mTrip.getId());
        } else if (mTrip.getStatus() == TripStatus.EDITED) {
            // Set to deleted for sync:ing
            mTrip.setStatus(TripStatus.DELETED);
            mTrip.setSynchronized(false);
            Globals.dbHelper.mTripsDao.updateTrip(mTrip);
        }
    }

    private void saveButtonPressed() {

        Logger.logDebug("Save button pressed.");

        saveTrip();

        // A background sync starts only when the trip is still unsynchronized after saving, and
        // the activity finishes without waiting for it.
        if (!mTrip.isSynchronized()) {
            forceSync();
        }

        finishWithOk();
    }

    /**
     * Writes only when the name, share type or description differs from the snapshot, or when the
     * photo or category flag is set.
     */
    final void saveTrip() {
        // Save trip!
        if (!mOriginalName.equals(mTrip.getName())
                || mOriginalShareType != mTrip.getShareType()
                || isDescriptionChanged()
                || mIsPhotosChanged
                || mIsCategoriesAdded) {

            // Any change marks the trip unsynchronized before writing. The snapshot is then
            // refreshed, so an immediate second call finds no field difference.
            mTrip.setSynchronized(false);
            Globals.dbHelper.mTripsDao.updateTrip(mTrip);

            // Need to update original values.
            setOriginalValues();

            Logger.logDebug("Trip updated/saved.");
        }
    }

    /**
     * The sync starts only for a positive website user id. It runs on a new thread with the
     * application context, so it can continue after this activity finishes, and it sends server
     * photo deletions before synchronizing trips.
     */
    private void forceSync() {
        // ForceSync server
        // We delete photos on the server
        // and synchronize Trips

        if (Globals.websiteUserId > 0) {

            Logger.logDebug("Forcing sync...");
            // If the user is not registered dont force sync
            Thread t = new Thread() {
                @Override
                public void run() {
                    Globals.messageManager.deletePhotosFromServer(getApplicationContext());
                    Globals.messageManager.synchronizeTrips(getApplicationContext());
                }
            };
            t.start();
        }
    }

    // We compare the description differently because description might be null
    private boolean isDescriptionChanged() {

        // Both null counts as unchanged and exactly one null as changed; otherwise equals decides.
        // This means null against an empty string counts as a change.
        boolean isSame = true;
        if (mOriginalDescription != null || mTrip.getDescription() != null) {
            if (mOriginalDescription == null || mTrip.getDescription() == null) {
                isSame = false;
            } else if (!mOriginalDescription.equals(mTrip.getDescription())) {
                isSame = false;
            }
        }
        return !isSame;
    }

    @Override
    public void onBackPressed() {
        // The system back button never simply pops the activity; it always saves and finishes with
        // RESULT_OK.
        saveButtonPressed();
    }

    /**
     * One pager page: a drawable shown to the left of the text, and the text itself.
     */
    public class ViewPagerItem {
        public int imageResourceId;
        public String text;

        public ViewPagerItem(int imageResourceId, String text) {

            this.imageResourceId = imageResourceId;
            this.text = text;
        }
    }

    /**
     * Binds a fixed list of pages to a ViewPager2 and keeps the pager reference, so a tap on a
     * page can flip to the other page.
     */
    public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private List<ViewPagerItem> mData;
        private ViewPager2 mViewPager;

        public ViewPagerAdapter(Context context, List<ViewPagerItem> data, ViewPager2 viewPager2) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
            mViewPager = viewPager2;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.trip_info_layout_view_pager_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            ViewPagerItem item = mData.get(position);
            // Draws the item's icon at the text's left edge at its intrinsic size, with no icons
            // on the other sides.
            holder.textView.setCompoundDrawablesWithIntrinsicBounds(item.imageResourceId, 0, 0, 0);
            holder.textView.setText(item.text);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.text_view);
                textView.setTypeface(Globals.typeface);
                textView.setOnClickListener(view -> {
                    // A tap toggles between pages 0 and 1 with animation; from any page other than
                    // 0 it goes to 0, which fits the two-page lists built in onCreate.
                    int page = mViewPager.getCurrentItem() == 0 ? 1 : 0;
                    mViewPager.setCurrentItem(page, true);
                });
            }
        }
    }


}
