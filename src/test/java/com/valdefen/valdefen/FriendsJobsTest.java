/*
 * Drives the app's friends screen, profile detail screen and friend-activity feed against the
 * replacement server that AppTestBase starts for each test. Each test first builds server-side
 * state through the helpers at the bottom, which call the server's HTTP API as other users. It
 * then syncs the app or starts activities, and checks what the views show and what the server and
 * local database hold afterwards. Activities are built by hand from the intents the previous
 * screen started, and results are handed back with receiveResult. The main looper is idled after
 * each action so posted work lands before any assertion.
 */
package com.valdefen.valdefen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.friends.FriendsActivity;
import com.valdefen.valdefen.activities.profiledetail.ProfileDetail;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.enums.ProfileStatus;
import com.valdefen.valdefen.fragments.MainTabProfileFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Friend;
import com.valdefen.valdefen.objects.FriendActivities.FriendTrip;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.TripPreview;
import com.valdefen.valdefen.tasks.FriendActivityLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, friendship, a user's trips, the feed and likes; Ann is the app's user. */
public class FriendsJobsTest extends AppTestBase {

    /**
     * Ann's register answer with her id and token; every test runs with the app logged in as her.
     */
    private JSONObject ann;
    /**
     * The intent Main started for the friends screen, stored by openFriends so a test can later
     * return the friends screen's result to Main with it.
     */
    private Intent friendsRequest;

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask's background work inline on the calling thread, so after an action
        // only the results posted to the main looper remain, and idle() delivers those.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Globals.lastRssSyncTime = Globals.dateFormatter.format(new Date());
        // presenter is a static field on both screens (it is set with a null target), so it would
        // outlive the test that built it; clearing it gives each test new ones.
        for (Class<?> screen : new Class<?>[]{FriendsActivity.class, ProfileDetail.class}) {
            Field presenter = screen.getDeclaredField("presenter");
            presenter.setAccessible(true);
            presenter.set(null, null);
        }
        ann = user("Ann");
        // After this login Globals holds Ann's user id and token, which session() reads.
        assertTrue(Globals.messageManager.login("ann@x.hu", "pw"));
    }

    @Test
    public void friendsScreenListsFriendsAndFindsUsers() throws Exception {
        // Bob becomes a friend, Cecil has a pending request to Ann, Dora stays unconnected;
        // getFriendActivity brings the app's local data in line before Main starts.
        befriend(user("Bob"));
        ask(user("Cecil"), "request", ann);
        JSONObject dora = user("Dora");
        Globals.messageManager.getFriendActivity(context);
        Main main = startMain();
        // Cecil's pending request is what shows the badge; acceptRequestFromFriendList shows it
        // hiding once the request is accepted.
        assertEquals(View.VISIBLE, badge(main).getVisibility());
        FriendsActivity friends = openFriends(main);
        ListView list = friends.findViewById(R.id.list_view);
        // Bob and Cecil only, with the pending request first; Dora is reachable only through
        // search.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(ProfileStatus.REQUESTING, profile(list, 0).getStatus());

        ListView results = search(friends, "dor");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(ProfileStatus.STRANGER, profile(results, 0).getStatus());
        // The click starts ProfileDetail with the chosen Profile as a parcelable extra; only its
        // id is checked, the screen is not built.
        results.performItemClick(null, 0, 0);
        Profile opened = shadowOf(friends).getNextStartedActivity().getParcelableExtra(ProfileDetail.EXTRA_PROFILE);
        assertEquals(dora.getInt("id"), opened.getId());

        // Back closes the search first, then the screen
        friends.onBackPressed();
        assertEquals(View.GONE, friends.findViewById(R.id.search_result_layout).getVisibility());
        assertFalse(friends.isFinishing());
        friends.onBackPressed();
        // Leaving the friends screen reports the ordinal of ActivityResultCode.SUCCESS rather than
        // Activity.RESULT_OK.
        assertEquals(ActivityResultCode.SUCCESS.ordinal(), shadowOf(friends).getResultCode());
    }

    @Test
    public void acceptRequestFromFriendList() throws Exception {
        JSONObject cecil = user("Cecil");
        ask(cecil, "request", ann);
        Globals.messageManager.getFriendActivity(context);
        Main main = startMain();
        FriendsActivity friends = openFriends(main);
        ListView list = friends.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        Intent request = shadowOf(friends).getNextStartedActivity();
        ProfileDetail detail = detail(request).get();
        Button positive = detail.findViewById(R.id.positive_button);
        assertLabel(R.string.accept_request, positive);
        // Accepting changes three places, all checked below: the button (disabled, labelled as a
        // friendship), the server (Ann seen by Cecil with status 3) and the local Friend row.
        positive.performClick();
        idle();
        assertToast(R.string.operation_success);
        assertLabel(R.string.friend_friendship, positive);
        assertFalse(positive.isEnabled());
        assertEquals(3, statusOfAnnFor(cecil));
        assertEquals(FriendStatus.FRIENDSHIP, friend(cecil).getStatus());

        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result ProfileDetail set is passed to the friends screen by hand; with RESULT_OK the
        // row is shown as FRIENDSHIP afterwards.
        shadowOf(friends).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(ProfileStatus.FRIENDSHIP, profile(list, 0).getStatus());
        friends.onBackPressed();
        // The friends screen's SUCCESS result goes back to Main under the saved request intent;
        // with no request pending any more, the badge hides.
        shadowOf(main).receiveResult(friendsRequest, ActivityResultCode.SUCCESS.ordinal(), null);
        assertEquals(View.GONE, badge(main).getVisibility());
    }

    @Test
    public void requestCancelAndUnfriend() throws Exception {
        JSONObject bob = user("Bob");
        befriend(bob);
        JSONObject dora = user("Dora");
        Globals.messageManager.getFriendActivity(context);
        FriendsActivity friends = openFriends(startMain());
        search(friends, "dora").performItemClick(null, 0, 0);
        ActivityController<ProfileDetail> detail = detail(shadowOf(friends).getNextStartedActivity());
        View positive = detail.get().findViewById(R.id.positive_button);
        // Sending a request relabels the button as requested and disables it, gives status 2 from
        // Dora's side and a REQUESTED local row.
        positive.performClick();
        idle();
        assertLabel(R.string.friend_requested, positive);
        assertFalse(positive.isEnabled());
        assertEquals(2, statusOfAnnFor(dora));
        assertEquals(FriendStatus.REQUESTED, friend(dora).getStatus());
        View negative = detail.get().findViewById(R.id.negative_button);
        assertLabel(R.string.delete_request, negative);
        // Withdrawing needs the dialog's positive button; afterwards the server status is 0 and
        // the local row is deleted, not kept with another status.
        negative.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertLabel(R.string.request_for_friend, positive);
        assertEquals(0, statusOfAnnFor(dora));
        assertNull(friend(dora));
        detail.get().onBackPressed();
        // A change made on this screen ends it with RESULT_OK; when the dialog is refused the
        // result is RESULT_CANCELED instead.
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
        // The first detail screen is finished and torn down before a second ProfileDetail is built
        // for Bob.
        close(detail);

        ListView list = friends.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        // Unfriending uses the same negative button and confirmation dialog as withdrawing a
        // request.
        detail(shadowOf(friends).getNextStartedActivity()).get().findViewById(R.id.negative_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.operation_success);
        assertEquals(0, statusOfAnnFor(bob));
        assertNull(friend(bob));
    }

    @Test
    public void removingTheLastFriendEmptiesTheList() throws Exception {
        befriend(user("Bob"));
        Globals.messageManager.getFriendActivity(context);
        FriendsActivity friends = openFriends(startMain());
        ListView list = friends.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        Intent request = shadowOf(friends).getNextStartedActivity();
        ProfileDetail detail = detail(request).get();
        detail.findViewById(R.id.negative_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        detail.onBackPressed();
        // The detail screen's result code is forwarded unchanged; with Bob gone the list holds no
        // rows at all.
        shadowOf(friends).receiveResult(request, shadowOf(detail).getResultCode(), null);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void profileListsTripsThirtyAtATime() throws Exception {
        JSONObject bob = user("Bob");
        befriend(bob);
        int newest = 0;
        // Thirty-one shared trips, one per day of May, and a private one (share 0) on the last
        // day; newest ends with the id of "Ride 31".
        for (int day = 1; day <= 31; day++) {
            newest = trip(bob, "Ride " + day, day, 1);
        }
        trip(bob, "Private", 31, 0);
        Globals.messageManager.getFriendActivity(context);
        ProfileDetail detail = detail(profileIntent(new Profile(friend(bob)))).get();
        ListView list = detail.findViewById(R.id.list_view);
        // The first page: 32 rows are one leading row, 30 trips from "Ride 31" down to "Ride 2",
        // and a footer; the private trip is never listed.
        assertEquals(32, list.getAdapter().getCount());
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("Ride 31", ((TripPreview) list.getItemAtPosition(1)).getName());

        // Position 31 is the footer; clicking it loads the next page, which holds only "Ride 1",
        // so the footer goes and the count stays 32.
        list.getAdapter().getView(31, null, list).performClick();
        idle();
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(32, list.getAdapter().getCount());
        assertEquals("Ride 1", ((TripPreview) list.getItemAtPosition(31)).getName());

        list.performItemClick(null, 1, 0);
        // Opening a trip starts an intent whose data is the trip's portal link followed by the
        // session suffix from session().
        assertEquals("https://www.trips-portal.example/gw_goto.php?item=trip&id=" + newest + session(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedShowsFriendActivityAfterPullToRefresh() throws Exception {
        JSONObject bob = user("Bob");
        befriend(bob);
        int tripId = trip(bob, "Lake loop", 2, 1);
        // An event of Bob's, added through the admin route with no session; dated a day before the
        // trip, it becomes the second feed row.
        fetch(null, "/admin/events", "{\"user_id\":" + bob.getInt("id") + ",\"name\":\"Tour\",\"date\":\"2024.05.01. 09:00:00\","
                + "\"url\":\"http://tours.example/1\",\"from\":\"Pécs\",\"to\":\"Siklós\"}");
        // No sync ran before Main started, so the feed shows its placeholder until the pull.
        Main main = startMain();
        View placeholder = main.findViewById(R.id.feed_placeholder_text_view);
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        refreshFeed(main);
        ListView feed = main.findViewById(R.id.friend_activity_list_view);
        assertEquals(2, feed.getAdapter().getCount());
        assertEquals(View.GONE, placeholder.getVisibility());
        TextView message = feed.getAdapter().getView(0, null, feed).findViewById(R.id.message_text_view);
        // The row joins the owner's name, the distance and the date, rewritten from "2024.05.02.
        // 10:00:00" to "2024-05-02 10:00:00".
        assertEquals("Bob rode 25 km (2024-05-02 10:00:00)", message.getText().toString());
        feed.performItemClick(null, 0, 0);
        assertEquals("https://www.feed-site.example/gw_goto.php?item=trip&id=" + tripId + session(), shadowOf(main).getNextStartedActivity().getDataString());
        // An event row opens the event's own URL, with no session suffix.
        feed.performItemClick(null, 1, 1);
        assertEquals("http://tours.example/1", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void likeFriendTripFromFeed() throws Exception {
        JSONObject bob = user("Bob");
        befriend(bob);
        int tripId = trip(bob, "Lake loop", 2, 1);
        Globals.messageManager.getFriendActivity(context);
        ListView feed = startMain().findViewById(R.id.friend_activity_list_view);
        // The like's outcome is not in place after one idle, so await polls the adapter item; then
        // the local row and the server's activity answer must both say liked.
        likeButton(feed, 0).performClick();
        await(() -> ((FriendTrip) feed.getAdapter().getItem(0)).isLiked());
        assertTrue(Globals.dbHelper.mFriendTripsDao.getFriendTrip(tripId).isLiked());
        JSONObject activity = new JSONObject(fetch(ann, "/api/friends/activity", null));
        assertTrue(activity.getJSONArray("trips").getJSONObject(0).getBoolean("liked"));
    }

    @Test
    public void searchSkipsShortAndRepeatedTextAndNeedsNetwork() throws Exception {
        JSONObject dora = user("Dora");
        Main main = startMain();
        // With no active network the friends button only shows a toast and starts nothing.
        online(false);
        main.findViewById(R.id.friends_button).performClick();
        idle();
        assertToast(R.string.toast_message_check_internet);
        assertNull(shadowOf(main).getNextStartedActivity());
        online(true);

        FriendsActivity friends = openFriends(main);
        // search returns the same results list on every call, so results keeps showing later
        // searches.
        ListView results = search(friends, "xyz");
        assertEquals(0, results.getAdapter().getCount());
        search(friends, "dora");
        assertEquals(ProfileStatus.STRANGER, profile(results, 0).getStatus());
        // text that settles on the last search is not sent again
        ask(dora, "request", ann);
        EditText field = friends.findViewById(R.id.search_edit_text);
        // "dor" is replaced by "dora" before the 500 ms pass, so the settled text equals the last
        // search and the STRANGER row stays, though Dora has now asked Ann.
        field.setText("dor");
        search(friends, "dora");
        assertEquals(ProfileStatus.STRANGER, profile(results, 0).getStatus());
        // two characters clear the results at once, and the same text typed again searches again
        field.setText("do");
        assertEquals(0, results.getAdapter().getCount());
        // After the clearing, "dora" counts as new text and is sent again, finding Dora's one row.
        search(friends, "dora");
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    public void profileActionsNeedProfileConfirmationAndLiveRequest() throws Exception {
        // Without EXTRA_PROFILE in its intent, ProfileDetail finishes during create.
        assertTrue(Robolectric.buildActivity(ProfileDetail.class).create().get().isFinishing());

        // "No" keeps the friendship
        JSONObject bob = user("Bob");
        befriend(bob);
        JSONObject cecil = user("Cecil");
        ask(cecil, "request", ann);
        Globals.messageManager.getFriendActivity(context);
        ActivityController<ProfileDetail> detail = detail(profileIntent(new Profile(friend(bob))));
        detail.get().findViewById(R.id.negative_button).performClick();
        // The dialog's negative button leaves the server and local status untouched, and the
        // screen then reports RESULT_CANCELED.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, statusOfAnnFor(bob));
        assertEquals(FriendStatus.FRIENDSHIP, friend(bob).getStatus());
        detail.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail.get()).getResultCode());
        close(detail);

        // a request withdrawn before it is accepted: the confirmation is kept, then dropped by the sync
        ask(cecil, "decline", ann);
        // The server refuses the accept: an error toast shows, the button keeps its label, and the
        // local row stays REQUEST_CONFIRMED until confirmFriendRequests removes it.
        Button positive = detail(profileIntent(new Profile(friend(cecil)))).get().findViewById(R.id.positive_button);
        positive.performClick();
        idle();
        assertToast(R.string.operation_error);
        assertLabel(R.string.accept_request, positive);
        assertEquals(FriendStatus.REQUEST_CONFIRMED, friend(cecil).getStatus());
        Globals.messageManager.confirmFriendRequests();
        assertNull(friend(cecil));
    }

    @Test
    public void feedNeedsNetworkLoginAndFriendship() throws Exception {
        JSONObject bob = user("Bob");
        befriend(bob);
        // Ann likes "Hill" on the server before the sync, so the feed loads it already liked; Hill
        // (day 3) is row 0 and Lake (day 2) row 1.
        int liked = trip(bob, "Hill", 3, 1);
        fetch(ann, "/api/trips/like", "{\"trip_id\":" + liked + "}");
        int other = trip(bob, "Lake", 2, 1);
        Globals.messageManager.getFriendActivity(context);
        Main main = startMain();
        ListView feed = main.findViewById(R.id.friend_activity_list_view);
        assertEquals(2, feed.getAdapter().getCount());

        online(false);
        refreshFeed(main);
        assertToast(R.string.toast_message_check_internet);
        // an already-liked trip ignores presses; another needs the network
        int toasts = ShadowToast.shownToastCount();
        // Toasts are counted, not read: the liked row's press adds none, the other row's press
        // adds exactly one.
        likeButton(feed, 0).performClick();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        likeButton(feed, 1).performClick();
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        online(true);

        // once the friendship has ended the server refuses the like
        ask(bob, "delete", ann);
        // likeTrip returns false when the server refuses, and the local row stays unliked.
        assertFalse(Globals.messageManager.likeTrip(other));
        assertFalse(Globals.dbHelper.mFriendTripsDao.getFriendTrip(other).isLiked());

        // logged out, a refresh fetches nothing; logged in, it drops the former friend's trips
        Globals.websiteUserId = -1;
        // With the id set to -1 the two old rows survive the refresh unchanged.
        refreshFeed(main);
        assertEquals(2, feed.getAdapter().getCount());
        Globals.websiteUserId = ann.getInt("id");
        // With Ann's id restored, the refresh drops Bob's trips, leaving the feed with no adapter
        // at all and the placeholder shown.
        refreshFeed(main);
        assertNull(feed.getAdapter());
        assertEquals(View.VISIBLE, main.findViewById(R.id.feed_placeholder_text_view).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    private Main startMain() {
        // setup() runs create, start and resume; idle then runs what those posted.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    private FriendsActivity openFriends(Main main) {
        main.findViewById(R.id.friends_button).performClick();
        friendsRequest = shadowOf(main).getNextStartedActivity();
        // The friends screen is built from the exact intent Main started, so any extras Main put
        // on it reach the screen.
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, friendsRequest).setup().get();
        idle();
        return friends;
    }

    private static View badge(Main main) {
        // get() throws if Main holds no MainTabProfileFragment.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainTabProfileFragment)
                .findFirst().get().getView().findViewById(R.id.badge_view);
    }

    /** Types into the search field (opened if needed) and lets the 500 ms pause pass. */
    private static ListView search(FriendsActivity friends, String text) {
        EditText field = friends.findViewById(R.id.search_edit_text);
        // The field is hidden until the action-bar view tagged SEARCH is pressed; later calls find
        // it open and skip that.
        if (field.getVisibility() != View.VISIBLE) {
            friends.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.SEARCH).performClick();
        }
        field.setText(text);
        // idleFor moves the looper's clock 500 ms ahead, so work the screen delayed by up to that
        // long runs before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return friends.findViewById(R.id.search_listView);
    }

    private static Profile profile(ListView list, int position) {
        return (Profile) list.getAdapter().getItem(position);
    }

    private Intent profileIntent(Profile profile) {
        return new Intent(context, ProfileDetail.class).putExtra(ProfileDetail.EXTRA_PROFILE, profile);
    }

    /**
     * Returns the controller rather than the activity so close() can later drive the rest of its
     * lifecycle.
     */
    private static ActivityController<ProfileDetail> detail(Intent intent) {
        ActivityController<ProfileDetail> detail = Robolectric.buildActivity(ProfileDetail.class, intent).setup();
        idle();
        return detail;
    }

    private static void close(ActivityController<?> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static View likeButton(ListView feed, int position) {
        return feed.getAdapter().getView(position, null, feed).findViewById(R.id.like_button);
    }

    /** Pulls the feed down and waits for the loader's result. */
    private static void refreshFeed(Main main) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it does what a pull gesture triggers, without simulating touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.feed_fragment_swipe_refresh_layout))).onRefresh();
        // Main's loader under id 888 is read after the refresh; await waits until it reports no
        // task started.
        FriendActivityLoader loader = (FriendActivityLoader) LoaderManager.getInstance(main).<Boolean>getLoader(888);
        await(() -> !loader.isTaskStarted());
    }

    private static void await(BooleanSupplier check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Idles, then checks; each failed check asserts the 15 s deadline has not passed and
        // sleeps 20 ms, giving unfinished work time before the next idle delivers its posted
        // results.
        for (idle(); !check.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void assertLabel(int id, View view) {
        assertEquals(context.getString(id), ((TextView) view).getText().toString());
    }

    private void assertToast(int id) {
        assertEquals(context.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private void online(boolean online) {
        // A connected Wi-Fi network info means online; null leaves no active network.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private static String session() {
        // The suffix the app appends to the links it opens, built from the session in Globals.
        return "&user_id=" + Globals.websiteUserId + "&token=" + Globals.websiteToken;
    }

    private static Friend friend(JSONObject user) throws Exception {
        // The local database row for that user, or null once the row is gone.
        return Globals.dbHelper.mFriendsDao.getFriend(user.getInt("id"));
    }

    /** Registers "<name>" (e-mail "<name>@x.hu", password "pw"); returns its login object with id and token. */
    private JSONObject user(String name) throws Exception {
        return new JSONObject(fetch(null, "/api/register", "{\"email\":\"" + name.toLowerCase() + "@x.hu\",\"password\":\"pw\",\"name\":\""
                + name + "\",\"city\":\"Pécs\"}"));
    }

    /** POST /api/friends/{action} by one user about another. */
    private void ask(JSONObject caller, String action, JSONObject other) throws Exception {
        // Goes through this class's fetch with a body, so it is a POST and fails the test on any
        // status but 200.
        fetch(caller, "/api/friends/" + action, "{\"friend_id\":" + other.getInt("id") + "}");
    }

    private void befriend(JSONObject other) throws Exception {
        // The other user asks first, then Ann confirms, giving a friendship on both sides.
        ask(other, "request", ann);
        ask(ann, "confirm", other);
    }

    /** A 25 km trip of the owner on the given day of May 2024; returns its server id. */
    private int trip(JSONObject owner, String name, int day, int share) throws Exception {
        // Day 2 gives "2024.05.02. 10:00:00"; share 1 lists the trip for friends, share 0 keeps it
        // out of a profile's list.
        JSONObject body = new JSONObject().put("name", name).put("date", String.format("2024.05.%02d. 10:00:00", day))
                .put("distance", 25.0).put("duration", 3600).put("avg_speed", 20).put("max_speed", 40).put("share", share);
        return new JSONObject(fetch(owner, "/api/trips", body.toString())).getInt("id");
    }

    /** Ann as the viewer's search shows her: 0 stranger, 1 requested, 2 requesting, 3 friends. */
    private int statusOfAnnFor(JSONObject viewer) throws Exception {
        // Assumes the search for "ann" returns Ann as its first row.
        return new JSONArray(fetch(viewer, "/api/users/search?q=ann", null)).getJSONObject(0).getInt("status");
    }

    /** GET without a body, POST with one; the caller's id and token go in the query. */
    private String fetch(JSONObject caller, String path, String body) throws Exception {
        // Example: caller id 7 with path "/api/users/search?q=ann" gives
        // "/api/users/search?q=ann&user_id=7&token=…"; a null caller adds nothing. Unlike the base
        // fetch, http() asserts 200 instead of returning null.
        String query = caller == null ? "" : (path.contains("?") ? "&" : "?") + "user_id=" + caller.getInt("id") + "&token=" + caller.getString("token");
        return http(body == null ? "GET" : "POST", path + query, body);
    }
}
