/*
 * Robolectric tests that drive the app's account screens and sync, asserting on Globals, shared
 * preferences, the DAOs and views. Each test first has setUp run AsyncTask work inline, set a
 * fresh sync time and clear Login's static manager. Users and collections are created on the
 * server with register and seed, or through direct http calls. After any click that starts work,
 * the test calls idle() before asserting. Network state comes from the shadow ConnectivityManager
 * through setNetwork and network, which is what NetworkHelper.isCommunicationEnabled reads.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valdefen.valdefen.activities.Login;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.Options;
import com.valdefen.valdefen.activities.PhotoGallery;
import com.valdefen.valdefen.activities.ProfileDetailDialog;
import com.valdefen.valdefen.activities.Registration;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.broadcastreceivers.NetworkStateReceiver;
import com.valdefen.valdefen.communication.RBLoginManager;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.facebook.FacebookProfile;
import com.valdefen.valdefen.fragments.MainTabProfileFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.tasks.DataSyncTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in (e-mail, Facebook, after registering), syncing, the own profile, logging out, the
 * garage and Wi-Fi-only mode, against the replacement server.
 */
public class AccountJobsTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Each AsyncTask's background work now runs immediately on the calling thread instead of
        // an executor pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a fresh sync time, so that Main.onResume does not sync unless a test asks for it
        Globals.lastRssSyncTime = Globals.dateFormatter.format(new Date());
        // Login keeps its manager (and the context of an earlier test's application) in a static
        Field manager = Login.class.getDeclaredField("rbLoginManager");
        // The field is not public, so it has to be made accessible before it can be written.
        manager.setAccessible(true);
        // The null receiver works because the field is static; this clears it before every test.
        manager.set(null, null);
    }

    @Test
    public void emailLoginFromProfileTab() throws Exception {
        // The server assigns the id, and the seeded bike uses it as user_id so the bike belongs to
        // this user.
        int id = register("ann@x.hu", "pw1");
        seed("bikes", "{\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"}");
        Main main = startMain();
        main.findViewById(R.id.login_button).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Login login = Robolectric.buildActivity(Login.class, request).setup().get();
        View button = login.findViewById(R.id.login_button);
        // The login button is enabled only when both fields hold text: it is off when empty, off
        // with the e-mail alone, and on with both.
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("ann@x.hu");
        assertFalse(button.isEnabled());
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("pw1");
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
        assertEquals(login.getString(R.string.dialog_message_login_success), ShadowToast.getTextOfLatestToast());
        // Main is given this result code 1 again below through receiveResult.
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        assertEquals(id, Globals.websiteUserId);
        assertEquals("ann@x.hu", prefs().getString(Globals.PREF_KEY_LOGIN_IDENTIFIER, null));
        // the sync that follows the login brought the garage
        assertEquals(1, Globals.dbHelper.mBikesDao.getBikeCount());

        // Replays the Login result to Main so the Profile tab switches from the login layout to
        // the profile layout.
        shadowOf(main).receiveResult(request, 1, null);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login_layout).getVisibility());
        // "Ann" is the name sent by register, not anything taken from the e-mail.
        assertEquals("Ann", text(main, R.id.user_name_text_view));
    }

    @Test
    public void facebookLoginWithProfileFromSdk() throws Exception {
        Main main = startMain();
        // The Facebook login is driven directly with a FacebookProfile instead of through the SDK
        // screens. The profile fragment is the listener, so the tab updates.
        RBLoginManager manager = new RBLoginManager(context);
        manager.setListener(profileFragment(main));
        // "123" is the Facebook id, which ends up stored both as the Facebook id and as the login
        // identifier.
        manager.startLogin(new FacebookProfile("123", "Ann", "ann@x.hu", "female"));
        // the login itself has run; the sync it requests runs on the next idle
        int id = Globals.websiteUserId;
        assertTrue(id > 0);
        String token = Globals.websiteToken;
        // The bike is seeded after the login but before idle(). A bike count of 1 therefore shows
        // that the follow-up sync fetched it.
        seed("bikes", "{\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"}");
        idle();
        assertEquals(main.getString(R.string.dialog_message_login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("123", prefs().getString(Globals.PREF_KEY_WEBSITE_FACEBOOK_ID, null));
        assertEquals("123", prefs().getString(Globals.PREF_KEY_LOGIN_IDENTIFIER, null));
        assertEquals("Ann", text(main, R.id.user_name_text_view));
        // the follow-up sync fetched the garage without logging in again
        assertEquals(1, Globals.dbHelper.mBikesDao.getBikeCount());
        assertEquals(token, Globals.websiteToken);
    }

    @Test
    public void registerThenLogInAutomatically() throws Exception {
        Main main = startMain();
        main.findViewById(R.id.registrate_button).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Registration registration = Robolectric.buildActivity(Registration.class, request).setup().get();
        WebView webView = registration.findViewById(R.id.webview);
        // The registration page is loaded from the test server's base URL with lang=en.
        assertEquals(server.getBaseUrl() + "/appreg/?lang=en", shadowOf(webView).getLastLoadedUrl());

        // what the page does: post the form, then call the bridge
        int id = register("new@x.hu", "pw2");
        // Fetches the object exposed to the page's JavaScript under the name "Android".
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method success = bridge.getClass().getMethod("registrationSuccess", String.class, String.class);
        success.setAccessible(true);
        // Calls registrationSuccess by reflection, as the page script would. setAccessible allows
        // the call even if the bridge class is not public.
        success.invoke(bridge, "new@x.hu", "pw2");
        assertEquals(1, shadowOf(registration).getResultCode());
        assertTrue(registration.isFinishing());

        // Passes on Registration's result intent, which carries the credentials, so Main starts
        // Login with them.
        shadowOf(main).receiveResult(request, 1, shadowOf(registration).getResultIntent());
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        // Login is only set up, with no clicks. The extras alone make it log in once idle() lets
        // the work finish.
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class, loginIntent).setup();
        idle();
        assertEquals(id, Globals.websiteUserId);
        assertEquals(1, shadowOf(controller.get()).getResultCode());
        // the extras are used once
        assertNull(controller.get().getIntent().getStringExtra(Login.INTENT_EXTRA_USERNAME));
    }

    @Test
    public void syncAutomaticallyThenManually() throws Exception {
        int id = register("ann@x.hu", "pw1");
        // Logs in through messageManager directly, so Main starts with a user already logged in.
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw1"));
        seed("news", "{\"title\":\"First\"}");
        seed("bikes", "{\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"}");
        // 5 * 3600 * 1000 = 18,000,000 ms, so the last sync was five hours ago. The assertions
        // below show that Main's start then syncs news and the garage.
        Globals.lastRssSyncTime = Globals.dateFormatter.format(new Date(System.currentTimeMillis() - 5 * 3600 * 1000L));
        Main main = startMain();
        assertEquals(1, Globals.dbHelper.mNewsMessagesDao.getNewsMessages().size());
        assertEquals(1, Globals.dbHelper.mBikesDao.getBikeCount());
        // The running flag is cleared once the sync has ended.
        assertFalse(DataSyncTask.isRunning());

        seed("news", "{\"title\":\"Second\"}");
        String token = Globals.websiteToken;
        // The second seeded news item arrives only through this manual sync, which brings the
        // count to 2.
        clickSync(main);
        assertEquals(2, Globals.dbHelper.mNewsMessagesDao.getNewsMessages().size());
        // a manual sync logs in again with the stored e-mail and password
        assertNotEquals(token, Globals.websiteToken);
        // The new login keeps the same user id even though the token changes.
        assertEquals(id, Globals.websiteUserId);
        assertFalse(DataSyncTask.isRunning());
    }

    @Test
    public void ownProfileOpensOnTheWebsite() throws Exception {
        int id = register("ann@x.hu", "pw1");
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw1"));
        Main main = startMain();
        assertEquals("Ann", text(main, R.id.user_name_text_view));
        main.findViewById(R.id.avatar_layout).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        ProfileDetailDialog dialog = Robolectric.buildActivity(ProfileDetailDialog.class, request).setup().get();
        assertEquals("Ann", text(dialog, R.id.name_text_view));
        // The city comes from register. No country was sent, so that view shows "".
        assertEquals("Pécs", text(dialog, R.id.place_text_view));
        assertEquals("", text(dialog, R.id.country_text_view));
        dialog.findViewById(R.id.edit_profile_button).performClick();
        Intent web = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The edit link carries the profile id, then the same id as user_id along with the current
        // token.
        assertTrue(web.getDataString().endsWith("?item=profile&id=" + id + "&user_id=" + id + "&token=" + Globals.websiteToken));
    }

    @Test
    public void logoutFromProfileCard() throws Exception {
        int id = register("ann@x.hu", "pw1");
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw1"));
        seed("bikes", "{\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"}");
        // Fills the local bike table before Main starts, so the logout can be seen to empty it.
        Globals.messageManager.getGarage(context);
        Main main = startMain();
        main.findViewById(R.id.avatar_layout).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        ProfileDetailDialog dialog = Robolectric.buildActivity(ProfileDetailDialog.class, request).setup().get();
        // "No" keeps the session
        dialog.findViewById(R.id.logout_button).performClick();
        // The negative answer leaves the dialog open and the session intact.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.logout_button).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());

        shadowOf(main).receiveResult(request, 1, null);
        idle();
        // Logging out resets the user id to -1, removes the token and empties the local garage,
        // but the e-mail stays stored.
        assertEquals(-1, prefs().getInt(Globals.PREF_KEY_WEBSITE_USER_ID, 0));
        assertNull(prefs().getString(Globals.PREF_KEY_WEBSITE_TOKEN, null));
        assertEquals("ann@x.hu", prefs().getString(Globals.PREF_KEY_WEBSITE_EMAIL, null));
        assertEquals(0, Globals.dbHelper.mBikesDao.getBikeCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.profile_layout).getVisibility());
    }

    @Test
    public void chooseBikeFromGarage() throws Exception {
        int id = register("ann@x.hu", "pw1");
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw1"));
        seed("bikes", "[{\"id\":3,\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"},"
                + "{\"id\":4,\"user_id\":" + id + ",\"manufacturer\":\"Merida\",\"model\":\"One\",\"style\":\"MTB\"}]");
        // With no last sync time, Main syncs on start, as the bike label below shows.
        Globals.lastRssSyncTime = null;
        Main main = startMain();
        // the sync of onResume brought the garage and picked its first bike
        assertEquals("Csepel (Road)", text(main, R.id.bike_value_text_view));
        main.findViewById(R.id.bike_layout).performClick();
        // Position 1 is the second bike in the seeded order, whose id is 4.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(4, prefs().getInt(Globals.PREF_KEY_SELECTED_BIKE_ID, 0));
        assertEquals("Merida One (MTB)", text(main, R.id.bike_value_text_view));

        // The granted location permissions and the enabled GPS provider let the record button
        // start a trip.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.record_image_button).performClick();
        Trip trip = Globals.tripRecorder.getCurrentTrip();
        // The trip is read and then stopped at once, so no recording carries on past the test.
        Globals.tripRecorder.stop();
        assertEquals(Integer.valueOf(4), trip.getBikeId());
    }

    @Test
    public void wifiOnlySyncWaitsForWifi() throws Exception {
        seed("news", "{\"title\":\"First\"}");
        Main main = startMain();
        ActivityController<Options> options = Robolectric.buildActivity(Options.class).setup();
        // The first click turns Wi-Fi-only on and registers the connectivity receiver. The second
        // click further down turns both off.
        options.get().findViewById(R.id.wifi_only_layout).performClick();
        assertTrue(prefs().getBoolean(Globals.PREF_KEY_WIFI_ONLY, false));
        assertTrue(isNetworkReceiverRegistered());

        // On a mobile network with Wi-Fi-only on, isCommunicationEnabled returns false and posts
        // the Wi-Fi-only toast.
        setNetwork(network(ConnectivityManager.TYPE_MOBILE));
        clickSync(main);
        assertEquals(main.getString(R.string.toast_message_wifi_only), ShadowToast.getTextOfLatestToast());
        // The DAO returns null, not an empty list, when no news is stored.
        assertNull(Globals.dbHelper.mNewsMessagesDao.getNewsMessages());

        setNetwork(network(ConnectivityManager.TYPE_WIFI));
        clickSync(main);
        assertEquals(1, Globals.dbHelper.mNewsMessagesDao.getNewsMessages().size());

        options.get().findViewById(R.id.wifi_only_layout).performClick();
        assertFalse(Globals.isWifiOnly);
        assertFalse(isNetworkReceiverRegistered());
    }

    @Test
    public void wifiOnlyHoldsTripEditPhotoDeletionAndRatingUntilWifi() throws Exception {
        register("ann@x.hu", "pw1");
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw1"));
        // Query string for the direct server calls that follow, built from the session of the
        // login above.
        String auth = "user_id=" + Globals.websiteUserId + "&token=" + Globals.websiteToken;
        seed("companies", "{\"id\":10,\"category_id\":2,\"name\":\"Wheel\",\"lat\":47.5,\"lon\":19.0}");
        // Stores the seeded company locally, so each pass of the loop can rate it.
        Globals.messageManager.getCompanies(context);
        Trip trip = new Trip();
        trip.setName("Ride");
        // The trip is inserted locally and then uploaded. The upload gives it the server token
        // that the photo upload needs.
        trip.setId((int) Globals.dbHelper.mTripsDao.insertTrip(trip));
        Globals.messageManager.synchronizeTrips(context);
        String token = Globals.dbHelper.mTripsDao.getTrip(trip.getId()).getToken();
        // The storage permission and photo folder let the local JPEG files below be written where
        // the gallery reads them.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(ImageManager.PHOTO_FOLDER).mkdirs();
        // Turns Wi-Fi-only on for both passes of the loop.
        Robolectric.buildActivity(Options.class).setup().get().findViewById(R.id.wifi_only_layout).performClick();

        // Runs the same edit, photo deletion and rating once on mobile and once on Wi-Fi.
        // TYPE_MOBILE is 0 and TYPE_WIFI is 1, which gives the names "Ride 0" and "Ride 1", the
        // photos p0 and p1, and the ratings 3 and 4.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // a synced photo, on the server and in the gallery
            http("POST", "/api/photos?" + auth + "&trip_token=" + token + "&name=p" + type, "jpeg");
            try (FileOutputStream out = new FileOutputStream(ImageManager.createLocalLinkFromName("p" + type))) {
                // An 8x8 JPEG is written to the local path built from the same name the database
                // row uses.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            TripPicture picture = new TripPicture();
            picture.setLink("p" + type);
            picture.setTripId(trip.getId());
            picture.setStatus(TripPictureStatus.SYNCED);
            Globals.dbHelper.mTripPicturesDao.insertPictureToTrip(picture);
            // The network is set just before the screens run, so the uploads they start see this
            // type.
            setNetwork(network(type));
            // Records the existing threads, so that only the threads started by this pass are
            // joined below.
            Set<Thread> before = Thread.getAllStackTraces().keySet();

            ShowTripOnMap show = Robolectric.buildActivity(ShowTripOnMap.class, new Intent(context, ShowTripOnMap.class)
                    .putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, trip.getId())).setup().get();
            ((EditText) show.findViewById(R.id.name_edit_text)).setText("Ride " + type);
            // Going back from the trip screen saves the edited name.
            show.onBackPressed();
            PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class,
                    new Intent(context, PhotoGallery.class).putExtra("trip_id", trip.getId())).setup().get();
            // Deletes a photo from the gallery and confirms the deletion in the dialog.
            gallery.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.DELETE).performClick();
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // what the Companies tab's rating dialog does
            Company company = Globals.dbHelper.mCompaniesDao.getCompanies(false).getCompanyList().get(0);
            company.setUserRating(3 + type);
            company.setSynchronized(false);
            Globals.dbHelper.mCompaniesDao.updateCompany(company);
            // The upload runs on a new unnamed thread, whose default name begins with "Thread-".
            new Thread(Globals.messageManager::uploadCompanyUserRatings).start();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Waits up to 15 s for each new thread, so every upload has ended before the
                // server is queried.
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(15000);
            }

            // On mobile nothing may reach the server; on Wi-Fi everything must.
            boolean sent = type == ConnectivityManager.TYPE_WIFI;
            JSONObject stored = new JSONObject(http("GET", "/api/trips?" + auth, null)).getJSONArray("trips").getJSONObject(0);
            assertEquals(sent ? "Ride 1" : "Ride", stored.getString("name"));
            // The mobile pass leaves 1 photo on the server. After the Wi-Fi pass there are 0, even
            // though that pass posted another photo.
            assertEquals(sent ? 0 : 1, stored.getInt("photo"));
            JSONObject rated = new JSONObject(http("GET", "/api/companies?" + auth, null)).getJSONArray("companies").getJSONObject(0);
            // 0 means no rating was sent. On Wi-Fi the rating is 3 + 1 = 4.
            assertEquals(sent ? 4 : 0, rated.getInt("user_rating"));
        }
    }

    @Test
    public void loginRefusesWrongPasswordOfflineAndWarnsOnAccountSwitch() throws Exception {
        register("ann@x.hu", "pw1");
        Main main = startMain();
        main.findViewById(R.id.login_button).performClick();
        Login login = Robolectric.buildActivity(Login.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText("ann@x.hu");
        EditText password = login.findViewById(R.id.password_edit_text);
        View button = login.findViewById(R.id.login_button);

        password.setText("wrong");
        button.performClick();
        idle();
        // A wrong password gives the failure toast, keeps Login open and leaves the user id at -1.
        assertEquals(login.getString(R.string.dialog_message_login_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(-1, Globals.websiteUserId);

        password.setText("pw1");
        // No active network makes isCommunicationEnabled fail with the check-internet toast.
        setNetwork(null);
        button.performClick();
        idle();
        assertEquals(login.getString(R.string.toast_message_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, Globals.websiteUserId);

        // another account was used before: its synced trips go once the user confirms
        setNetwork(network(ConnectivityManager.TYPE_WIFI));
        // A different stored identifier triggers the warning about switching accounts when the
        // user logs in.
        prefs().edit().putString(Globals.PREF_KEY_LOGIN_IDENTIFIER, "old@x.hu").commit();
        Trip synced = new Trip();
        synced.setToken("old-token");
        // This trip has a token and so counts as synced; the next one has no token.
        int syncedId = (int) Globals.dbHelper.mTripsDao.insertTrip(synced);
        int unsentId = (int) Globals.dbHelper.mTripsDao.insertTrip(new Trip());
        button.performClick();
        AlertDialog warning = latestDialog();
        assertEquals(login.getString(R.string.dialog_message_login_another_user),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The negative answer cancels the login.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(-1, Globals.websiteUserId);
        button.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(login.isFinishing());
        // Confirming removes the synced trip of the earlier account and keeps the unsent one.
        assertNull(Globals.dbHelper.mTripsDao.getTrip(syncedId));
        assertNotNull(Globals.dbHelper.mTripsDao.getTrip(unsentId));
    }

    @Test
    public void syncNeedsNetworkAndSendsPrivateDataOnlyWithValidLogin() throws Exception {
        int id = register("ann@x.hu", "pw1");
        seed("news", "{\"title\":\"First\"}");
        seed("bikes", "{\"user_id\":" + id + ",\"manufacturer\":\"Csepel\",\"style\":\"Road\"}");
        Main main = startMain();

        setNetwork(null);
        clickSync(main);
        assertEquals(main.getString(R.string.toast_message_check_internet), ShadowToast.getTextOfLatestToast());
        assertNull(Globals.dbHelper.mNewsMessagesDao.getNewsMessages());

        // a guest gets the public data only
        setNetwork(network(ConnectivityManager.TYPE_MOBILE));
        clickSync(main);
        assertEquals(1, Globals.dbHelper.mNewsMessagesDao.getNewsMessages().size());
        assertEquals(0, Globals.dbHelper.mBikesDao.getBikeCount());
        assertEquals(-1, Globals.websiteUserId);

        // a user id with a token the server does not know: the private calls fail, nothing breaks
        Globals.websiteUserId = id;
        // Sets a user id with a token the server does not know, so the private calls made without
        // a new login fail.
        Globals.websiteToken = "stale";
        Main.sendMessage(Main.MessageType.SYNC_DATA_WITHOUT_LOGIN);
        idle();
        assertEquals(0, Globals.dbHelper.mBikesDao.getBikeCount());
        // The task still ends, and its flag is cleared, after the failed calls.
        assertFalse(DataSyncTask.isRunning());
    }

    // ---------------------------------------------------------------------------------------------

    private Main startMain() {
        // setup() takes the activity through create, start and resume; idle() then lets the posted
        // work run.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    private MainTabProfileFragment profileFragment(Main main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainTabProfileFragment) {
                return (MainTabProfileFragment) fragment;
            }
        }
        // Fails the test when no Profile tab fragment is attached.
        throw new AssertionError("no Profile tab");
    }

    private static void clickSync(Main main) {
        // The sync button is found by its ActionbarAction tag inside the action bar.
        main.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.SYNC).performClick();
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return context.getSharedPreferences(Globals.PREFS_NAME, 0);
    }

    private void setNetwork(NetworkInfo info) {
        // null makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static NetworkInfo network(int type) {
        // The NetworkInfo is marked connected, so getActiveNetworkInfo in NetworkHelper returns it
        // rather than null.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private boolean isNetworkReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            // Counts a receiver only when it is a NetworkStateReceiver that listens for
            // CONNECTIVITY_ACTION.
            if (wrapper.broadcastReceiver instanceof NetworkStateReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }

    /** Registers a user named Ann in Pécs on the server, as the registration page does; returns its id. */
    private int register(String email, String password) throws Exception {
        // The JSON is built by joining strings, so the e-mail and password must not contain
        // quotes. The method returns the "id" field of the reply.
        return new JSONObject(http("POST", "/api/register", "{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"name\":\"Ann\",\"city\":\"Pécs\"}")).getInt("id");
    }

    private void seed(String collection, String json) throws Exception {
        // The json may be a single object or an array, as chooseBikeFromGarage seeds two bikes at
        // once.
        http("POST", "/admin/" + collection, json);
    }
}
