/*
 * End-to-end tests of Main's News, Tours and Companies tabs against a test server that the seed
 * helper fills through its /admin endpoints. Each test seeds JSON and starts Main so the sync
 * loads it. It then reads the list adapters, taps rows and dialogs, and checks started intents,
 * SharedPreferences, the local DAO and the server's company data. AsyncTasks run inline, and a
 * static refresh-task instance is cleared after each test. Work the app does on plain threads is
 * waited for by runAndJoinAppThreads, and pull-to-refresh is driven by calling the refresh
 * listener directly.
 */
package com.valdefen.valdefen;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.fragments.MainTabTripsFragment;
import com.valdefen.valdefen.fragments.companies.MainTabCompaniesFragment;
import com.valdefen.valdefen.fragments.news.MainTabNewsFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.objects.rss.Banner;
import com.valdefen.valdefen.objects.rss.NewsMessage;
import com.valdefen.valdefen.tasks.RefreshNewsAndTripsTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The News, Tours and Companies tabs of the Hungarian UI, fed by the sync. */
public class NewsJobsTest extends AppTestBase {
    @Before
    public void hungarian() {
        // AsyncTask work runs inline on the calling thread, so the sync finishes inside the test's
        // own idle calls instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Hungarian is set because these three tabs exist only in that language. In English, Main
        // has just two tabs.
        LanguageManager.setLanguage(SupportedLanguage.HUNGARIAN);
    }

    @After
    public void dropRefreshTask() throws Exception {
        // RefreshNewsAndTripsTask keeps a static field named instance. It is nulled by reflection
        // so the next test does not start with the previous test's task.
        Field instance = RefreshNewsAndTripsTask.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void readNews() throws Exception {
        // Two Hungarian items, the first with a link and the second without, plus one banner whose
        // valid_to lies far ahead.
        seed("news", "[{title:'Tavasz',link:'http://n.example/1',language:'hu'},{title:'Nyár',language:'hu'}]");
        seed("banners", banner("http://ad.example/", "2999-12-31"));
        Main main = startMain();
        ListView list = tab(main, MainTabNewsFragment.class).findViewById(R.id.rss_list_view);
        // The banner URL sits between the two news titles, so banners are mixed into the news
        // list. rows() reports each banner by its URL.
        assertEquals(List.of("Tavasz", "http://ad.example/", "Nyár"), rows(list));

        list.performItemClick(null, 0, 0);
        // Tapping a news row starts an intent whose data is the article link. Tapping the banner
        // row opens the banner's url.
        assertEquals("http://n.example/1", shadowOf(main).getNextStartedActivity().getDataString());
        list.performItemClick(null, 1, 1);
        assertEquals("http://ad.example/", shadowOf(main).getNextStartedActivity().getDataString());

        // pull-to-refresh fetches news added on the server since
        seed("news", "{title:'Ősz',language:'hu'}");
        // Only the new item is seeded. The wait ends when the list reaches 4 rows, and the next
        // assertion shows the item was appended after the existing rows.
        pullToRefresh(tab(main, MainTabNewsFragment.class), R.id.rss_fragment_swipe_refresh_layout, () -> list.getCount() == 4);
        assertEquals(List.of("Tavasz", "http://ad.example/", "Nyár", "Ősz"), rows(list));
    }

    @Test
    public void findTourAndNavigateToMeetingPoint() throws Exception {
        // The first tour's end_date is the all-zero placeholder and its description has
        // surrounding spaces. The second tour has a real end date.
        seed("trip_messages", "[{title:'Balaton kör',description:' Gyere velünk ',content:'Találkozó',lat:'47.5',lon:'19.0',"
                + "date:'2025.06.01.',end_date:'0000.00.00.'},"
                + "{title:'Dunakanyar',description:'Három nap',content:'c',lat:'47.8',lon:'18.9',date:'2025.07.01.',end_date:'2025.07.03.'}]");
        Main main = startMain();
        ListView list = tab(main, MainTabTripsFragment.class).findViewById(R.id.rss_list_view);
        // the placeholder end date counts as none; a real one shows a range
        assertEquals("2025.06.01.\nGyere velünk", rowText(list, 0));
        assertEquals("2025.07.01. - 2025.07.03.\nHárom nap", rowText(list, 1));

        list.performItemClick(null, 0, 0);
        AlertDialog dialog = latestDialog();
        assertEquals("Balaton kör", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The tour dialog's positive button starts navigation to the tour's coordinates, a maps
        // URL with daddr set to 47.5,19.0.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://maps.google.com/maps?daddr=47.5,19.0", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void findNearbyCompanyAndRateIt() throws Exception {
        seedCompanies();
        // A second account rates company 10 with 2 stars directly on the server, so the average
        // checked at the end combines two users.
        JSONObject other = register("bela@example.hu");
        http("POST", "/api/companies/rate?user_id=" + other.getInt("id") + "&token=" + other.getString("token"), "{company_id:10,rating:2}");
        logIn();
        // Category 2 is Szervizek from seedCompanies. It is stored before Main starts so the
        // companies tab opens filtered to it.
        prefs().edit().putInt("selected_category_id", 2).commit();
        // Location permissions are granted so the companies tab can register for location updates
        // when sorting.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The controller is kept, not just the activity, so the test can pause and resume Main
        // later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        Main main = controller.get();

        ListView list = tab(main, MainTabCompaniesFragment.class).findViewById(R.id.company_list_view);
        assertEquals("Szervizek", ((TextView) main.findViewById(R.id.category_value_text_view)).getText().toString());
        assertEquals(List.of("Kerék Bt", "Lánc Kft"), rows(list));
        // the sort button takes the first fix of at most 100 m and orders by distance
        main.findViewById(R.id.sort_button).performClick();
        // A 500 m fix exceeds the 100 m limit and is ignored, so the order stays as loaded.
        locate(500);
        assertEquals(List.of("Kerék Bt", "Lánc Kft"), rows(list));
        // leaving the screen stops the updates, coming back asks again
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // After pausing, the shadow LocationManager holds no listeners, so pausing removed every
        // location update.
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        // A 20 m fix at 47.61, 19.11 is accepted. Lánc Kft at 47.6, 19.1 is far closer than Kerék
        // Bt at 47.5, 19.04, so it moves to the top.
        locate(20);
        assertEquals(List.of("Lánc Kft", "Kerék Bt"), rows(list));

        // After the reorder, row 1 is Kerék Bt, id 10, the company whose rating is checked below.
        list.performItemClick(null, 1, 1);
        rate(latestDialog(), 4);
        // The positive button's upload runs on a raw thread, so the test joins that thread before
        // reading the database and the server.
        runAndJoinAppThreads(() -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
        Company local = company(10);
        assertTrue(local.isSynchronized());
        assertEquals(4, local.getUserRating());
        // This user's 4 stars and the other user's 2 give (4 + 2) / 2 = 3.0 as the local average
        // after the upload.
        assertEquals(3.0, local.getRating(), 0.001);
        // the server's average now counts both users
        assertEquals(3.0, serverCompany(10).getDouble("rating"), 0.001);
        assertEquals(4, serverCompany(10).getInt("user_rating"));
    }

    @Test
    public void newsRules() throws Exception {
        seed("news", "[{title:'Magyar',language:'hu'},{title:'English',language:'en'},"
                + "{title:'Mindenkinek',link:'http://n.example/all'}]");
        seed("banners", "[" + banner("http://old.example/", "2001-01-01") + "," + banner("http://ad.example/", "2999-12-31")
                + "," + banner("http://extra.example/", "2999-12-31") + "]");
        Main main = startMain();
        // news in another language and expired banners are left out
        ListView list = tab(main, MainTabNewsFragment.class).findViewById(R.id.rss_list_view);
        assertEquals(List.of("Magyar", "http://ad.example/", "Mindenkinek", "http://extra.example/"), rows(list));
        // an article without a link does nothing; offline a link is not opened
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void companyRules() throws Exception {
        seedCompanies();
        seed("companies", "{id:12,category_id:3,name:'Bringa Bolt',lat:47.4,lon:19.2,order:1,preferred:true}");
        // 99 matches no seeded category, which sets up the stale-category reset checked next.
        prefs().edit().putInt("selected_category_id", 99).commit();
        Main main = startMain();

        // a stale category resets to all companies, preferred ones first
        assertEquals(0, prefs().getInt("selected_category_id", -1));
        ListView list = tab(main, MainTabCompaniesFragment.class).findViewById(R.id.company_list_view);
        // Bringa Bolt is preferred and so leads, although Kerék Bt has the same order value of 1.
        assertEquals(List.of("Bringa Bolt", "Kerék Bt", "Lánc Kft"), rows(list));

        // a picked category is remembered and filters the list
        main.findViewById(R.id.category_layout).performClick();
        // Item 0 of the picker is Szervizek, id 2, and the pick is written to
        // selected_category_id.
        latestDialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(2, prefs().getInt("selected_category_id", -1));
        assertEquals(List.of("Kerék Bt", "Lánc Kft"), rows(list));

        // a guest is asked to log in; an unchanged rating does nothing
        list.performItemClick(null, 0, 0);
        AlertDialog details = latestDialog();
        // rate() sets 3 stars and taps the link. The newest dialog is then the login prompt,
        // identified by its message string.
        rate(details, 3);
        AlertDialog login = latestDialog();
        assertEquals(main.getString(R.string.dialog_message_login_to_rate), ((TextView) login.findViewById(android.R.id.message)).getText().toString());
        rate(details, 0);
        // assertSame shows that no further dialog was opened by the 0-star attempt.
        assertSame(login, latestDialog());

        // a company deleted on the server goes away on pull-to-refresh
        seed("companies", "{id:11,deleted:1}");
        // The wait ends at one row. With category 2 selected only Kerék Bt remains, and the DAO no
        // longer holds id 11.
        pullToRefresh(tab(main, MainTabCompaniesFragment.class), R.id.companies_fragment_swipe_refresh_layout, () -> list.getCount() == 1);
        assertFalse(Globals.dbHelper.mCompaniesDao.isCompanyExisting(11));
        assertEquals(List.of("Kerék Bt"), rows(list));
    }

    @Test
    public void ratingMadeWhileServerIsUnreachableIsUploadedByNextSync() throws Exception {
        seedCompanies();
        logIn();
        prefs().edit().putInt("selected_category_id", 2).commit();
        Main main = startMain();
        // The unreachable loopback port is set only after Main's first sync has loaded the data,
        // so just the rating upload below fails to reach the server.
        prefs().edit().putString(Globals.PREF_KEY_SERVER_BASE_URL, "http://127.0.0.1:1").commit();

        ((ListView) tab(main, MainTabCompaniesFragment.class).findViewById(R.id.company_list_view)).performItemClick(null, 0, 0);
        rate(latestDialog(), 5);
        runAndJoinAppThreads(() -> click(latestDialog(), DialogInterface.BUTTON_POSITIVE));
        // The rating is kept locally with its synchronized flag false, while the server still has
        // user_rating 0 for this user.
        assertFalse(company(10).isSynchronized());
        assertEquals(5, company(10).getUserRating());
        assertEquals(0, serverCompany(10).getInt("user_rating"));

        // the next sync keeps the pending rating over the server's copy, then uploads it
        prefs().edit().putString(Globals.PREF_KEY_SERVER_BASE_URL, server.getBaseUrl()).commit();
        // The sync button is found inside the action bar by its ActionbarAction.SYNC tag.
        main.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.SYNC).performClick();
        idle();
        assertTrue(company(10).isSynchronized());
        assertEquals(5, company(10).getUserRating());
        // 5.0 is the average of a single rating, this user's, the only one stored for company 10
        // on the server.
        assertEquals(5.0, serverCompany(10).getDouble("rating"), 0.001);
    }

    @Test
    public void companyCategoryDeletedOnServerLeavesPickerAfterSync() throws Exception {
        seedCompanies();
        Main main = startMain();
        // The deletion is seeded after Main has started, so only the manual sync below can pick it
        // up.
        seed("company_categories", "{id:3,deleted:1}");
        main.findViewById(R.id.actionBar).findViewWithTag(ActionbarAction.SYNC).performClick();
        idle();
        main.findViewById(R.id.category_layout).performClick();
        ListView picker = latestDialog().getListView();
        // Boltok, id 3, is gone from the picker, leaving Szervizek as its only item.
        assertEquals(1, picker.getCount());
        assertEquals("Szervizek", picker.getAdapter().getItem(0));
    }

    /**
     * Builds Main through Robolectric's full setup, then idles so the start-up work finishes
     * before any tab is read.
     */
    private static Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /**
     * Builds banner JSON valid from 2000-01-01 up to validTo. A validTo in the past makes the
     * banner expired, as newsRules uses.
     */
    private static String banner(String url, String validTo) {
        return "{image:'/files/b.png',valid_from:'2000-01-01',valid_to:'" + validTo + "',url:'" + url + "'}";
    }

    private void seedCompanies() throws Exception {
        // Only category 2 is marked evaluable, and both companies belong to it, with order 1 and
        // 2.
        seed("company_categories", "[{id:2,name:'Szervizek',evaluable:true,order:1},{id:3,name:'Boltok',order:2}]");
        seed("companies", "[{id:10,category_id:2,name:'Kerék Bt',lat:47.5,lon:19.04,order:1},{id:11,category_id:2,name:'Lánc Kft',lat:47.6,lon:19.1,order:2}]");
    }

    private void seed(String collection, String json) throws Exception {
        // Posts the JSON to the test server's /admin/<collection> endpoint. A single object or an
        // array is passed through unchanged.
        http("POST", "/admin/" + collection, json);
    }

    private JSONObject register(String email) throws Exception {
        // The response is parsed as a JSON object, and callers read its id and token.
        return new JSONObject(http("POST", "/api/register", "{email:'" + email + "',password:'pw',name:'" + email + "'}"));
    }

    private void logIn() throws Exception {
        register("anna@example.hu");
        // Logs in through the app's message manager, so later calls that use Globals.websiteUserId
        // and websiteToken act as this user.
        assertTrue(Globals.messageManager.login("anna@example.hu", "pw"));
    }

    private JSONObject serverCompany(int id) throws Exception {
        // Queries as the logged-in user, so user_rating in the result is that user's own rating. A
        // missing id fails the test.
        JSONArray companies = new JSONObject(http("GET", "/api/companies?user_id=" + Globals.websiteUserId
                + "&token=" + Globals.websiteToken, null)).getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            if (companies.getJSONObject(i).getInt("id") == id) return companies.getJSONObject(i);
        }
        throw new AssertionError("no company " + id);
    }

    private static Company company(int id) {
        // Reads the local database rather than the server. get() throws if no company has the id.
        return Globals.dbHelper.mCompaniesDao.getCompanies(false).getCompanyList().stream().filter(c -> c.getId() == id).findFirst().get();
    }

    private static View tab(Main main, Class<? extends Fragment> type) {
        // Returns the root view of the first fragment of the given type, so view lookups stay
        // within that tab.
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private static void pullToRefresh(View tab, int id, BooleanSupplier done) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it triggers the refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab.findViewById(id))).onRefresh();
        // Polls every 20 ms, calling idle each round, until the condition holds. After 15 s the
        // assertion fails the test.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("refresh timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Runs the action, then waits for the raw threads (the app's "Thread-N") it started. */
    private static void runAndJoinAppThreads(Runnable action) throws InterruptedException {
        // A snapshot of the threads taken before the action means only threads it created are
        // joined. Each new thread with the default Thread- name prefix gets up to 15 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(15000);
        }
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Adapter items are news, banners or companies. Any other type fails the Company cast
            // with a ClassCastException.
            rows.add(item instanceof NewsMessage ? ((NewsMessage) item).getTitle()
                    : item instanceof Banner ? ((Banner) item).getUrl() : ((Company) item).getName());
        }
        return rows;
    }

    private static String rowText(ListView list, int row) {
        // Inflates the row afresh with a null convertView and reads its description view.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.description_text_view)).getText().toString();
    }

    private void locate(float accuracy) {
        // The fix sits next to Lánc Kft and is stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.61);
        location.setLongitude(19.11);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Sets the stars in the open company dialog and taps its rate link. */
    /** Sets the stars in a company dialog and taps its rate link. */
    private static void rate(AlertDialog details, int stars) {
        RatingBar bar = ratingBar(details.getWindow().getDecorView());
        bar.setRating(stars);
        // The rate link is taken to be the view right after the RatingBar in the same parent, so
        // the layout must keep that order.
        ViewGroup layout = (ViewGroup) bar.getParent();
        layout.getChildAt(layout.indexOfChild(bar) + 1).performClick();
        idle();
    }

    private static RatingBar ratingBar(View view) {
        // Searches the view tree depth first and returns null when it holds no RatingBar.
        if (view instanceof RatingBar) return (RatingBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar bar = ratingBar(((ViewGroup) view).getChildAt(i));
            if (bar != null) return bar;
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        // Casts Robolectric's latest shown dialog, which must be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private SharedPreferences prefs() {
        // Opens the app's main preference file, which holds selected_category_id and the server
        // base URL.
        return context.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
