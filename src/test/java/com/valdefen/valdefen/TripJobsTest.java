/*
 * Robolectric tests that seed trips and location points straight into the Globals.dbHelper
 * database, drive the Main, EditTrips, ShowTripOnMap and SelectTripCategory screens by tapping
 * views and dialog buttons, and then read results back from the database, shared preferences,
 * views and the map. Helpers build activities from the intents that earlier screens started, so a
 * test must follow the app's order: open the list from Main (which stores listRequest), finish it,
 * then feed its result back to Main. AsyncTasks are forced to run inline, so database work
 * triggered by a tap is done before the next assertion.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.valdefen.valdefen.activities.EditTrips;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.SelectTripCategory;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.TripStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripCategoryList;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.statics.ImageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.valdefen.valdefen.enums.TripStatus.ADDED;
import static com.valdefen.valdefen.enums.TripStatus.EDITED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip list, continuing, viewing, categorizing and deleting a trip. */
public class TripJobsTest extends AppTestBase {
    /**
     * Aliases for AlertDialog buttons passed to confirm(); DELETE is the neutral button, which the
     * photo question on trip deletion uses for removing the files as well.
     */
    private static final int YES = AlertDialog.BUTTON_POSITIVE, NO = AlertDialog.BUTTON_NEGATIVE, DELETE = AlertDialog.BUTTON_NEUTRAL;
    /**
     * Start date in the form Globals.dateFormatter parses; viewTripShowsStatsAndSpeedColouredRoute
     * derives its point times from it.
     */
    private static final String DAY = "2024.06.01. 10:00:00";
    /**
     * Base epoch time in milliseconds for seeded points and simulated locations; tests add offsets
     * to it.
     */
    private static final long T0 = 1700000000000L;
    /**
     * Set by openList so a test can later hand EditTrips' result back to Main through
     * receiveResult on this same request.
     */
    private ShadowActivity.IntentForResult listRequest;

    @Before
    public void runTasksInline() {
        // AsyncTask work then runs on the calling thread as soon as it is executed, instead of
        // waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void tripListShowsTotalsSortsAndOpensATrip() {
        // The totals below sum both trips: 10000 + 2345 = 12345 m shows as 12.345 km, 2000 + 500 =
        // 2500 s shows as 00:41:40, and the larger maximum speed, 30, wins.
        int older = trip("Older", "2024.05.01. 10:00:00", 10000, 2000, 30, ADDED);
        int newer = trip("Newer", DAY, 2345, 500, 25, ADDED);
        EditTrips trips = openList(Robolectric.buildActivity(Main.class).setup().get());

        assertEquals("12.345 km", text(trips, R.id.distance_text_view));
        assertEquals("00:41:40", text(trips, R.id.duration_text_view));
        assertEquals("17.0 km/h", text(trips, R.id.average_speed_text_view));
        assertEquals("30 km/h", text(trips, R.id.max_speed_text_view));
        assertEquals("2 trips", text(trips, R.id.subtitle_text_view));
        ListView list = trips.findViewById(R.id.list_view);
        // With the default order the later start date comes first.
        assertEquals(newer, rowTrip(list, 0).getId());

        // the order switch flips the list and is remembered
        action(trips, ActionbarAction.SORT_UP);
        // SORT_UP stores true under the sort-order key; the default false passed to getBoolean
        // shows the value was really written.
        assertTrue(prefs().getBoolean(EditTrips.PREF_KEY_TRIP_SORT_ORDER, false));
        assertEquals(older, rowTrip(list, 0).getId());
        action(trips, ActionbarAction.SORT_DOWN);
        assertFalse(prefs().getBoolean(EditTrips.PREF_KEY_TRIP_SORT_ORDER, true));

        // criterion: distance, longest first while descending
        action(trips, ActionbarAction.DATE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, prefs().getInt(EditTrips.PREF_KEY_TRIP_SORT_CRITERIA, 0));
        assertEquals(older, rowTrip(list, 0).getId());

        list.performItemClick(null, 0, 0);
        // Tapping a row starts ShowTripOnMap with that row's trip id as an extra.
        Intent open = shadowOf(trips).getNextStartedActivity();
        assertEquals(ShowTripOnMap.class.getName(), open.getComponent().getClassName());
        assertEquals(older, open.getIntExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, -1));
    }

    @Test
    public void emptyTripListShowsAFixedDialogWhoseOkCloses() {
        // No trips are seeded, so the list opens straight into a dialog that cannot be cancelled
        // and leaves the list without an adapter.
        EditTrips trips = Robolectric.buildActivity(EditTrips.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(((ListView) trips.findViewById(R.id.list_view)).getAdapter());
        confirm(YES);
        assertTrue(trips.isFinishing());
    }

    @Test
    public void continueNewestTripRecordsIntoItWithoutCountingTheGap() {
        // Only the newest trip offers continuing; the older one at row 1 has its continue icon
        // hidden.
        trip("Older", "2024.05.01. 10:00:00", 500, 100, 20, ADDED);
        int id = trip("Newest", DAY, 1000, 200, 20, ADDED);
        // The two seeded points are 200 s and about 1000 m apart (0.009° of latitude), matching
        // the stored duration and distance.
        point(id, 47.5, 20, 100, T0);
        point(id, 47.509, 20, 100, T0 + 200000);
        Main main = mainWithGps(true);
        EditTrips trips = openList(main);
        ListView list = trips.findViewById(R.id.list_view);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.continue_trip_image_view).getVisibility());

        // Row 0 is the newest trip under the default order; YES ends the list with RESULT_OK and
        // the trip id, which Main then uses to resume recording.
        continueRow(list, YES);
        assertTrue(trips.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trips).getResultCode());
        shadowOf(main).receiveResult(listRequest.intent, Activity.RESULT_OK, shadowOf(trips).getResultIntent());
        idle();
        assertTrue(Globals.tripRecorder.isRecording());
        assertEquals(id, Globals.tripRecorder.getCurrentTrip().getId());

        // an hour later and 11 km away: only the 11 s and ~111 m between the new fixes count
        fix(47.6, T0 + 3600000);
        fix(47.601, T0 + 3611000);
        // 200 + 11 = 211 s and 1000 + 111 = 1111 m: the hour and roughly 10 km between the last
        // stored point and the first new location are not added, yet the new locations are
        // appended, giving 4 points.
        Trip trip = stored(id);
        assertEquals(4, Globals.dbHelper.mLocationItemsDao.getLocationItems(id).size());
        assertEquals(211, trip.getDuration());
        assertEquals(1111, trip.getDistance());
    }

    @Test
    public void continueNeedsConsentGpsAndAKnownTripAndDropsItBelowTwoPoints() {
        // A single point is not enough for a trip, so stopping the resumed recording removes the
        // trip.
        int id = trip("Short", DAY, 0, 0, 0, ADDED);
        point(id, 47.5, 20, 100, T0);
        Main main = mainWithGps(false);
        EditTrips trips = openList(main);
        ListView list = trips.findViewById(R.id.list_view);
        // NO leaves the list open; YES then finishes it with the result reused below.
        continueRow(list, NO);
        assertFalse(trips.isFinishing());
        continueRow(list, YES);
        Intent result = shadowOf(trips).getResultIntent();

        // With GPS off, Main answers the result by asking the user to turn it on and does not
        // start recording.
        shadowOf(main).receiveResult(listRequest.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals(context.getString(R.string.dialog_message_turn_on_gps), dialogMessage());
        assertFalse(Globals.tripRecorder.isRecording());

        gps(true);
        // An id with no trip row is ignored even though GPS is now on.
        shadowOf(main).receiveResult(listRequest.intent, Activity.RESULT_OK, new Intent().putExtra(EditTrips.EXTRA_TRIP_ID, 999));
        idle();
        assertFalse(Globals.tripRecorder.isRecording());

        shadowOf(main).receiveResult(listRequest.intent, Activity.RESULT_OK, result);
        idle();
        assertTrue(Globals.tripRecorder.isRecording());
        main.findViewById(R.id.stop_image_button).performClick();
        confirm(YES);
        // The trip held one point when recording stopped, so it is gone rather than kept.
        assertNull(stored(id));
    }

    @Test
    public void viewTripShowsStatsAndSpeedColouredRoute() throws Exception {
        int id = trip("Lake loop", DAY, 12345, 1800, 40, ADDED);
        // Point times are offsets from the trip's parsed start, so the last point lies 2400000 ms
        // (40 min) after it.
        long start = Globals.dateFormatter.parse(DAY).getTime();
        double[] lat = {47.50, 47.51, 47.52, 47.53};
        point(id, lat[0], 10, 100, start);
        point(id, lat[1], 10, 250, start + 600000);
        point(id, lat[2], 35, 180, start + 1200000);
        point(id, lat[3], 20, 120, start + 2400000);
        ShowTripOnMap show = showTrip(id, false);

        assertEquals("Lake loop", text(show, R.id.name_edit_text));
        assertEquals(DAY, text(show, R.id.start_date_text_view));
        // The value fields carry a leading space. 12345 m shows as 12.345 km and the highest
        // altitude, 250 m, is shown.
        assertEquals(" 12.345 km", text(show, R.id.distance_text_view));
        assertEquals(" 250 m", text(show, R.id.altitude_text_view));
        // Page 0 is the stored duration (1800 s); page 1 is the span from the first to the last
        // point, 40 min.
        assertEquals(" 00:30:00", pageText(show, R.id.duration_view_pager, 0));
        assertEquals(" 00:40:00", pageText(show, R.id.duration_view_pager, 1));
        // Page 0 is the average speed, 12.345 km over 0.5 h, shown as 24 with the decimals
        // dropped; page 1 is the stored maximum.
        assertEquals(" 24 km/h", pageText(show, R.id.speed_view_pager, 0));
        assertEquals(" 40 km/h", pageText(show, R.id.speed_view_pager, 1));

        // slow, slow, fast, medium: three joined lines in the band colours
        GoogleMap map = map(show);
        List<Polyline> lines = map.getPolylines();
        assertEquals(3, lines.size());
        // Each segment takes the band of the speed at its end point: 10 to 10 is slow, 10 to 35 is
        // fast, 35 to 20 is medium.
        int[] colours = {R.color.color_speed_slow, R.color.color_speed_fast, R.color.color_speed_medium};
        for (int i = 0; i < 3; i++) {
            assertEquals(context.getColor(colours[i]), lines.get(i).getColor());
            // point() always stores longitude 19, so each segment runs between consecutive
            // latitudes at that longitude.
            assertEquals(Arrays.asList(new LatLng(lat[i], 19), new LatLng(lat[i + 1], 19)), lines.get(i).getPoints());
        }
        // The maximum-speed marker sits on the point with speed 35; the camera target is the
        // midpoint of 47.50 and 47.53.
        assertEquals("[Start (47.5), Finish (47.53), Maximum speed (47.52)]", markers(map));
        assertEquals(47.515, map.getCameraPosition().target.latitude, 0.001);
    }

    @Test
    public void viewCancelsForAMissingTripAndDrawsOnlyWhatPointsThereAre() {
        // finish() in onCreate skips onStart/onResume on a device, so only create it
        ShowTripOnMap missing = Robolectric.buildActivity(ShowTripOnMap.class, new Intent().putExtra("trip_id", 9)).create().get();
        // Trip id 9 has no row, so the screen finishes at once with RESULT_CANCELED.
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());

        // one standing point: start and finish on it, no max-speed pin
        int single = trip("Single", DAY, 0, 0, 0, ADDED);
        point(single, 47.5, 0, 90, T0);
        GoogleMap map = map(showTrip(single, false));
        // The single point has speed 0, so only start and finish markers appear, both on it, with
        // one polyline.
        assertEquals("[Start (47.5), Finish (47.5)]", markers(map));
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void categoryPickedAfterRecordingIsStoredOnTheTrip() throws Exception {
        // Category JSON is keyed by id with names per language; id 7 becomes the row after the
        // section header.
        categories("{\"7\":{\"en\":\"Commute\"}}");
        int id = trip("Ride", DAY, 1000, 100, 20, ADDED);
        ShowTripOnMap show = showTrip(id, true);
        ShadowActivity.IntentForResult picker = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(SelectTripCategory.class.getName(), picker.intent.getComponent().getClassName());

        SelectTripCategory select = pick(picker, 1);
        assertEquals("Commute", ((ListView) select.findViewById(R.id.list_view)).getAdapter().getItem(1));
        shadowOf(show).receiveResult(picker.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        show.onBackPressed();
        // The category is written when the screen is left with back, and the trip is marked as
        // needing synchronisation.
        assertEquals(Integer.valueOf(7), stored(id).getCategoryId());
        assertFalse(stored(id).isSynchronized());
    }

    @Test
    public void categoryPickerKeepsOnePickPerSectionAndAnEmptyOkChangesNothing() throws Exception {
        categories("{\"7\":{\"en\":\"Commute\"},\"9\":{\"en\":\"Tour\"}}");
        int id = trip("Synced", DAY, 1000, 100, 20, EDITED);
        ShowTripOnMap show = showTrip(id, true);
        ShadowActivity.IntentForResult picker = shadowOf(show).getNextStartedActivityForResult();

        // Tapping rows 1 then 2 in the same section leaves only the last pick, id 9 (Tour), in the
        // result.
        assertEquals(9, shadowOf(pick(picker, 1, 2)).getResultIntent().getIntExtra(SelectTripCategory.INTENT_EXTRA_CATEGORY_ID, 0));

        // the section header ignores taps, so OK returns no pick and the trip is not rewritten
        SelectTripCategory none = pick(picker, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
        assertFalse(shadowOf(none).getResultIntent().hasExtra(SelectTripCategory.INTENT_EXTRA_CATEGORY_ID));
        shadowOf(show).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(none).getResultIntent());
        show.onBackPressed();
        assertNull(stored(id).getCategoryId());
        // Without a category extra the EDITED trip keeps no category and stays synchronised.
        assertTrue(stored(id).isSynchronized());
    }

    @Test
    public void deleteNeverSyncedTripRemovesItAndItsPoints() {
        // An ADDED trip was never synchronised, so deletion drops the row and its location points
        // outright.
        int id = trip("Ride", DAY, 1000, 100, 20, ADDED);
        point(id, 47.5, 10, 100, T0);
        ShowTripOnMap show = showTrip(id, false);
        action(show, ActionbarAction.DELETE);
        confirm(YES);
        assertNull(stored(id));
        // The points query returns null, not an empty list, once no points are left.
        assertNull(Globals.dbHelper.mLocationItemsDao.getLocationItems(id));
        assertTrue(show.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
    }

    @Test
    public void deleteAsksFirstTombstonesSyncedTripsAndCanTakeThePhotos() throws Exception {
        // EDITED marks the trip as synchronised, so deletion keeps it as a DELETED row waiting to
        // be synchronised.
        int synced = trip("Synced", DAY, 1000, 100, 20, EDITED);
        ShowTripOnMap show = showTrip(synced, false);
        action(show, ActionbarAction.DELETE);
        confirm(NO);
        assertFalse(show.isFinishing());
        action(show, ActionbarAction.DELETE);
        confirm(YES);
        Trip tombstone = stored(synced);
        assertEquals(TripStatus.DELETED, tombstone.getStatus());
        assertFalse(tombstone.isSynchronized());
        // The tombstone is left out of the trip list query, which then has nothing to return.
        assertNull(Globals.dbHelper.mTripsDao.getTrips(false, true));

        // with storage allowed, a trip with photos asks again; "Delete" takes the files too
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int id = trip("Photos", DAY, 1000, 100, 20, ADDED);
        // The file path is built from the picture's link name through ImageManager, the same link
        // stored on the TripPicture below.
        File photo = new File(ImageManager.createLocalLinkFromName("p1"));
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        TripPicture picture = new TripPicture();
        picture.setLink("p1");
        picture.setTripId(id);
        Globals.dbHelper.mTripPicturesDao.insertPictureToTrip(picture);
        show = showTrip(id, false);
        action(show, ActionbarAction.DELETE);
        // YES answers the delete question and opens the photo question; the file survives until
        // its neutral button is pressed.
        confirm(YES);
        assertTrue(photo.exists());
        confirm(DELETE);
        assertFalse(photo.exists());
        assertNull(stored(id));
    }

    @Test
    public void recoveredTripCountsSubMetreStepsOfASlowRide() {
        // points left without a trip row, 0.00001 degree of longitude (about 0.75 m) apart, one a second
        for (int i = 0; i <= 60; i++)
            Globals.dbHelper.mLocationItemsDao.insertLocationItem(new LocationItem(47.5, 19 + i * 0.00001, 5, 2, 100, T0 + i * 1000, 999));
        assertEquals(1, Globals.dbHelper.recoverTrips());
        Trip trip = Globals.dbHelper.mTripsDao.getTrips(false, true).getTrip(0);
        // 61 points one second apart give 60 s; 60 steps of about 0.75 m give about 45 m, so
        // sub-metre steps are not dropped.
        assertEquals(60, trip.getDuration());
        assertEquals(45, trip.getDistance(), 1);
    }

    /**
     * Returns the generated row id; the synchronised flag follows the status, so only ADDED trips
     * count as never synchronised.
     */
    private int trip(String name, String startDate, int distance, int duration, int maxSpeed, TripStatus status) {
        Trip trip = new Trip();
        trip.setName(name);
        trip.setStartDate(startDate);
        trip.setDistance(distance);
        trip.setDuration(duration);
        trip.setMaxSpeed(maxSpeed);
        trip.setStatus(status);
        trip.setSynchronized(status != ADDED);
        return (int) Globals.dbHelper.mTripsDao.insertTrip(trip);
    }

    /**
     * Returns null when no row has the id, which the deletion tests rely on.
     */
    private static Trip stored(int id) {
        return Globals.dbHelper.mTripsDao.getTrip(id);
    }

    private void point(int tripId, double lat, int speed, int altitude, long time) {
        Globals.dbHelper.mLocationItemsDao.insertLocationItem(new LocationItem(lat, 19, 5, speed, altitude, time, tripId));
    }

    private void gps(boolean enabled) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * Location permissions are granted and the GPS state set before Main is built, so Main starts
     * with them in place.
     */
    private Main mainWithGps(boolean enabled) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps(enabled);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Taps Main's List button and builds the trip list it starts. */
    private EditTrips openList(Main main) {
        main.findViewById(R.id.list_image_button).performClick();
        // Main starts the list for a result; keeping the request lets tests answer it later.
        listRequest = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(EditTrips.class, listRequest.intent).setup().get();
    }

    private static void continueRow(ListView list, int button) {
        // Always row 0, the newest trip under the default order.
        list.getChildAt(0).findViewById(R.id.continue_trip_image_view).performClick();
        confirm(button);
    }

    /** A GPS fix at 6 m/s (21.6 km/h). */
    private void fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(19);
        location.setSpeed(6);
        location.setTime(time);
        // Elapsed realtime is set from the same time so the recorder sees locations spaced the
        // same way by either clock.
        location.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private ShowTripOnMap showTrip(int id, boolean recordingEnded) {
        // Extra keys are written as literals; recordingEnded true makes the screen open the
        // category picker.
        Intent intent = new Intent().putExtra("trip_id", id).putExtra("trip_recording_ended", recordingEnded);
        ShowTripOnMap show = Robolectric.buildActivity(ShowTripOnMap.class, intent).setup().get();
        idle();
        return show;
    }

    /** Opens the category picker, taps the given rows and OK. */
    private static SelectTripCategory pick(ShadowActivity.IntentForResult picker, int... rows) {
        // The picker is built from the intent ShowTripOnMap started, so it gets the same extras
        // the app passed.
        SelectTripCategory select = Robolectric.buildActivity(SelectTripCategory.class, picker.intent).setup().get();
        for (int row : rows)
            ((ListView) select.findViewById(R.id.list_view)).performItemClick(null, row, row);
        select.findViewById(R.id.ok_button).performClick();
        assertTrue(select.isFinishing());
        return select;
    }

    /** The map the trip screen draws on (the stand-in keeps its polylines and markers). */
    private static GoogleMap map(Activity activity) {
        // A one-element array lets the lambda hand the map out of the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The map callback is only read after idle(); until then map[0] may still be null.
        idle();
        return map[0];
    }

    private static String markers(GoogleMap map) {
        StringBuilder out = new StringBuilder();
        for (Marker marker : map.getMarkers())
            out.append(out.length() == 0 ? "" : ", ").append(marker.getTitle()).append(" (").append(marker.getPosition().latitude).append(")");
        return "[" + out + "]";
    }

    private static String pageText(Activity activity, int pagerId, int page) {
        // ViewPager2's first child is its RecyclerView; a holder is created and bound by hand for
        // the page, so it does not depend on which pages are laid out.
        RecyclerView pages = (RecyclerView) ((ViewPager2) activity.findViewById(pagerId)).getChildAt(0);
        RecyclerView.ViewHolder holder = pages.getAdapter().createViewHolder(pages, 0);
        pages.getAdapter().bindViewHolder(holder, page);
        return ((TextView) holder.itemView.findViewById(R.id.text_view)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Trip categories as sync stores them. */
    private static void categories(String json) throws Exception {
        // Goes through the same TripCategoryList parsing the app uses for downloaded categories.
        Globals.dbHelper.mTripCategoriesDao.updateTripCategoryList(new TripCategoryList(new JSONObject(json)));
    }

    private SharedPreferences prefs() {
        // The same preferences file EditTrips writes its sort settings to.
        return context.getSharedPreferences(Globals.PREFS_NAME, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Trip rowTrip(ListView list, int position) {
        return (Trip) list.getAdapter().getItem(position);
    }

    private static void action(Activity activity, ActionbarAction action) {
        // Action bar buttons are found by their ActionbarAction tag rather than by id.
        activity.findViewById(R.id.actionBar).findViewWithTag(action).performClick();
        idle();
    }
}
