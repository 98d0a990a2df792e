/*
 * Tests the Options screen and the settings it controls: language, distance unit, map style and
 * the about dialog. They also cover Main's website and Facebook buttons and AppRater's rate
 * prompt. Choices go through pickItem, which opens a picker dialog and taps an item by index.
 * Results are read back from SharedPreferences, Globals, started intents and on-screen text.
 * Language changes are followed across Main's restart, and tripSaved acts out the end of a
 * recording to drive the rate prompt.
 */
package com.valdefen.valdefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.facebook.share.widget.LikeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.tabs.TabLayout;
import com.valdefen.valdefen.activities.EditTrips;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.Options;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.activities.playtrip.PlayTrip;
import com.valdefen.valdefen.apprater.AppRater;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OptionsJobsTest extends AppTestBase {
    /**
     * One day in milliseconds, 86,400,000, used to back-date the rater's first-launch time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetGlobals() {
        // choosingMilesShowsTripTotalsInMiles sets this static to MILES, so resetting it keeps
        // later tests in kilometres.
        Globals.distanceUnit = DistanceUnit.KILOMETERS;
    }

    @Test
    public void switchingToHungarianRestartsMainWithExtraTabsAndReopensOptions() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        // The enum ordinal is passed as the picker position, which requires the language list to
        // follow SupportedLanguage's order.
        pickItem(options, R.id.language_layout, SupportedLanguage.HUNGARIAN.ordinal());

        // The choice is stored as the language code in a preference file of its own.
        assertEquals("hu", prefs("language_preferences").getString("language_key", null));
        assertTrue(options.isFinishing());
        idle();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), restart.getComponent().getClassName());
        // Main restarts itself with langChanged set, and the lines below show the restarted Main
        // reopening Options because of it.
        assertTrue(restart.getBooleanExtra("langChanged", false));

        Main newMain = Robolectric.buildActivity(Main.class, restart).setup().get();
        // Hungarian adds three tabs to the two that English shows.
        assertEquals(5, ((TabLayout) newMain.findViewById(R.id.tab_layout)).getTabCount());
        Intent reopen = shadowOf(newMain).getNextStartedActivity();
        assertEquals(Options.class.getName(), reopen.getComponent().getClassName());
        assertEquals("hu", newMain.getResources().getConfiguration().locale.getLanguage());
        Options reopened = Robolectric.buildActivity(Options.class, reopen).setup().get();
        // The label in Hungarian confirms that the reopened Options uses the new locale.
        assertEquals("Nyelv", ((TextView) reopened.findViewById(R.id.language_name_text_view)).getText().toString());
        // the Facebook button now opens the Hungarian page
        newMain.findViewById(R.id.facebook_image_button).performClick();
        assertEquals("https://m.facebook.com/SampleRidesPage/", shadowOf(newMain).getNextStartedActivity().getDataString());
    }

    @Test
    public void languageRules() {
        LanguageManager.setLanguage(SupportedLanguage.HUNGARIAN);
        // a stored choice is not replaced by the device language
        LanguageManager.initWithLocale(Locale.ENGLISH);
        // initWithLocale keeps the stored Hungarian choice even though the device locale passed to
        // it is English.
        assertEquals(SupportedLanguage.HUNGARIAN, LanguageManager.getLanguage());

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        Options options = Robolectric.buildActivity(Options.class).setup().get();

        // picking the current language does nothing
        pickItem(options, R.id.language_layout, SupportedLanguage.HUNGARIAN.ordinal());
        idle();
        // Neither activity finishes when the current language is picked again, so no restart
        // happens.
        assertFalse(options.isFinishing());
        assertFalse(main.isFinishing());

        // switching back to English drops the News, Tours and Companies tabs
        pickItem(options, R.id.language_layout, SupportedLanguage.ENGLISH.ordinal());
        idle();
        assertTrue(options.isFinishing());
        assertTrue(main.isFinishing());
        Main newMain = Robolectric.buildActivity(Main.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, ((TabLayout) newMain.findViewById(R.id.tab_layout)).getTabCount());
        // Main restarts in English, with two tabs and an en locale.
        assertEquals("en", newMain.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void choosingMilesShowsTripTotalsInMiles() {
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        pickItem(options, R.id.distance_unit_layout, DistanceUnit.MILES.ordinal());

        // The unit is stored as int 1 under distance_unit and is also set in Globals for immediate
        // use.
        assertEquals(1, prefs(Globals.PREFS_NAME).getInt("distance_unit", -1));
        assertEquals(DistanceUnit.MILES, Globals.distanceUnit);
        assertEquals("Miles", ((TextView) options.findViewById(R.id.distance_unit_value_text_view)).getText().toString());

        insertTrip(12345);
        EditTrips editTrips = Robolectric.buildActivity(EditTrips.class).setup().get();
        idle();
        String total = ((TextView) editTrips.findViewById(R.id.distance_text_view)).getText().toString();
        // A 12345 m trip gives a total starting 7.666 with a mi suffix, roughly 12.345 km
        // expressed in miles.
        assertTrue(total, total.startsWith("7.666") && total.endsWith(" mi"));
    }

    @Test
    public void aboutShowsVersionAndLikeButtonIsPresent() {
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        assertTrue(options.findViewById(R.id.likeView) instanceof LikeView);

        options.findViewById(R.id.about_layout).performClick();
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // The about message is the app name, then " v", the version name, and the version code in
        // parentheses.
        assertEquals(options.getString(R.string.app_name) + " v" + Globals.appVersionName + "(" + Globals.appVersionCode + ")", message);
        // The about dialog cannot be dismissed by back or by tapping outside it.
        assertFalse(shadowOf(about).isCancelable());
    }

    @Test
    public void chosenMapStyleReachesTheMap() {
        Intent intent = new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, insertTrip(5000));
        ShowTripOnMap activity = Robolectric.buildActivity(ShowTripOnMap.class, intent).setup().get();
        idle();
        // A one-element array lets the map callback lambda store the map, since a captured local
        // variable must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        // With no stored choice, the map starts as MAP_TYPE_NORMAL.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map[0].getMapType());

        pickItem(activity, R.id.layersButton, 1);
        idle();
        // Picker index 1 is stored under GoogleLayersKey and turns the map to satellite.
        assertEquals(1, prefs("GoogleLayersPrefs").getInt("GoogleLayersKey", -1));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());

        // offline the map gets no base tiles
        goOffline();
        pickItem(activity, R.id.layersButton, 2);
        idle();
        assertEquals(2, prefs("GoogleLayersPrefs").getInt("GoogleLayersKey", -1));
        // Offline, the chosen index 2 is still stored, but the map type becomes MAP_TYPE_NONE.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map[0].getMapType());
    }

    @Test
    public void mapStyleChosenAfterAReplayReachesTheTripMap() {
        int id = insertTrip(5000);
        for (int i = 0; i < 2; i++) {
            // Two points, one second and 0.001 degrees of latitude apart, give the replay
            // something to play.
            Globals.dbHelper.mLocationItemsDao.insertLocationItem(new LocationItem(47.5 + i / 1000.0, 19.0, 5f, 20, 100, 1_700_000_000_000L + i * 1000L, id));
        }
        ShowTripOnMap activity = Robolectric.buildActivity(ShowTripOnMap.class,
                new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, id)).setup().get();
        idle();
        activity.findViewById(R.id.play_trip_button).performClick();
        // The replay activity is built from the intent that the play button started.
        ActivityController<PlayTrip> play = Robolectric.buildActivity(PlayTrip.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        play.get().onBackPressed();
        // PlayTrip is driven all the way to destroy, so the check below runs after the replay
        // screen is gone.
        play.pause().stop().destroy();

        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The picker on the original trip map still changes that map after the replay has closed.
        pickItem(activity, R.id.layersButton, 1);
        idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map[0].getMapType());
    }

    @Test
    public void websiteAndFacebookButtonsOpenTheirPages() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Clears any activities Main started during setup, so the next read sees only the button's
        // intent.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.web_image_button).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.sample-rides.example/", web.getDataString());
        main.findViewById(R.id.facebook_image_button).performClick();
        assertEquals("https://m.facebook.com/profile.php?id=100000000000000", shadowOf(main).getNextStartedActivity().getDataString());

        // offline nothing opens and the user is told why
        goOffline();
        main.findViewById(R.id.web_image_button).performClick();
        main.findViewById(R.id.facebook_image_button).performClick();
        idle();
        // Neither button starts an activity offline, and the latest toast is the check-internet
        // message.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.toast_message_check_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePromptAfterThreeTripsAndThreeDaysOpensStore() {
        // Two saved trips and a first launch four days ago, so one more saved trip reaches the
        // prompt's thresholds.
        prefs(AppRater.APPRATER).edit().putLong("trip_saved_count", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * DAY).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        tripSaved(main);
        assertEquals(3, prefs(AppRater.APPRATER).getLong("trip_saved_count", 0));
        AlertDialog dialog = rateDialog(main);
        assertNotNull(dialog);
        shadowOf(main).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // Choosing to rate opens the store page for this package and also turns the prompt off.
        assertTrue(prefs(AppRater.APPRATER).getBoolean("dontshowagain", false));
    }

    @Test
    public void ratePromptWaitsForItsThresholdsAndStopsAfterNever() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SharedPreferences rater = prefs(AppRater.APPRATER);
        long before = System.currentTimeMillis();

        // the first counted trip starts the day count
        tripSaved(main);
        // Trip 1 sets the count to 1 and stamps the first-launch time. Trip 2 at 4 days has count
        // 2, too few trips. Trip 3 at 2 days has count 3 but too few days. Trip 4 at 4 days shows
        // the prompt.
        assertEquals(1, rater.getLong("trip_saved_count", 0));
        assertTrue(rater.getLong("date_firstlaunch", 0) >= before);
        assertNull(rateDialog(main));

        // enough days, too few trips
        rater.edit().putLong("date_firstlaunch", before - 4 * DAY).commit();
        tripSaved(main);
        assertNull(rateDialog(main));

        // enough trips, too few days
        rater.edit().putLong("date_firstlaunch", before - 2 * DAY).commit();
        tripSaved(main);
        assertEquals(3, rater.getLong("trip_saved_count", 0));
        assertNull(rateDialog(main));

        // "later" asks again on the next trip
        rater.edit().putLong("date_firstlaunch", before - 4 * DAY).commit();
        tripSaved(main);
        rateDialog(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(rater.getBoolean("dontshowagain", false));
        // After "later" the dialog fragment is gone. The next saved trip, count 5, shows the
        // prompt again.
        assertNull(rateDialog(main));
        tripSaved(main);

        // "never" stops the counting and the prompt
        rateDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(rater.getBoolean("dontshowagain", false));
        tripSaved(main);
        // After "never", the sixth saved trip leaves the count at 5 and no prompt appears.
        assertEquals(5, rater.getLong("trip_saved_count", 0));
        assertNull(rateDialog(main));
    }

    /** Closing the trip screen a finished recording opened, with OK. */
    private static void tripSaved(Main main) {
        // The recording-end call starts the trip screen. Its intent is fed back with RESULT_OK,
        // and the rater's state is read after that result is handled.
        main.onTripRecordingEnded(1, true);
        Intent showTrip = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(showTrip, Activity.RESULT_OK, null);
        idle();
    }

    private static AlertDialog rateDialog(Main main) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("apprater");
        // Returns null when no fragment tagged apprater is attached, which is how the tests assert
        // that the prompt is absent.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void pickItem(Activity activity, int layoutId, int item) {
        activity.findViewById(layoutId).performClick();
        idle();
        // The layout click opens a picker dialog, and the item is tapped by position, with its id
        // equal to the position.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int insertTrip(int distance) {
        Trip trip = new Trip();
        trip.setDistance(distance);
        trip.setDuration(1000);
        // Only distance and duration are set. The row id from insertTrip is narrowed to int for
        // the intent extra.
        return (int) Globals.dbHelper.mTripsDao.insertTrip(trip);
    }

    private void goOffline() {
        // A null active network is what the app's offline branches see in these tests.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
