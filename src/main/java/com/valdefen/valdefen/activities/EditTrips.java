/*
 * Shows the stored trips as a list with totals for distance, duration, average and top speed, and
 * works in one of two modes picked from the launching intent. Opened normally, tapping a row opens
 * that trip on the map. Opened by an image share, tapping a row asks for confirmation and then
 * copies the shared images to that trip through a CopyImagesTask, whose progress, error and end
 * callbacks drive a progress dialog. The sort criterion and direction live in shared preferences,
 * and every sort, icon and row number reads them back. initializeView rebuilds the list on each
 * resume and whenever the static sendMessage posts to the handler.
 */
package com.valdefen.valdefen.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;
import com.valdefen.valdefen.tasks.CopyImagesTask;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditTrips extends AppCompatActivity implements RetroActionbarListener, CopyImagesTask.CopyImagesListener {

    /**
     * Key under which the chosen trip's id goes back in the result intent from the continue-trip
     * confirmation.
     */
    public static final String      EXTRA_TRIP_ID                   = "TripIdExtra";

    /**
     * Holds the direction flag, where true means ascending as toggleSortOrder writes it; an unset
     * flag reads as false.
     */
    public static final String      PREF_KEY_TRIP_SORT_ORDER        = "trip_sort_order";
    /**
     * Holds the SortCriteria ordinal, so the enum's order defines what each stored number means.
     */
    public static final String      PREF_KEY_TRIP_SORT_CRITERIA     = "trip_sort_criteria";

    private static final String     GLOBALS_PREF_FILENAME           = "ValdeFenPrefs";

    /**
     * Id of the trip that getView marks with the continue icon; -1 until initializeView finds at
     * least one trip.
     */
    private int                     continueTripId                  = -1;
    private ListView                mListView;
    private TripListAdapter         mListAdapter;
    private AlertDialog             mDialog;
    private ProgressDialog          mProgressDialog;
    private RetroActionbar          mActionbar;
    /**
     * Stays null unless the activity was opened by an image share whose stream extra was present.
     */
    private ArrayList<Uri>          mImageUris;

    /**
     * Static so that a task that is already copying outlives the activity being recreated and can
     * be re-attached by the next instance.
     */
    private static CopyImagesTask   copyImagesTask;

    /**
     * Points at the most recently created instance, through a weak reference, so sendMessage can
     * refresh whichever screen is current.
     */
    private static MessageHandler   mMessageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.edit_trips_activity);

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setCacheColorHint(Color.TRANSPARENT);

        // The check also reads the shared URIs and may finish the activity for a non-image share,
        // so it must run before the click listener and the copy task are chosen.
        if (isIntentHasData()) {
            mListView.setOnItemClickListener(copyUrisOnClick);
            prepareCopyTask(savedInstanceState);

            TextView tripPickerTextView = (TextView) findViewById(R.id.trip_picker_textView);
            tripPickerTextView.setTypeface(Globals.typeface);
            tripPickerTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.trip_info_layout_without_date).setVisibility(View.GONE);
        } else {
            mListView.setOnItemClickListener(navigateToShowTripOnClick);
        }

        mActionbar = (RetroActionbar) findViewById(R.id.actionBar);
        mActionbar.setActionbarTitle(getString(R.string.edit_trips_title));
        mActionbar.setNavigationIconVisible(true);
        createActionbarIcons(mActionbar);
        mActionbar.setListener(this);

        // Built here on the main thread, so its messages, and the initializeView they trigger, run
        // on the UI thread.
        mMessageHandler = new MessageHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume picks up trips added or changed while another screen was in
        // front.
        initializeView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // The listener is cleared so a running copy cannot call back into a destroyed activity.
        // The task itself is dropped only when the user is really leaving; on a configuration
        // change it stays for the next instance.
        if (copyImagesTask != null) {
            copyImagesTask.setListener(null);
            if (isFinishing()) {
                copyImagesTask = null;
            }
        }
    }

    /**
     * Returns true only for an ACTION_SEND or ACTION_SEND_MULTIPLE intent with an image MIME type.
     * A share of any other type shows a toast and calls finish, yet still returns false, so
     * onCreate runs to its end in browse mode.
     */
    private boolean isIntentHasData() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
                return true;
            } else {
                wrongIntentType();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
                return true;
            } else {
                wrongIntentType();
            }
        }

        return false;
    }

    private void wrongIntentType() {
        Toast.makeText(getApplicationContext(), "You can add images only!", Toast.LENGTH_LONG).show();
        finish();
    }

    private void handleSendImage(Intent intent) {
        // A missing stream extra leaves mImageUris null while the method still reports share mode.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            mImageUris = new ArrayList<>();
            mImageUris.add(imageUri);
        }
    }

    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Copies the extra's list into a new ArrayList owned by this activity.
            mImageUris = new ArrayList<Uri>(imageUris);
        }
    }

    private void prepareCopyTask(Bundle savedInstanceState) {
        // A new share builds its own task; a recreated screen keeps the one it had.
        if (copyImagesTask == null || savedInstanceState == null) {
            copyImagesTask = new CopyImagesTask(getApplicationContext(), mImageUris);
        }
        copyImagesTask.setListener(this);
    }

    /**
     * Browse mode: opens the trip at the tapped row, read through the adapter's getItem so that
     * the current sorted order is used.
     */
    private AdapterView.OnItemClickListener navigateToShowTripOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(EditTrips.this, ShowTripOnMap.class);
            intent.putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, mListAdapter.getItem(position).getId());
            startActivity(intent);
        }
    };

    /**
     * Share mode: a tap only asks for confirmation; the copy starts from the dialog's positive
     * button.
     */
    private AdapterView.OnItemClickListener copyUrisOnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showConfirmationDialog(mListAdapter.getItem(position));
        }
    };

    private void createActionbarIcons(RetroActionbar actionbar) {
        // A stored ascending flag shows the SORT_DOWN icon and the default false shows SORT_UP;
        // toggleSortOrder later flips this through toggleSortOrderAction.
        ActionbarAction sortOrderAction = getSortOrderFromSharedPreferences()?
                ActionbarAction.SORT_DOWN : ActionbarAction.SORT_UP;
        actionbar.setActions(getActionbarActionFromSortCriteria(getSortCriteriaFromSharedPreferences()), sortOrderAction);
    }

    /**
     * The action passed in is the criterion icon that was pressed, so the same icon can be swapped
     * for the newly chosen criterion.
     */
    private void showSortingSelectionDialog(final ActionbarAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditTrips.this);
        builder.setTitle(R.string.sort_trip_dialog_title)
                .setItems(R.array.sort_trip_dialog_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.sendAction(AnalyticsAction.TRIPS_SORTED);
                        // The row index is used as a SortCriteria ordinal, so the items in
                        // sort_trip_dialog_items must follow the enum's order. For example, row 2
                        // selects BY_DURATION.
                        SortCriteria sortCriteria = SortCriteria.values()[which];
                        // Sorts the adapter's list in place with the stored direction; the adapter
                        // also needs the criterion because its numbering depends on it.
                        sortTripList(mListAdapter.tripList, sortCriteria);
                        mListAdapter.setSortCriteria(sortCriteria);
                        mListAdapter.notifyDataSetChanged();
                        putSortCriteriaToSharedPreferences(SortCriteria.values()[which]);
                        mActionbar.swapActionDrawable(action, getActionbarActionFromSortCriteria(SortCriteria.values()[which]));
                    }
                });
        builder.create().show();
    }

    /**
     * Hands the tapped trip's id back through the launching intent and closes. The caller receives
     * RESULT_OK only when it started this screen for a result.
     */
    private void showContinueTripConfirmation(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditTrips.this);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.continue_trip_confirmation)
                .setPositiveButton(R.string.dialog_button_text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getIntent();
                        intent.putExtra(EXTRA_TRIP_ID, mListAdapter.getItem(position).getId());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_button_text_no, null);
        builder.create().show();
    }

    /**
     * Every criterion reads the same stored direction flag. All five enum values are covered, so
     * each call reorders the list.
     */
    private void sortTripList(TripList tripList, SortCriteria sortCriteria) {
        boolean isAscending = getSortOrderFromSharedPreferences();
        switch (sortCriteria) {
            case BY_AVG_SPEED:
                tripList.sortByAvgSpeed(isAscending);
                break;
            case BY_DATE:
                tripList.sortByDate(isAscending);
                break;
            case BY_DISTANCE:
                tripList.sortByDistance(isAscending);
                break;
            case BY_DURATION:
                tripList.sortByDuration(isAscending);
                break;
            case BY_MAX_SPEED:
                tripList.sortByMaxSpeed(isAscending);
                break;
        }
    }

    /**
     * The fallback return after the switch only satisfies the compiler, since all five values
     * already return inside it.
     */
    private ActionbarAction getActionbarActionFromSortCriteria(SortCriteria sortCriteria) {
        switch (sortCriteria) {
            case BY_AVG_SPEED:
                return ActionbarAction.AVG_SPEED;
            case BY_DATE:
                return ActionbarAction.DATE;
            case BY_DISTANCE:
                return ActionbarAction.DISTANCE;
            case BY_DURATION:
                return ActionbarAction.TIME;
            case BY_MAX_SPEED:
                return ActionbarAction.MAX_SPEED;
        }

        return ActionbarAction.DISTANCE;
    }

    /**
     * The flipped flag is saved before sorting because sortTripList reads the direction back from
     * preferences and would otherwise sort the old way. The adapter gets the flag too, because its
     * row numbers depend on it.
     */
    private void toggleSortOrder() {
        AnalyticsHelper.sendAction(AnalyticsAction.TRIPS_SORTED);
        boolean isAscending = !getSortOrderFromSharedPreferences();
        putSortOrderToSharedPreferences(isAscending);
        sortTripList(mListAdapter.tripList, getSortCriteriaFromSharedPreferences());
        mListAdapter.setAscending(isAscending);
        mListAdapter.notifyDataSetChanged();
        mActionbar.toggleSortOrderAction();
    }

    private void putSortOrderToSharedPreferences(boolean isAscending) {
        SharedPreferences prefs = getSharedPreferences(GLOBALS_PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(PREF_KEY_TRIP_SORT_ORDER, isAscending);
        prefsEditor.commit();
    }

    private boolean getSortOrderFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences(GLOBALS_PREF_FILENAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_KEY_TRIP_SORT_ORDER, false);
    }

    private SortCriteria getSortCriteriaFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences(GLOBALS_PREF_FILENAME, Context.MODE_PRIVATE);
        // A missing key gives 0, which is BY_DATE. The value indexes values() directly, so an
        // out-of-range stored number would throw.
        return SortCriteria.values()[prefs.getInt(PREF_KEY_TRIP_SORT_CRITERIA, 0)];
    }

    private void putSortCriteriaToSharedPreferences(SortCriteria sortCriteria) {
        SharedPreferences prefs = getSharedPreferences(GLOBALS_PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(PREF_KEY_TRIP_SORT_CRITERIA, sortCriteria.ordinal());
        prefsEditor.apply();
    }

    /**
     * Runs on each resume and for each handler message, so it has to work when the adapter and
     * dialogs already exist.
     */
    private void initializeView() {
        TripList tripList = Globals.dbHelper.mTripsDao.getTrips(false, true);

        // Dismisses a no-trips dialog from an earlier call so that repeated refreshes do not stack
        // dialogs.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (tripList != null && tripList.getTripList() != null
                && tripList.getTripList().size() != 0) {
            // Taken from the list in the order the DAO returns it, before the sort below reorders
            // it.
            continueTripId = tripList.getTripList().getFirst().getId();

            sortTripList(tripList, getSortCriteriaFromSharedPreferences());
            int totalDistance = 0;
            int totalDuration = 0;
            int maximumSpeed = 0;

            // Distance and duration are summed over all trips and the top speed is the largest
            // single value; with one trip the totals are that trip's own values.
            for (Trip trip : tripList.getTripList()) {
                totalDistance += trip.getDistance() ;
                maximumSpeed = trip.getMaxSpeed() > maximumSpeed ? trip.getMaxSpeed() : maximumSpeed;
                totalDuration += trip.getDuration();
            }
            // Divides the summed distance by the summed duration as floats and scales by 3.6. For
            // example, 10000 and 3600 give 2.777… × 3.6 = 10.0, stored as the int 10. The display
            // below then multiplies that truncated int by the unit ratio.
            int averageSpeed = (int) (((float) (totalDistance) / totalDuration) * 3.6);
            mActionbar.setActionbarSubtitle(tripList.size() + " " +
                    getString(R.string.total_distance_value_text_view_text_trips));
            String[] allDistanceUnits = getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
            String speedUnit = getResources().getStringArray(R.array.speed_unit_abbreviated_lower_case)[Globals.distanceUnit.ordinal()];
            // Kilometres use a ratio of 1. Any other unit scales kilometre values by
            // KILOMETER_IN_MILES, and the same ratio converts the speeds.
            float ratio = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1f : Globals.KILOMETER_IN_MILES;

            TextView totalDistanceTV = (TextView) findViewById(R.id.distance_text_view);
            totalDistanceTV.setTypeface(Globals.typeface);
            // Divides by 1000 before applying the ratio, so 12345 in kilometres mode shows as
            // "12.345" followed by the unit abbreviation.
            totalDistanceTV.setText(String.format("%.3f", ((float) totalDistance / 1000) * ratio) + " " +
                    allDistanceUnits[Globals.distanceUnit.ordinal()]);
            TextView totalDurationTV = (TextView) findViewById(R.id.duration_text_view);
            totalDurationTV.setTypeface(Globals.typeface);
            totalDurationTV.setText(Globals.getClockFormat(totalDuration));
            TextView avgSpeedTV = (TextView) findViewById(R.id.average_speed_text_view);
            avgSpeedTV.setTypeface(Globals.typeface);
            avgSpeedTV.setText(String.format("%.1f", averageSpeed * ratio) +
                    " " + speedUnit);
            TextView maxSpeedTV = (TextView) findViewById(R.id.max_speed_text_view);
            maxSpeedTV.setTypeface(Globals.typeface);
            maxSpeedTV.setText((int) (maximumSpeed * ratio) + " " + speedUnit);

            // The adapter is created once; later refreshes reuse it so the ListView keeps the same
            // adapter instance.
            if (mListAdapter == null) {
                mListAdapter = new TripListAdapter(getApplicationContext(),
                        R.layout.edit_trips_item, tripList, copyImagesTask != null);
                mListAdapter.setSortCriteria(getSortCriteriaFromSharedPreferences());
                mListAdapter.setAscending(getSortOrderFromSharedPreferences());
                mListView.setAdapter(mListAdapter);
            } else {
                mListAdapter.setTripList(tripList);
                mListAdapter.setSortCriteria(getSortCriteriaFromSharedPreferences());
                mListAdapter.setAscending(getSortOrderFromSharedPreferences());
                mListAdapter.notifyDataSetChanged();
            }
        } else {
            // Skipped while finishing so that no dialog opens on a closing activity. The dialog
            // cannot be cancelled, so its OK button, which also finishes, is the only way out.
            if (!isFinishing()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditTrips.this);
                alertDialogBuilder.setTitle(getString(R.string.dialog_title_warning));
                alertDialogBuilder.setMessage(getString(R.string.dialog_message_no_trips));
                alertDialogBuilder.setPositiveButton(R.string.dialog_button_text_ok,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                        finish();

                    }
                });
                alertDialogBuilder.setCancelable(false);
                mDialog = alertDialogBuilder.create();
                mDialog.show();
                // Clears rows left over from an earlier refresh now that the store holds no trips.
                mListView.setAdapter(null);
            }
        }
    }

    @Override
    public void actionMenuPressed(ActionbarAction actionbarAction) {
        // Both sort-order icons toggle the direction, BACK closes the screen, and any other action
        // is taken to be a criterion icon.
        if (actionbarAction == ActionbarAction.SORT_UP || actionbarAction == ActionbarAction.SORT_DOWN) {
            toggleSortOrder();
        } else if (actionbarAction == ActionbarAction.BACK) {
            finish();
        } else {
            showSortingSelectionDialog(actionbarAction);
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays up until onCopyEnded dismisses it.
     */
    private void showProgressDialog(int startValue, int endValue) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.dialog_message_adding_photos));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(startValue);
        mProgressDialog.setMax(endValue);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    public void onCopyStarted(int max) {
        // The null check keeps a repeated start callback from opening a second dialog.
        if (mProgressDialog == null) {
            showProgressDialog(0, max);
        }
    }

    @Override
    public void onCopyEnded() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        showCompleteToast();
        finish();
    }

    @Override
    public void onCopyProgressChanged(int value) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(value);
        }
    }

    @Override
    public void onCopyError(Uri uri, String errorMessage) {
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void showCompleteToast() {
        Toast.makeText(
                getApplicationContext(),
                getString(R.string.toast_message_adding_photos_completed),
                Toast.LENGTH_LONG).show();
    }

    private void showConfirmationDialog(final Trip item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditTrips.this);
        alertDialogBuilder.setTitle(R.string.dialog_message_confirm_add_photos)
                .setMessage(item.getName())
                .setNegativeButton(getString(R.string.dialog_button_text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.dialog_button_text_yes),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.sendAction(AnalyticsAction.SHARING_PHOTO_FROM_GALLERY);
                        dialog.dismiss();
                        // A recreated screen keeps the copy that already runs, which is not
                        // started twice.
                        if (copyImagesTask.getStatus() != AsyncTask.Status.PENDING) {
                            return;
                        }
                        // The trip id must be set before execute, because the task copies the
                        // shared URIs it was built with into that trip.
                        copyImagesTask.setTripId(item.getId());
                        copyImagesTask.execute();
                        // The trip is marked as not synchronized and saved, so the change made by
                        // adding photos is recorded in the database.
                        item.setSynchronized(false);
                        Globals.dbHelper.mTripsDao.updateTrip(item);
                    }
                });

        alertDialogBuilder.create().show();
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView orderTextViewItem;
        TextView nameTextViewItem;
        TextView descriptionTextViewItem;
        View separatorViewItem;
        ImageView photoIndicatorImageViewItem;
        ImageView descriptionIndicatorImageViewItem;
        ImageView continueTripImageView;
    }

    private class TripListAdapter extends ArrayAdapter<Trip> {
        /**
         * The same list object the ArrayAdapter was built on, so getCount and getItem both read
         * one list.
         */
        private TripList tripList;
        private boolean isTripSelectorMode;
        private SortCriteria sortCriteria;
        private boolean isAscending;

        private String distanceUnit;
        /**
         * Unit label and ratio are fixed when the adapter is created and are not reread on later
         * refreshes.
         */
        private float ratio;

        public TripListAdapter(Context context, int textViewResourceId, TripList tripList, boolean isTripSelectorMode) {
            super(context, textViewResourceId, tripList.getTripList());
            this.tripList = tripList;
            this.isTripSelectorMode = isTripSelectorMode;
            String[] distanceUnitsList = context.getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
            distanceUnit = distanceUnitsList[Globals.distanceUnit.ordinal()];
            ratio = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1f : Globals.KILOMETER_IN_MILES;
        }

        public void setSortCriteria(SortCriteria sortCriteria) {
            this.sortCriteria = sortCriteria;
        }

        public void setAscending(boolean isAscending) {
            this.isAscending = isAscending;
        }

        /**
         * Replaces the contents of the existing list instead of the reference, because the
         * ArrayAdapter superclass still holds that list as its backing storage.
         */
        public void setTripList(TripList tripList) {
            this.tripList.getTripList().clear();
            this.tripList.getTripList().addAll(tripList.getTripList());
        }

        @Override
        public Trip getItem(int position) {
            return tripList.getTrip(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
           ViewHolder holder;

            if (convertView == null) {
               LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               convertView = inflater.inflate(R.layout.edit_trips_item, parent, false);
               holder = new ViewHolder();
               holder.orderTextViewItem = (TextView) convertView.findViewById(R.id.edit_trips_item_order_text_view);
               holder.nameTextViewItem = (TextView) convertView.findViewById(R.id.edit_trips_item_name_text_view);
               holder.descriptionTextViewItem = (TextView) convertView.findViewById(R.id.edit_trips_item_description_text_view);
                holder.separatorViewItem = convertView.findViewById(R.id.edit_trips_item_separator_view);
                holder.photoIndicatorImageViewItem = (ImageView) convertView.findViewById(R.id.edit_trips_item_photo_indicator);
                holder.descriptionIndicatorImageViewItem = (ImageView) convertView.findViewById(R.id.edit_trips_item_description_indicator);
                holder.continueTripImageView = (ImageView) convertView.findViewById(R.id.continue_trip_image_view);
                convertView.setTag(holder);
            } else {
               holder = (ViewHolder) convertView.getTag();
            }

            holder.orderTextViewItem.setTypeface(Globals.typeface);
            // Rows count down from the list size when ascending by anything other than date, or
            // descending by date. For example, with 5 trips the top row then shows 5; otherwise it
            // shows 1.
            if ((isAscending && sortCriteria != SortCriteria.BY_DATE) ||
                    (!isAscending && sortCriteria == SortCriteria.BY_DATE)) {
                holder.orderTextViewItem.setText(String.valueOf(tripList.size() - position));
            } else {
                holder.orderTextViewItem.setText(String.valueOf(position + 1));
            }

            Trip item = getItem(position);

            // Outside selector mode, the continue trip's row shows the continue icon in place of
            // its order number.
            holder.orderTextViewItem.setVisibility(item.getId() == continueTripId && !isTripSelectorMode ? View.GONE : View.VISIBLE);
            holder.continueTripImageView.setVisibility(item.getId() == continueTripId && !isTripSelectorMode ? View.VISIBLE : View.GONE);
            // The listener is set on every bind because a recycled row would otherwise keep the
            // position of the trip it showed before.
            holder.continueTripImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContinueTripConfirmation(position);
                }
            });
            holder.nameTextViewItem.setTypeface(Globals.typeface);
            holder.nameTextViewItem.setText(item.getName());
            // Builds the second line as start date, clock-formatted duration and distance
            // converted with the same per-1000 and ratio rule as the totals.
            String description = item.getStartDate() + " / " + Globals.getClockFormat(item.getDuration()) +  " / " +
                    String.format("%.3f", ((float) item.getDistance() / 1000) * ratio) +  " " + distanceUnit;
            holder.descriptionTextViewItem.setText(description);
            // The last row hides its separator so that nothing is drawn below the list's final
            // entry.
            holder.separatorViewItem.setVisibility(position == tripList.size() - 1 ? View.GONE : View.VISIBLE);
            if (item.hasPhotos()) {
                holder.photoIndicatorImageViewItem.setVisibility(View.VISIBLE);
            } else {
                holder.photoIndicatorImageViewItem.setVisibility(View.GONE);
            }
            // The indicator shows only for a non-null, non-empty description.
            if (item.getDescription() != null && item.getDescription().length() > 0) {
                holder.descriptionIndicatorImageViewItem.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionIndicatorImageViewItem.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Holds the activity weakly so that a pending message does not keep a destroyed screen alive;
     * if the screen is gone, the message is dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<EditTrips> mTarget;

        public MessageHandler(EditTrips target) {
            mTarget = new WeakReference<EditTrips>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final EditTrips target = mTarget.get();

            if (target == null) {
                return;
            }

            target.initializeView();
        }
    }

    /**
     * Static hook that asks the current screen to reload its trips. It does nothing until some
     * instance has run onCreate.
     */
    public static void sendMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The declaration order is relied on by the stored preference ordinal and by the sort dialog's
     * row indexes.
     */
    private enum SortCriteria {
        BY_DATE,
        BY_DISTANCE,
        BY_DURATION,
        BY_AVG_SPEED,
        BY_MAX_SPEED
    }
}
