/*
 * Exercises trip recording under Robolectric: location permission is granted on the shadow
 * application, Main's record button starts a trip, and simulated GPS locations are fed one at a
 * time through the shadow LocationManager, each followed by idle() so the recorder stores points
 * and updates views before the asserts. Results are read from the trip and location DAOs and from
 * the "TripStorePrefs" preference that holds the recording trip's id, -1 when none. Further tests
 * cover the notification service, photos while recording, start-up recovery, options that change
 * recording, and permission and GPS-off dialogs. enableGps turns the GPS provider on before each
 * test.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.valdefen.valdefen.activities.Dashboard;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.Options;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.activities.SplashScreen;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.fragments.MainTabMapFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.services.NotificationService;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.triprecorder.TripLocationManager;
import com.valdefen.valdefen.triprecorder.TripRecorder;
import com.valdefen.valdefen.triprecorder.TripRecordingStore;
import com.valdefen.valdefen.views.tabiconview.TabIcon;
import com.valdefen.valdefen.views.tabiconview.TabIconView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static android.content.pm.PackageManager.FEATURE_CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordingJobsTest extends AppTestBase {
    /**
     * Base wall-clock time; every simulated location and inserted point is timed in whole seconds
     * from here.
     */
    private static final long T0 = 1700000000000L;
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Permissions the photo tests grant before the camera button can start a capture.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private LocationManager gps;

    @Before
    public void enableGps() {
        app = (Application) context;
        gps = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Recording with GPS off shows a warning instead, so each test starts with the provider
        // on.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private Main startMainAndRecord() {
        // With location already granted, the record button starts a trip without a permission
        // dialog.
        shadowOf(app).grantPermissions(LOCATION);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.record_image_button);
        return main;
    }

    /** A GPS fix step thousandths of a degree north of the start, seconds after T0, at speed m/s. */
    private void fix(double step, int seconds, float speed, float accuracy) {
        // Each step is 0.001 degrees of latitude, about 111 m, so step 2 lies about 222 m north of
        // the start.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5 + step * 0.001);
        location.setLongitude(19.05);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(T0 + seconds * 1000L);
        // Elapsed realtime follows the same seconds as the wall-clock time, so both clocks give
        // the same interval between locations.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(gps).simulateLocation(location);
        idle();
    }

    private void insertPoint(int tripFk, int step, int seconds) {
        // Writes a point straight to the DAO on the same grid and clock as fix, bypassing the
        // recorder.
        Globals.dbHelper.mLocationItemsDao.insertLocationItem(new LocationItem(47.5 + step * 0.001, 19.05, 10, 21, 100, T0 + seconds * 1000L, tripFk));
    }

    private static void assertStarted(Class<?> target, Intent intent) {
        assertEquals(target.getName(), intent.getComponent().getClassName());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void stopAndConfirm(Main main) {
        click(main, R.id.stop_image_button);
        confirm();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int tripCount() {
        TripList trips = Globals.dbHelper.mTripsDao.getTrips(false, false);
        // No stored trips may come back as null, which counts as zero.
        return trips == null ? 0 : trips.size();
    }

    private static Trip onlyTrip() {
        assertEquals(1, tripCount());
        return Globals.dbHelper.mTripsDao.getTrips(false, false).getTrip(0);
    }

    private static int storedPoints(int tripId) {
        return Globals.dbHelper.mLocationItemsDao.getLocationItems(tripId).size();
    }

    private int storedTripId() {
        // -1 is the default when no recording trip id is stored.
        return app.getSharedPreferences("TripStorePrefs", 0).getInt("tripIDKey", -1);
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static View mapTab(Main main) {
        // The map tab is found among Main's fragments by type, not by position.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainTabMapFragment) return f.getView();
        }
        throw new AssertionError("no map tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void addCameraApp() {
        // A fake camera app is registered so an image-capture intent resolves to an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void recordTripFromGpsFixesAndStopOpensIt() {
        Main main = startMainAndRecord();
        // The stored recording id must be the new trip's, and recording starts the notification
        // service.
        int id = onlyTrip().getId();
        assertEquals(id, storedTripId());
        assertStarted(NotificationService.class, shadowOf(app).getNextStartedService());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());

        // Three locations 0.001 degrees and 11 s apart at 6 m/s, each stored as a point.
        fix(0, 0, 6, 10);
        fix(1, 11, 6, 10);
        fix(2, 22, 6, 10);
        assertEquals(3, storedPoints(id));

        stopAndConfirm(main);
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertStarted(ShowTripOnMap.class, shown);
        assertEquals(id, shown.getIntExtra("trip_id", -1));
        // Two steps of about 111 m give more than 200 m, and the duration is 22 - 0 = 22 s;
        // stopping clears the stored id.
        assertTrue(onlyTrip().getDistance() > 200);
        assertEquals(22, onlyTrip().getDuration());
        assertEquals(-1, storedTripId());
        // Three tabs while recording and two after it stops.
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void liveMapTabGrowsTheRouteAndTilesFollowTheFixes() {
        Main main = startMainAndRecord();
        // Tab position 2 is selected while recording.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        View tab = mapTab(main);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) tab.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        // The route polyline exists before any location arrives but has no points.
        assertEquals(0, map[0].getPolylines().get(0).getPoints().size());

        fix(0, 0, 5, 10);
        fix(1, 11, 5, 10);
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        assertEquals(2, route.size());
        assertEquals(route.get(1), map[0].getMarkers().get(0).getPosition());
        // 5 m/s is shown as 5 * 3.6 = 18.0.
        assertEquals("18.0", text(tab, R.id.speed_value_text_view));

        // an enlarged tile keeps showing the live value
        tab.findViewById(R.id.distance_info_layout).performClick();
        idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.record_info_upper_layer).getVisibility());
        fix(2, 22, 5, 10);
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());
        // Two steps of about 111 m, about 222 m, show as 0.22 both on the tile and on its enlarged
        // copy.
        assertEquals("0.22", text(tab, R.id.distance_value_text_view));
        assertEquals("0.22", text(tab, R.id.upper_value_text_view));
    }

    @Test
    public void dashboardFromTheMapTabShowsTheSpeed() {
        Main main = startMainAndRecord();
        mapTab(main).findViewById(R.id.dashboard_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertStarted(Dashboard.class, intent);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, intent).setup().get();
        View screen = dashboard.getWindow().getDecorView();
        // The timer reads zero before any location, and the dashboard keeps the screen on.
        assertEquals("00:00:00", text(screen, R.id.time_value_text_view));
        assertTrue(keepsScreenOn(dashboard));

        fix(0, 0, 10, 10);
        fix(1, 30, 10, 10);
        // 10 m/s is shown as 36, and the two locations 30 s apart set the timer to 00:00:30.
        assertEquals("36", text(screen, R.id.speed_value_text_view));
        assertEquals("00:00:30", text(screen, R.id.time_value_text_view));
    }

    @Test
    public void photoWhileRecordingIsAttachedToTheTrip() {
        // Camera permission, the camera feature and a camera app are all in place; the location at
        // step 3 puts the trip at latitude 47.503.
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA, true);
        addCameraApp();
        Main main = startMainAndRecord();
        fix(3, 0, 6, 10);

        click(main, R.id.photo_image_button);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture is started for a result with request code 2.
        assertEquals(2, camera.requestCode);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        int id = onlyTrip().getId();
        TripPicture picture = Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(id, false).getPictures().getFirst();
        // The picture row is linked to the trip by a link that starts with the trip id and an
        // underscore, and it takes the latitude of the last location.
        assertTrue(picture.getLink().startsWith(id + "_"));
        assertEquals(47.503f, picture.getLat(), 1e-4);
        // the camera was told to write the very file the row links to
        File photo = new File(ImageManager.createLocalLinkFromName(picture.getLink()));
        assertEquals(FileProvider.getUriForFile(app, "com.valdefen.valdefen.provider", photo), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void recordingNotificationOpensMainAndEndsWithTheRecording() {
        Main main = startMainAndRecord();
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the intent Main started, then created and given a start
        // command so it posts its foreground notification.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_timer_started), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens Main.
        assertStarted(Main.class, shadowOf(notification.contentIntent).getSavedIntent());

        stopAndConfirm(main);
        // Stopping the recording stops the service.
        assertStarted(NotificationService.class, shadowOf(app).getNextStoppedService());
        // restarted by the system with nothing recording, it stops itself
        assertTrue(shadowOf(Robolectric.buildService(NotificationService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void interruptedRecordingResumesAtTheNextStart() {
        // a stored id whose trip is gone resumes nothing
        app.getSharedPreferences("TripStorePrefs", 0).edit().putInt("tripIDKey", 12345).commit();
        // A recorder built from a stored id whose trip no longer exists reports no recording.
        assertFalse(new TripRecorder(new TripRecordingStore(), Globals.dbHelper, new TripLocationManager()).isRecording());

        Trip trip = new Trip();
        // A trip with 500 m and 100 s so far, with its last stored point at 10 s on step 1.
        trip.setDistance(500);
        trip.setDuration(100);
        int id = (int) Globals.dbHelper.mTripsDao.insertTrip(trip);
        insertPoint(id, 0, 0);
        insertPoint(id, 1, 10);
        app.getSharedPreferences("TripStorePrefs", 0).edit().putInt("tripIDKey", id).commit();
        shadowOf(app).grantPermissions(LOCATION);

        // what the app start does
        Globals.tripRecorder = new TripRecorder(new TripRecordingStore(), Globals.dbHelper, new TripLocationManager());
        // Building the recorder from the stored id resumes the recording and starts the
        // notification service.
        assertTrue(Globals.tripRecorder.isRecording());
        assertStarted(NotificationService.class, shadowOf(app).getNextStartedService());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main opened during a resumed recording selects tab position 2.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());

        // the gap since the last stored point is counted
        fix(2, 20, 6, 10);
        // The location at 20 s on step 2 adds the 10 s gap from the last stored point at 10 s, 100
        // + 10 = 110, and about 111 m, 500 + 111 = 611.
        assertEquals(3, storedPoints(id));
        assertEquals(110, onlyTrip().getDuration());
        assertEquals(611, onlyTrip().getDistance(), 2);
    }

    @Test
    public void orphanTrackPointsAreRecoveredAtStartup() throws Exception {
        // Three points of an id with no trip row, 60 s apart, form one recoverable trip.
        insertPoint(999, 0, 0);
        insertPoint(999, 1, 60);
        insertPoint(999, 2, 120);
        insertPoint(998, 0, 0); // a single point cannot make a trip

        Robolectric.buildActivity(SplashScreen.class).setup();
        // recovery runs on its own thread and posts its toast to the main thread
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; idle()) {
            // Polls for up to 5 s, idling between waits, until the recovery toast appears.
            Thread.sleep(20);
        }
        // The toast counts one recovered trip, since the single point of 998 does not make one.
        assertEquals(app.getString(R.string.recovered_trips, 1), ShadowToast.getTextOfLatestToast());
        Trip trip = onlyTrip();
        assertTrue(trip.getName().startsWith("Recovered_"));
        // The recovered trip spans 120 - 0 = 120 s, keeps all three points and leaves nothing
        // recoverable.
        assertEquals(120, trip.getDuration());
        assertEquals(3, storedPoints(trip.getId()));
        assertTrue(Globals.dbHelper.mLocationItemsDao.getRecoverableTripFKs().isEmpty());
    }

    @Test
    public void keepScreenOnFollowsTheOptionDuringARecording() {
        Main main = startMainAndRecord();
        // The option acts on the running Main at once: one click clears the keep-screen-on flag
        // and stores false, a second click sets it again.
        assertTrue(keepsScreenOn(main));
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        click(options, R.id.keep_screen_awake_layout);
        assertFalse(keepsScreenOn(main));
        assertFalse(app.getSharedPreferences(Globals.PREFS_NAME, 0).getBoolean("keep_screen_awake", true));
        click(options, R.id.keep_screen_awake_layout);
        assertTrue(keepsScreenOn(main));
    }

    @Test
    public void recordingFrequencyOptionSetsThePointDensity() {
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        click(options, R.id.recording_frequency_layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(1, app.getSharedPreferences(Globals.PREFS_NAME, 0).getInt("recording_frequency", -1));

        startMainAndRecord();
        // Points come at 0, 2, 3 and 5 s; the one at 3 s is only one period after the last kept
        // point at 2 s and is dropped, leaving three.
        fix(0, 0, 6, 10);
        fix(1, 2, 6, 10);
        fix(2, 3, 6, 10); // exactly one period later: not stored
        fix(3, 5, 6, 10);
        assertEquals(3, storedPoints(onlyTrip().getId()));
    }

    @Test
    public void locationPermissionIsAskedForAndRefusalExplained() {
        // refused before: explained, not asked again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        // With the rationale flag set, no permission request is made and the explanation dialog
        // shows instead.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.record_image_button);
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(app.getString(R.string.location_explanation), dialogMessage());
        confirm();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);
        click(main, R.id.record_image_button);
        // Without the rationale flag, both location permissions are requested with request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // answered through the activity, as Android does, which ends the pending request
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PERMISSION_DENIED, PERMISSION_DENIED}));
        // A denial shows the explanation again and creates no trip.
        assertEquals(app.getString(R.string.location_explanation), dialogMessage());
        assertEquals(0, tripCount());

        click(main, R.id.record_image_button);
        shadowOf(app).grantPermissions(LOCATION);
        // Granting through the result callback starts the recording and stores its trip id.
        main.onRequestPermissionsResult(1, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        idle();
        assertTrue(Globals.tripRecorder.isRecording());
        assertEquals(onlyTrip().getId(), storedTripId());
    }

    @Test
    public void aCancelledLocationRequestStartsNoRecording() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.id.record_image_button);
        // a second tap before the first dialog is answered: Android cancels it with empty results
        click(main, R.id.record_image_button);
        // No trip is started, and the explanation dialog is left showing.
        assertEquals(0, tripCount());
        assertEquals(app.getString(R.string.location_explanation), dialogMessage());
    }

    @Test
    public void mapTabIsSelectedWhenMainOpensDuringARecordingInHungarian() {
        LanguageManager.setLanguage(SupportedLanguage.HUNGARIAN);
        shadowOf(app).grantPermissions(LOCATION);
        Globals.tripRecorder.start();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // In Hungarian Main has six tabs, and the selected one is the map tab at pager position 5.
        assertEquals(6, tabs.getTabCount());
        TabLayout.Tab selected = tabs.getTabAt(tabs.getSelectedTabPosition());
        assertEquals(TabIcon.MAP, ((TabIconView) selected.getCustomView()).getTabIcon());
        assertEquals(5, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aCoarseFixAtCyclingSpeedKeepsTheStretch() {
        Main main = startMainAndRecord();
        fix(0, 0, 4, 10);
        // The middle location's accuracy of 90 m is worse than the others; the trip still lasts 39
        // - 0 = 39 s.
        fix(1, 13, 4, 90);
        fix(2, 26, 4, 10);
        fix(3, 39, 4, 10);
        stopAndConfirm(main);
        assertEquals(39, onlyTrip().getDuration());
    }

    @Test
    public void shortStepsOfASlowRideAddUp() {
        Main main = startMainAndRecord();
        // about 1.56 m a second at 7.2 km/h
        for (int i = 0; i <= 15; i++) fix(i * 0.014, i, 2, 10);
        stopAndConfirm(main);
        // 15 steps of 0.014 * 0.001 degrees, about 1.557 m each, add up to about 23.35 m, stored
        // as 23.
        assertEquals(23, onlyTrip().getDistance());
    }

    @Test
    public void gpsOffUncountedFixesAndTooShortTrips() {
        // GPS off: a warning leads to the settings and no trip starts
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off the record button shows the turn-on-GPS dialog.
        Main main = startMainAndRecord();
        assertEquals(app.getString(R.string.dialog_message_turn_on_gps), dialogMessage());
        confirm();
        // Its positive button opens the location source settings, and no trip exists yet.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(0, tripCount());

        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(main, R.id.record_image_button);
        int id = onlyTrip().getId();
        View tab = mapTab(main);
        fix(0, 0, 6, 50);  // 50 m is still precise
        fix(5, 20, 6, 51); // coarse: not stored, not counted
        // After a too coarse location the status reads waiting for location.
        assertEquals(app.getString(R.string.recording_status_text_view_waiting_for_location), text(tab, R.id.recording_status_text_view));
        fix(1, 40, 1, 10); // under 5 km/h: the stretch is not counted
        assertEquals(app.getString(R.string.recording_status_text_view_paused_text), text(tab, R.id.recording_status_text_view));
        // The slow location marks the status paused; only the first point is stored and the
        // distance stays 0.00.
        assertEquals(1, storedPoints(id));
        assertEquals("0.00", text(tab, R.id.distance_value_text_view));

        // one stored point is not a trip: it is deleted and nothing opens
        stopAndConfirm(main);
        // Stopping with a single point deletes the trip, opens no screen and clears the stored id.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, tripCount());
        assertEquals(-1, storedTripId());
    }

    @Test
    public void photoRules() {
        // no camera on the device: the button is disabled
        Main main = startMainAndRecord();
        // Without the camera feature the photo button is disabled and drawn at half alpha.
        assertFalse(main.findViewById(R.id.photo_image_button).isEnabled());
        assertEquals(0.5f, main.findViewById(R.id.photo_image_button).getAlpha(), 0);

        // a photo arriving after the recording ended is not attached
        shadowOf(app).grantPermissions(CAMERA);
        addCameraApp();
        // The capture is started while recording, but its result arrives after the stop and gives
        // the failed-to-save toast.
        click(main, R.id.photo_image_button);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        stopAndConfirm(main);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.dialog_message_failed_to_save_photo), ShadowToast.getTextOfLatestToast());
    }
}
