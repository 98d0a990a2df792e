/*
 * Drives the trip replay, photo gallery, share-in import and auto-upload screens under
 * Robolectric, building each activity from the intent the previous screen started so the tests
 * follow the app's own navigation. Helpers insert a five-point trip and photo rows whose files
 * hold their own link text, register one-byte content streams, press action-bar buttons by tag and
 * answer dialogs, each followed by idle() so posted work runs before the asserts. setUp makes
 * AsyncTasks run inline, and clearStatics nulls static task and presenter fields after every test.
 * Tests that reach the server log in first and use await or settle to wait for background threads.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.valdefen.valdefen.activities.EditTrips;
import com.valdefen.valdefen.activities.Options;
import com.valdefen.valdefen.activities.PhotoGallery;
import com.valdefen.valdefen.activities.ShowTripOnMap;
import com.valdefen.valdefen.activities.playtrip.PlayTrip;
import com.valdefen.valdefen.communication.MessageManager;
import com.valdefen.valdefen.database.dao.TripPicturesDao;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.statics.ImageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip replay with charts, the photo gallery, photos shared in, auto upload. */
public class PhotoJobsTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask body runs on the calling thread, so copies, uploads and downloads have
        // finished by the next assertion; one share test swaps this for a queuing executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void clearStatics() throws Exception {
        // Static fields outlive the activities that set them, so they are nulled by reflection to
        // keep a task or presenter from one test out of the next.
        for (String name : new String[] {"uploadPhotosTask", "copyImagesTask", "downloadImagesTask"}) field(PhotoGallery.class, name).set(null, null);
        field(EditTrips.class, "copyImagesTask").set(null, null);
        field(PlayTrip.class, "presenter").set(null, null);
    }

    @Test
    public void replayMovesSeekBarAndChartsAndChartTapJumps() throws Exception {
        // Five points with speeds 10 to 50 and altitudes 100 to 104, per insertTrip.
        int id = insertTrip(100);
        ShowTripOnMap show = showTrip(id);
        show.findViewById(R.id.play_trip_button).performClick();
        PlayTrip play = Robolectric.buildActivity(PlayTrip.class, shadowOf(show).getNextStartedActivity()).setup().get();
        SeekBar seeker = play.findViewById(R.id.playtripseeker);
        LineChart speed = chart(play, 0);
        // Point 4 was stored with speed 10 * (4 + 1) = 50, and five points give the seek bar a
        // range of 0..4.
        assertEquals(50f, speed.getData().getDataSetByIndex(0).getEntryForIndex(4).getY(), 0.01);
        assertEquals(4, seeker.getMax());

        // a tap at the right edge of the first window (points 0..2) moves the seek bar to point 2
        float x = speed.getWidth() - 16, y = speed.getHeight() / 2f;
        // A down and an up event 50 ms apart at the same spot are dispatched so the chart handles
        // them as a tap.
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(2, seeker.getProgress());

        TextView speedView = play.findViewById(R.id.tripspeedview);
        // The first click moves the speed label to 5x; three more clicks step it on again before
        // playback starts.
        speedView.performClick();
        assertEquals("5x", speedView.getText().toString());
        for (int i = 0; i < 3; i++) speedView.performClick();
        ImageView button = play.findViewById(R.id.playtripbutton);
        // While playing the button shows the pause icon; await keeps idling the looper until it
        // shows play again, which happens once replay has reached point 4.
        button.performClick();
        assertEquals(R.drawable.main_button_pause_selector, icon(button));
        await(() -> { idle(); return icon(button) == R.drawable.main_button_play_selector; });
        assertEquals(4, seeker.getProgress());

        // at the last point play does nothing
        button.performClick();
        assertEquals(R.drawable.main_button_play_selector, icon(button));
    }

    @Test
    public void replayKeepsFollowingTheMarkerAfterRotation() {
        // Playback is started and the activity recreated mid-replay; the map obtained from the new
        // activity must still have scroll gestures off.
        ActivityController<PlayTrip> play = Robolectric.buildActivity(PlayTrip.class,
                new Intent(context, PlayTrip.class).putExtra(PlayTrip.TRIP_ID_EXTRA, insertTrip(100))).setup();
        play.get().findViewById(R.id.playtripbutton).performClick();
        play.recreate();
        idle();
        // A one-element array lets the map callback hand the map out of the lambda, and the idle
        // that follows lets that callback run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) play.get().findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        assertFalse(map[0].getUiSettings().isScrollGesturesEnabled());
        // The play button of the recreated activity is pressed once more.
        play.get().findViewById(R.id.playtripbutton).performClick();
    }

    @Test
    public void galleryShowsAddsSharesAndDeletesPhotos() throws Exception {
        // Logging in and syncing give the trip the server token used in photo paths; one photo
        // stays local only and the other is uploaded, so the grid starts with two.
        logIn();
        int id = insertTrip(100);
        Globals.messageManager.synchronizeTrips(context);
        String token = Globals.dbHelper.mTripsDao.getTrip(id).getToken();
        addPhoto(id, id + "_local");
        assertTrue(Globals.messageManager.uploadPhoto(context, addPhoto(id, id + "_synced"), token));
        grantStorage();
        PhotoGallery gallery = gallery(galleryIntent(showTrip(id)));
        GridView grid = gallery.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());

        // pick returns a URI whose registered stream is the single byte 5, so the third grid
        // item's copied file must contain exactly that byte.
        assertEquals(Intent.ACTION_PICK, pick(gallery, image("content://media/external/images/media/9", 5)).getAction());
        assertEquals(3, grid.getAdapter().getCount());
        assertArrayEquals(new byte[] {5}, Files.readAllBytes(file(((TripPicture) grid.getAdapter().getItem(2)).getLink()).toPath()));

        // long-press then tap selects the first photo; share hands out that file through the provider
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // With only the first photo selected, SHARE must open a chooser wrapping an ACTION_SEND of
        // image/jpeg.
        action(gallery, ActionbarAction.SHARE);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", send.getAction() + " " + send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's FileProvider authority; querying it gives the
        // display name and size of the local photo's file, which ties the URI to that file.
        assertEquals("com.valdefen.valdefen.provider", stream.getAuthority());
        File shared = file(id + "_local");
        try (Cursor row = context.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(shared.getName() + " " + shared.length(), row.getString(0) + " " + row.getLong(1));
        }

        // After the back arrow, DELETE and its confirmation empty the grid and remove both photos'
        // local files.
        back(gallery);
        action(gallery, ActionbarAction.DELETE);
        confirm();
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(shared.exists() || file(id + "_synced").exists());
        // the synced photo's row goes once the server has deleted it, on the app's own thread
        await(() -> fetch("GET", "/photos/" + token + "/" + id + "_synced.jpg", null) == null
                && pictures().getTripPictureCountFromTripId(id) == 0);
        // Waits for the sync thread to leave its lock so its work cannot run into the next test.
        settle();
    }

    @Test
    public void imagesSharedFromAnotherAppAreAddedToChosenTrip() {
        int id = insertTrip(100);
        // Two images whose streams hold bytes 7 and 8; the manifest must route a multiple-image
        // share to EditTrips, which then shows its trip-picker caption.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(image("content://gallery/1", 7), image("content://gallery/2", 8)));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        assertEquals(EditTrips.class.getName(), context.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        EditTrips picker = Robolectric.buildActivity(EditTrips.class, share).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.trip_picker_textView).getVisibility());

        ((ListView) picker.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Tapping the first listed trip and confirming copies both images into it and marks the
        // trip unsynchronized, then the picker shows a toast and finishes.
        confirm();
        assertEquals(2, pictures().getTripPictureCountFromTripId(id));
        assertFalse(Globals.dbHelper.mTripsDao.getTrip(id).isSynchronized());
        assertEquals(context.getString(R.string.toast_message_adding_photos_completed), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aSecondShareCopiesItsOwnImages() {
        int id = insertTrip(100);
        // A single-image share is opened and never answered; the second share, with two images,
        // must add only its own two to the trip.
        Robolectric.buildActivity(EditTrips.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, image("content://gallery/1", 7))).setup();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(image("content://gallery/2", 8), image("content://gallery/3", 9)));
        EditTrips picker = Robolectric.buildActivity(EditTrips.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
        ((ListView) picker.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        confirm();
        assertEquals(2, pictures().getTripPictureCountFromTripId(id));
    }

    @Test
    public void aShareConfirmedAgainAfterRotationCopiesOnce() {
        int id = insertTrip(100);
        ArrayList<Runnable> copies = new ArrayList<>();
        // Tasks are queued instead of run, so the first confirmed copy is still pending when the
        // activity is recreated and confirmed again; once the queue runs, exactly one picture row
        // may exist.
        ShadowPausedAsyncTask.overrideExecutor(copies::add);
        ActivityController<EditTrips> picker = Robolectric.buildActivity(EditTrips.class, new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image("content://gallery/1", 7))).setup();
        ((ListView) picker.get().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        confirm();
        picker.recreate();
        ((ListView) picker.get().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        confirm();
        copies.forEach(Runnable::run);
        // Delivers what the copy task posted back to the main thread, after which the picker
        // finishes.
        idle();
        assertEquals(1, pictures().getTripPictureCountFromTripId(id));
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void autoUploadOptionDecidesWhetherLeavingGallerySendsPhotos() throws Exception {
        logIn();
        int id = insertTrip(100);
        Globals.messageManager.synchronizeTrips(context);
        TripPicture photo = addPhoto(id, id + "_auto");
        grantStorage();
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        // One click on the layout turns auto image upload off, both in the stored preference and
        // in the check mark.
        options.findViewById(R.id.image_uploading_layout).performClick();
        assertFalse(context.getSharedPreferences(Globals.PREFS_NAME, 0).getBoolean("auto_image_upload", true));
        assertFalse(((CheckedTextView) options.findViewById(R.id.image_uploading_checked_text_view)).isChecked());

        ShowTripOnMap show = showTrip(id);
        PhotoGallery off = gallery(galleryIntent(show));
        back(off);
        // With auto upload off, leaving the gallery by the back arrow returns RESULT_CANCELED;
        // with it on, RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(off).getResultCode());

        options.findViewById(R.id.image_uploading_layout).performClick();
        Intent intent = galleryIntent(show);
        PhotoGallery on = gallery(intent);
        back(on);
        assertEquals(Activity.RESULT_OK, shadowOf(on).getResultCode());
        // ShowTripOnMap receives the gallery's OK result; after its back press the photo is
        // uploaded, and the server copy at /photos/<token>/<link>.jpg must match the local file
        // byte for byte.
        shadowOf(show).receiveResult(intent, Activity.RESULT_OK, null);
        show.onBackPressed();
        String path = "/photos/" + Globals.dbHelper.mTripsDao.getTrip(id).getToken() + "/" + photo.getLink() + ".jpg";
        await(() -> fetch("GET", path, null) != null);
        assertArrayEquals(Files.readAllBytes(file(photo.getLink()).toPath()), fetch("GET", path, null));
        settle();
    }

    @Test
    public void chartsFollowDistanceUnitAndFlatAltitudeHasNoChart() {
        // insertTrip(0) stores altitude 0 at every point, so the altitude series is flat.
        Globals.distanceUnit = DistanceUnit.MILES;
        int id = insertTrip(0);
        PlayTrip play = Robolectric.buildActivity(PlayTrip.class,
                new Intent(context, PlayTrip.class).putExtra(PlayTrip.TRIP_ID_EXTRA, id)).setup().get();
        // The first point's speed of 10 is shown in miles: 10 * 0.621 = 6.21.
        assertEquals(6.21f, chart(play, 0).getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01);
        assertTrue(((TextView) play.findViewById(R.id.speedtext)).getText().toString().contains("mph"));
        // The second chart page gets no data when the altitude is flat.
        assertNull(chart(play, 1).getData());
    }

    @Test
    public void galleryNeedsStorageIgnoresPendingPhotosAndLeavesSelectionWhenEmpty() throws Exception {
        int id = insertTrip(100);
        addPhoto(id, id + "_a");
        TripPicture pending = addPhoto(id, id + "_b");
        // a synced photo whose file is missing on this device waits for its download
        file(pending.getLink()).delete();
        // The row is marked as needing a download, so the gallery lists it but treats it as
        // pending.
        pending.setStatus(TripPictureStatus.DOWNLOAD_REQUIRED);
        pictures().updateTripPicture(pending);
        Intent intent = new Intent(context, PhotoGallery.class).putExtra("trip_id", id);
        // Without storage permission the gallery finishes at once.
        assertTrue(gallery(intent).isFinishing());

        grantStorage();
        PhotoGallery gallery = gallery(intent);
        GridView grid = gallery.findViewById(R.id.gridView);
        // A tap on the pending photo at position 1 must not open the large view.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.GONE, gallery.findViewById(R.id.big_gallery_view).getVisibility());

        View bar = gallery.findViewById(R.id.actionBar);
        // Long press enters selection and the tap selects photo 0; the tap on pending photo 1 does
        // not select it, so deselecting photo 0 empties the selection and the bar goes back to Add
        // with Share hidden.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, bar.findViewWithTag(ActionbarAction.SHARE).getVisibility());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, bar.findViewWithTag(ActionbarAction.ADD_PICTURE).getVisibility());
        assertEquals(View.GONE, bar.findViewWithTag(ActionbarAction.SHARE).getVisibility());
    }

    @Test
    public void photoImportRefusesNonImagesAndSkipsCancelledOrUnreadablePicks() {
        int id = insertTrip(100);
        // A text share is refused with a toast and the activity finishes.
        EditTrips refused = Robolectric.buildActivity(EditTrips.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup().get();
        assertEquals("You can add images only!", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        grantStorage();
        PhotoGallery gallery = gallery(new Intent(context, PhotoGallery.class).putExtra("trip_id", id));
        // A cancelled pick adds nothing; a URI with no registered stream cannot be read, shows one
        // toast and adds no row.
        pick(gallery, null);
        int toasts = shadowOf((Application) context).getShownToasts().size();
        pick(gallery, Uri.parse("content://nowhere/1"));
        assertEquals(toasts + 1, shadowOf((Application) context).getShownToasts().size());
        assertEquals(0, pictures().getTripPictureCountFromTripId(id));
    }

    // ---------------------------------------------------------------------------------------------

    private static int insertTrip(int baseAltitude) {
        // Points step 0.001 degrees north and one second apart, with speed 10 * (i + 1); altitude
        // is base + i, or 0 throughout when base is 0 so the altitude series is flat.
        Trip trip = new Trip();
        trip.setName("Ride");
        int id = (int) Globals.dbHelper.mTripsDao.insertTrip(trip);
        for (int i = 0; i < 5; i++) {
            Globals.dbHelper.mLocationItemsDao.insertLocationItem(new LocationItem(47.5 + i / 1000.0, 19.0, 5f,
                    10 * (i + 1), baseAltitude == 0 ? 0 : baseAltitude + i, 1_700_000_000_000L + i * 1000L, id));
        }
        return id;
    }

    private static TripPicture addPhoto(int tripId, String link) throws Exception {
        // The file's content is its own link text, and the row id is taken from the insert so
        // later updates hit the same row.
        file(link).getParentFile().mkdirs();
        Files.write(file(link).toPath(), link.getBytes());
        TripPicture picture = new TripPicture();
        picture.setLink(link);
        picture.setTripId(tripId);
        picture.setDateTime(System.currentTimeMillis());
        picture.setId((int) pictures().insertPictureToTrip(picture));
        return picture;
    }

    private static TripPicturesDao pictures() {
        return Globals.dbHelper.mTripPicturesDao;
    }

    private static File file(String link) {
        // The file path for a link comes from ImageManager, the same mapping the app uses.
        return new File(ImageManager.createLocalLinkFromName(link));
    }

    private Uri image(String uri, int content) {
        // Robolectric's resolver returns this one-byte stream for the URI, so a copied file can be
        // checked by its single byte.
        shadowOf(context.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(new byte[] {(byte) content}));
        return Uri.parse(uri);
    }

    private ShowTripOnMap showTrip(int id) {
        return Robolectric.buildActivity(ShowTripOnMap.class,
                new Intent(context, ShowTripOnMap.class).putExtra(ShowTripOnMap.INTENT_EXTRA_TRIP_ID, id)).setup().get();
    }

    private static Intent galleryIntent(ShowTripOnMap show) {
        // The gallery is opened for a result, so the real intent is returned for building
        // PhotoGallery and feeding its result back.
        action(show, ActionbarAction.GALLERY);
        return shadowOf(show).getNextStartedActivityForResult().intent;
    }

    private static PhotoGallery gallery(Intent intent) {
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class, intent).setup().get();
        // Lets the gallery's loading work post its results before the caller looks at the grid.
        idle();
        return gallery;
    }

    /** Taps Add, then comes back from the picker with the uri (null: cancelled). */
    private static Intent pick(PhotoGallery gallery, Uri uri) {
        action(gallery, ActionbarAction.ADD_PICTURE);
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // A cancelled pick carries no data; an accepted one carries the picked URI as the intent
        // data.
        shadowOf(gallery).receiveResult(pick, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
        idle();
        return pick;
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was created from, to tell play and pause icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static LineChart chart(PlayTrip play, int page) {
        // The pager's fragments carry the standard "android:switcher:<pager id>:<position>" tag,
        // and each chart is the fragment's root view.
        return (LineChart) play.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.chart_viewpager + ":" + page).getView();
    }

    private static void action(Activity activity, ActionbarAction action) {
        // Buttons in the custom action bar are found by their ActionbarAction tag.
        activity.findViewById(R.id.actionBar).findViewWithTag(action).performClick();
        idle();
    }

    /** The action bar's back arrow. */
    private static void back(Activity activity) {
        ViewGroup bar = activity.findViewById(R.id.actionBar);
        // Every ImageButton in the bar is clicked; the back arrow is taken to be the bar's
        // ImageButton.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        idle();
    }

    /**
     * Presses the latest dialog's positive button, then idles so work it posts runs.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void logIn() throws Exception {
        // Registers the account through fetch, then logs in with it.
        fetch("POST", "/api/register", "{\"email\":\"g@x.hu\",\"password\":\"pw\",\"name\":\"G\"}".getBytes());
        assertTrue(Globals.messageManager.login("g@x.hu", "pw"));
    }

    /**
     * Polls every 20 ms for up to 15 s and fails with "timed out" past that; the final idle runs
     * what the background work posted.
     */
    private static void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        idle();
    }

    /** Waits until the app's background sync leaves MessageManager's trip lock. */
    private static void settle() throws Exception {
        // Taking MessageManager's private trip lock blocks until the background sync releases it;
        // the idle inside runs what it posted meanwhile.
        synchronized (field(MessageManager.class, "mTripLock").get(Globals.messageManager)) {
            idle();
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // setAccessible lets the private fields named by these tests be read and cleared.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
