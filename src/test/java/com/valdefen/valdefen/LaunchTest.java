/*
 * Drives the app's cold start under Robolectric and checks where it lands. The first test follows
 * the launcher intent through DispatcherActivity and SplashScreen into Main. It then launches
 * again to see the splash skipped, and checks Main's tabs. The second test writes a database at
 * schema version 10 by hand and opens it through DatabaseManager, so the upgrade has to carry the
 * old trip, its location point and its picture over.
 */
package com.valdefen.valdefen;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.material.tabs.TabLayout;
import com.valdefen.valdefen.activities.DispatcherActivity;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.SplashScreen;
import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Trip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherGoesThroughSplashToMainOnProfileTab() {
        // The launch intent from the package manager is handed to DispatcherActivity, so it gets
        // the same action and categories that a home-screen tap would give it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, launch).setup().get();
        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next).setup().get();
        // Robolectric's main looper is paused, so time is moved forward 2.5 s to let the splash
        // screen's delayed start of Main run before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // a second start skips the splash screen
        DispatcherActivity again = Robolectric.buildActivity(DispatcherActivity.class, launch).setup().get();
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Main is built from the exact intent the splash screen started, so any extras the splash
        // put on it reach Main here.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, main).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        // Of the two tabs, index 1 (the second) is selected on arrival, the profile tab the test
        // name refers to. With no login done, websiteUserId is expected to be -1.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(-1, Globals.websiteUserId);
    }

    @Test
    public void startUpgradesAVersion10DatabaseKeepingItsTrips() {
        // the tables a version-10 install had, as onUpgrade's steps show them
        context.deleteDatabase("ValdeFenDB");
        // Deleting the file first means the CREATE TABLE statements below cannot fail on tables
        // that already exist in a file of that name.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ValdeFenDB"), null);
        old.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, startDate TEXT NOT NULL, "
                + "distance INTEGER NOT NULL, shared INTEGER NOT NULL, duration INTEGER NOT NULL DEFAULT 0, maxSpeed INTEGER NOT NULL DEFAULT 0, "
                + "synchronized INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, shareType INTEGER NOT NULL DEFAULT 0, token TEXT, "
                + "timeStamp TEXT NOT NULL DEFAULT '2014.01.01. 00:00:00', serverPhotoCount INTEGER NOT NULL DEFAULT 0, bikeId INTEGER)");
        old.execSQL("CREATE TABLE locationItems (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL, lat TEXT NOT NULL, lon TEXT NOT NULL, "
                + "accuracy TEXT NOT NULL, tripFK INTEGER NOT NULL, speed INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("CREATE TABLE rssMessages (title TEXT, description TEXT, link TEXT, content TEXT)");
        old.execSQL("CREATE TABLE friends (id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, status INTEGER NOT NULL, hasAvatar INTEGER NOT NULL, birthDate TEXT, city TEXT)");
        old.execSQL("CREATE TABLE friendTrips (id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, shareType INTEGER NOT NULL, startDate TEXT NOT NULL, "
                + "duration INTEGER NOT NULL, distance INTEGER NOT NULL, averageSpeed INTEGER NOT NULL, maxSpeed INTEGER NOT NULL, friendFK INTEGER NOT NULL, bike TEXT)");
        old.execSQL("CREATE TABLE tripPicturesTable (id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, date TEXT, lat REAL, lon REAL, status INTEGER NOT NULL, tripFK INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE bikes (id INTEGER PRIMARY KEY NOT NULL, manufacturer TEXT NOT NULL, style TEXT NOT NULL, model TEXT, deleted INTEGER NOT NULL)");
        // Only the columns without defaults are given, plus shared and token. The rest take the
        // version-10 defaults, as an old install would have stored them. The token tok7 is how the
        // trip is found again after the upgrade.
        old.execSQL("INSERT INTO trips (id, name, startDate, distance, shared, token) VALUES (7, 'Old ride', '2015.05.01. 10:00:00', 12000, 1, 'tok7')");
        old.execSQL("INSERT INTO locationItems (date, lat, lon, accuracy, tripFK) VALUES ('2015.05.01. 10:00:00', '47.5', '19.0', '5', 7)");
        // This picture row points at trip 7, and it is what hasPhotos() is expected to report
        // after the upgrade.
        old.execSQL("INSERT INTO tripPicturesTable (link, status, tripFK) VALUES ('p.jpg', 0, 7)");
        // Setting user_version to 10 makes the next open see an old schema. Closing the connection
        // releases the file before DatabaseManager opens it.
        old.setVersion(10);
        old.close();

        // opened as the app's start opens it
        DatabaseManager db = new DatabaseManager(context).open();
        Trip trip = db.mTripsDao.getTripByToken("tok7");
        assertEquals("Old ride", trip.getName());
        assertEquals(12000, trip.getDistance());
        // The single locationItems row must still point at the trip's id once the upgrade is done.
        assertTrue(trip.isShared() && trip.hasPhotos());
        assertEquals(1, db.mLocationItemsDao.getLocationItems(trip.getId()).getLocationItems().size());
    }
}
