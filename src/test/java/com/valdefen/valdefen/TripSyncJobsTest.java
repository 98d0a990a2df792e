/*
 * Drives the app's trip and photo sync end to end against the test server. Each test logs in,
 * builds trips and photos directly in the local database, then works through
 * Globals.messageManager.synchronizeTrips or the real ShowTripOnMap and PhotoGallery screens, and
 * finally checks both the local rows and what the server's HTTP API returns. logIn has to run
 * first, because auth() reads the user id and token that login stores in Globals. Where a screen
 * starts AsyncTasks, the helpers run them inline through ShadowPausedAsyncTask.overrideExecutor,
 * while the photo-fetch test queues them instead; await polls a Check for results that arrive
 * asynchronously.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valdefen.valdefen.activities.PhotoGallery;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.enums.TripStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.statics.ImageManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing and sharing a trip, uploading and fetching its photos, and the trip sync rules they rest
 * on, against the replacement server.
 */
public class TripSyncJobsTest extends AppTestBase {

    /**
     * A polling condition for await; it may throw, so database and server lookups can be written
     * straight into the lambda.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @Test
    public void editedTripReachesServer() throws Exception {
        logIn();
        Trip trip = insertTrip("Morning ride");
        // Syncing first gives the trip a server token, so the later edit has to update that server
        // trip rather than create a second one; the token is read from the row the sync updated.
        Globals.messageManager.synchronizeTrips(context);
        String token = Globals.dbHelper.mTripsDao.getTrip(trip.getId()).getToken();

        // an edit is uploaded when the trip's screen is left
        ShowTripOnMap activity = Robolectric.buildActivity(ShowTripOnMap.class,
                new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, trip.getId())).setup().get();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("Lake loop");
        // Leaving the screen is what triggers the upload here; the test makes no further
        // synchronizeTrips call.
        activity.onBackPressed();

        // The upload finishes asynchronously, so the local synchronized flag is polled before the
        // server is read.
        await(() -> Globals.dbHelper.mTripsDao.getTrip(trip.getId()).isSynchronized());
        JSONArray stored = serverTrips();
        // Exactly one stored trip carrying the original token shows the edit updated the existing
        // trip instead of posting a new one.
        assertEquals(1, stored.length());
        assertEquals(token, stored.getJSONObject(0).getString("trip_token"));
        assertEquals("Lake loop", stored.getJSONObject(0).getString("name"));
    }

    @Test
    public void shareOpensChooserWithServerLink() throws Exception {
        logIn();
        Trip trip = insertTrip("Hill climb");
        Globals.messageManager.synchronizeTrips(context);
        ShowTripOnMap activity = share(trip);

        // The share result is a chooser intent; the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        JSONObject stored = serverTrips().getJSONObject(0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is built from the server's numeric trip id, not the token; for example, id 1
        // gives the base URL followed by /gw_goto.php?item=trip&id=1.
        assertEquals(server.getBaseUrl() + "/gw_goto.php?item=trip&id=" + stored.getInt("id"), send.getStringExtra(Intent.EXTRA_TEXT));
        // insertTrip stores FRIENDS, so PUBLIC here shows that sharing changed the share type on
        // the server as well as locally.
        assertEquals(TripShareType.PUBLIC.ordinal(), stored.getInt("share"));
        Trip local = Globals.dbHelper.mTripsDao.getTrip(trip.getId());
        assertEquals(TripShareType.PUBLIC, local.getShareType());
        assertTrue(local.isShared());
        assertEquals(context.getString(R.string.dialog_message_trip_share_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sharingNeverSyncedTripThenSyncLeavesOneTrip() throws Exception {
        logIn();
        Trip trip = insertTrip("New ride");
        // Sharing runs before any sync, so the trip has no token yet when the link is requested.
        share(trip);

        Globals.messageManager.synchronizeTrips(context);
        JSONArray stored = serverTrips();
        // One server trip and one local trip mean the later sync reused the trip that sharing
        // created instead of uploading it again.
        assertEquals(1, stored.length());
        assertEquals(TripShareType.PUBLIC.ordinal(), stored.getJSONObject(0).getInt("share"));
        assertEquals(1, stored.getJSONObject(0).getInt("facebook_shared"));
        assertEquals(1, Globals.dbHelper.mTripsDao.getTrips(false, false).size());
        Trip local = Globals.dbHelper.mTripsDao.getTrip(trip.getId());
        assertEquals(stored.getJSONObject(0).getString("trip_token"), local.getToken());
        assertTrue(local.isSynchronized());
    }

    @Test
    public void galleryUploadStoresPhotoBytesOnServer() throws Exception {
        logIn();
        Trip trip = insertTrip("Photo ride");
        Globals.messageManager.synchronizeTrips(context);
        String token = Globals.dbHelper.mTripsDao.getTrip(trip.getId()).getToken();
        // Photo links are the trip id plus a suffix; the server serves each one under
        // /photos/<token>/<link>.jpg, which the assertions below read back.
        byte[] first = addLocalPhoto(trip.getId(), trip.getId() + "_a");
        byte[] second = addLocalPhoto(trip.getId(), trip.getId() + "_b");

        uploadFromGallery(trip.getId());

        assertEquals(context.getString(R.string.toast_message_uploading_photos_completed), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(first, request("GET", "/photos/" + token + "/" + trip.getId() + "_a.jpg", null));
        assertArrayEquals(second, request("GET", "/photos/" + token + "/" + trip.getId() + "_b.jpg", null));
        for (TripPicture picture : Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(trip.getId(), false).getPictures()) {
            assertEquals(TripPictureStatus.SYNCED, picture.getStatus());
        }
    }

    @Test
    public void uploadForUnknownTripTokenFailsAndKeepsLocalData() throws Exception {
        logIn();
        Trip trip = insertTrip("Lost ride");
        // The server has no trip with this token, so the photo upload for this trip fails.
        trip.setToken("unknown-token");
        Globals.dbHelper.mTripsDao.updateTrip(trip);
        String link = trip.getId() + "_c";
        addLocalPhoto(trip.getId(), link);

        uploadFromGallery(trip.getId());

        // The error toast names the link of the picture that failed.
        assertTrue(ShadowToast.showedToast("Uploading error " + link));
        TripPicture picture = Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(trip.getId(), false).getPictures().get(0);
        // A failed upload leaves the picture LOCAL, keeps its file on disk and leaves the trip's
        // token unchanged.
        assertEquals(TripPictureStatus.LOCAL, picture.getStatus());
        assertTrue(new File(ImageManager.createLocalLinkFromName(link)).exists());
        assertEquals("unknown-token", Globals.dbHelper.mTripsDao.getTrip(trip.getId()).getToken());
    }

    @Test
    public void missingPhotoIsFetchedFromServer() throws Exception {
        logIn();
        grantStorage();
        // a trip and its photo that reached the server from another device
        JSONObject body = new JSONObject().put("name", "Old ride").put("date", "2024.05.01. 10:00:00").put("distance", 3.5)
                .put("duration", 900).put("max_speed", 25).put("share", 1).put("locations", new JSONArray());
        // The trip is posted straight to the API, so the app can only learn of it through
        // synchronizeTrips.
        String token = new JSONObject(http("POST", "/api/trips?" + auth(), body.toString())).getString("trip_token");
        byte[] jpeg = jpeg(Color.BLUE);
        // Both photos get the same blue JPEG; only remote_2 is still on the server when the
        // gallery asks for it.
        request("POST", "/api/photos?" + auth() + "&trip_token=" + token + "&name=remote_1", jpeg);
        request("POST", "/api/photos?" + auth() + "&trip_token=" + token + "&name=remote_2", jpeg);

        Globals.messageManager.synchronizeTrips(context);
        int tripId = Globals.dbHelper.mTripsDao.getTripByToken(token).getId();
        // After the sync the pictures exist only as rows; picture() checks the first one, which is
        // marked for download.
        assertEquals(TripPictureStatus.DOWNLOAD_REQUIRED, picture(tripId).getStatus());
        // one photo is deleted on the server before the gallery asks for it
        http("POST", "/api/photos/delete?" + auth(), new JSONObject().put("trip_token", token).put("name", "remote_1").toString());

        // the gallery finds no files, marks the pictures and downloads the one the server still has
        List<Runnable> download = new ArrayList<>();
        // AsyncTasks are collected here instead of run, so the test decides when the download task
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        Robolectric.buildActivity(PhotoGallery.class, new Intent(context, PhotoGallery.class).putExtra("trip_id", tripId)).setup();
        File file = new File(ImageManager.createLocalLinkFromName("remote_2"));
        // A one-element array, so the lambda can count its polls.
        int[] rounds = {0};
        // Each poll advances the main looper by 250 ms; on the 20th poll, after 5 s of looper time
        // and about 1 s of real sleeps, the first queued task runs on its own thread, and polling
        // stops once the remote_2 file has content.
        await(() -> {
            // Picasso's dispatcher batches its results on the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // both pictures are queued before the one download task starts
            if (++rounds[0] == 20) new Thread(download.get(0)).start();
            return file.length() > 0;
        });
        // Exactly one AsyncTask was submitted during the whole gallery run.
        assertEquals(1, download.size());
    }

    @Test
    public void neverSyncedTripIsCreatedThenUpdatedAndDeletionTombstonesIt() throws Exception {
        logIn();
        Trip trip = insertTrip("Commute");
        Globals.messageManager.synchronizeTrips(context);
        Trip local = Globals.dbHelper.mTripsDao.getTrip(trip.getId());
        // After a first upload the status stays EDITED while the synchronized flag is set; the two
        // are tracked separately.
        assertEquals(TripStatus.EDITED, local.getStatus());
        assertTrue(local.isSynchronized());
        JSONObject created = serverTrips().getJSONObject(0);
        assertEquals(local.getToken(), created.getString("trip_token"));
        // insertTrip added two location points, and the server keeps both of them.
        assertEquals(2, created.getJSONArray("locations").length());

        local.setName("Commute home");
        // Clearing the flag is what makes the next sync upload the rename.
        local.setSynchronized(false);
        Globals.dbHelper.mTripsDao.updateTrip(local);
        Globals.messageManager.synchronizeTrips(context);
        JSONArray stored = serverTrips();
        assertEquals(1, stored.length());
        assertEquals(local.getToken(), stored.getJSONObject(0).getString("trip_token"));
        assertEquals("Commute home", stored.getJSONObject(0).getString("name"));

        // The sync time captured before the deletion serves as the since value that still returns
        // the deleted trip later on.
        String before = Globals.lastTripSyncTime;
        ShowTripOnMap activity = Robolectric.buildActivity(ShowTripOnMap.class,
                new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, trip.getId())).setup().get();
        activity.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.DELETE).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed delete finish on the main looper before the status is read.
        idle();
        // Deleting only marks the row DELETED; the following sync removes it both locally and on
        // the server.
        assertEquals(TripStatus.DELETED, Globals.dbHelper.mTripsDao.getTrip(trip.getId()).getStatus());
        Globals.messageManager.synchronizeTrips(context);
        assertNull(Globals.dbHelper.mTripsDao.getTrip(trip.getId()));
        assertEquals(0, serverTrips().length());
        JSONObject tombstone = new JSONObject(http("GET", "/api/trips?" + auth() + "&since="
                + java.net.URLEncoder.encode(before, "UTF-8"), null)).getJSONArray("trips").getJSONObject(0);
        // The since query returns the deleted trip as a tombstone with deleted=1, while the plain
        // list above leaves it out.
        assertEquals(local.getToken(), tombstone.getString("trip_token"));
        assertEquals(1, tombstone.getInt("deleted"));
    }

    // ---------------------------------------------------------------------------------------------

    private void logIn() throws Exception {
        // Registers the account through the server API first, then logs in through the app, so
        // Globals receives the website user id and token that auth() sends.
        http("POST", "/api/register", "{\"email\":\"ann@example.hu\",\"password\":\"pw\",\"name\":\"Ann\"}");
        assertTrue(Globals.messageManager.login("ann@example.hu", "pw"));
    }

    private static String auth() {
        // The query-string credentials that every /api call in this class appends.
        return "user_id=" + Globals.websiteUserId + "&token=" + Globals.websiteToken;
    }

    private JSONArray serverTrips() throws Exception {
        return new JSONObject(http("GET", "/api/trips?" + auth(), null)).getJSONArray("trips");
    }

    private static Trip insertTrip(String name) {
        Trip trip = new Trip();
        trip.setName(name);
        // Fixed distance and duration, with a FRIENDS share type so the sharing tests can see it
        // change to PUBLIC.
        trip.setDistance(12345);
        trip.setDuration(1800);
        trip.setShareType(TripShareType.FRIENDS);
        // The DAO returns the new row id as a long; it is stored on the trip so that callers and
        // the location rows refer to it.
        trip.setId((int) Globals.dbHelper.mTripsDao.insertTrip(trip));
        long start = System.currentTimeMillis();
        // Two points one second apart, at latitudes 47.5 and 47.51 and longitude 19.0.
        for (int i = 0; i < 2; i++) {
            Globals.dbHelper.mLocationItemsDao.insertLocationItem(
                    new LocationItem(47.5 + i / 100.0, 19.0, 5f, 20, 100, start + i * 1000L, trip.getId()));
        }
        return trip;
    }

    /** Opens the trip's screen, taps Share and confirms; the link task runs inline. */
    private ShowTripOnMap share(Trip trip) {
        // Makes AsyncTasks run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShowTripOnMap activity = Robolectric.buildActivity(ShowTripOnMap.class,
                new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, trip.getId())).setup().get();
        activity.findViewById(R.id.share_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Flushes what the task posted back to the main looper, such as the result dialog the
        // share test reads.
        idle();
        return activity;
    }

    /**
     * Returns the trip's first picture row; callers use it where any one picture shows the state
     * they check.
     */
    private static TripPicture picture(int tripId) {
        return Globals.dbHelper.mTripPicturesDao.getTripPicturesFromTripId(tripId, false).getPictures().get(0);
    }

    private void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] jpeg(int color) {
        // A small 8×8 bitmap filled with a single color, compressed at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo taken during the trip: its file in the photo folder and a LOCAL picture row. */
    private static byte[] addLocalPhoto(int tripId, String link) throws Exception {
        byte[] bytes = jpeg(Color.RED);
        File file = new File(ImageManager.createLocalLinkFromName(link));
        // Creates the photo folder if it is missing, because FileOutputStream cannot create a file
        // in an absent directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        TripPicture picture = new TripPicture();
        picture.setLink(link);
        picture.setTripId(tripId);
        picture.setDateTime(System.currentTimeMillis());
        Globals.dbHelper.mTripPicturesDao.insertPictureToTrip(picture);
        // Returns the bytes as read back from disk; the upload tests compare them with the
        // server's copy.
        return Files.readAllBytes(file.toPath());
    }

    /** Opens the trip's gallery, taps Upload and confirms; the upload task runs inline. */
    private void uploadFromGallery(int tripId) {
        grantStorage();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class,
                new Intent(context, PhotoGallery.class).putExtra("trip_id", tripId)).setup().get();
        gallery.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.UPLOAD).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the upload confirmation before clicking, so a different
        // dialog fails here instead of being clicked.
        assertEquals(context.getString(R.string.dialog_button_text_upload), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void await(Check check) throws Exception {
        // Polls every 50 ms for up to 15 s; a check that never holds fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // Once the condition holds, idle() drains the work the asynchronous result posted to the
        // main looper.
        idle();
    }
}
