/*
 * Owns the app's SQLite database. open or openForTest builds a helper whose getWritableDatabase
 * call creates or upgrades the file, and only then does init give every DAO field the same
 * database handle plus a reference back to this manager. The inner helper holds two schema
 * definitions that must end at the same table layout: the full CREATE statements run on a fresh
 * file, and an ordered chain of version steps run on an existing one. Around that sit a copy of
 * the database file to external storage and a recovery pass. The recovery pass turns stored
 * location items into new trip rows for each key the location DAO reports as recoverable.
 */
package com.valdefen.valdefen.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.valdefen.valdefen.database.dao.BannersDao;
import com.valdefen.valdefen.database.dao.BannersDaoImpl;
import com.valdefen.valdefen.database.dao.BikesDao;
import com.valdefen.valdefen.database.dao.BikesDaoImpl;
import com.valdefen.valdefen.database.dao.CompaniesDao;
import com.valdefen.valdefen.database.dao.CompaniesDaoImpl;
import com.valdefen.valdefen.database.dao.CompanyCategoriesDao;
import com.valdefen.valdefen.database.dao.CompanyCategoriesDaoImpl;
import com.valdefen.valdefen.database.dao.FriendEventsDao;
import com.valdefen.valdefen.database.dao.FriendEventsDaoImpl;
import com.valdefen.valdefen.database.dao.FriendTripsDao;
import com.valdefen.valdefen.database.dao.FriendTripsDaoImpl;
import com.valdefen.valdefen.database.dao.FriendsDao;
import com.valdefen.valdefen.database.dao.FriendsDaoImpl;
import com.valdefen.valdefen.database.dao.LocationItemsDao;
import com.valdefen.valdefen.database.dao.LocationItemsDaoImpl;
import com.valdefen.valdefen.database.dao.NewsMessagesDao;
import com.valdefen.valdefen.database.dao.NewsMessagesDaoImpl;
import com.valdefen.valdefen.database.dao.TripCampaignCategoriesDao;
import com.valdefen.valdefen.database.dao.TripCampaignCategoriesDaoImpl;
import com.valdefen.valdefen.database.dao.TripCategoriesDao;
import com.valdefen.valdefen.database.dao.TripCategoriesDaoImpl;
import com.valdefen.valdefen.database.dao.TripMessagesDao;
import com.valdefen.valdefen.database.dao.TripMessagesDaoImpl;
import com.valdefen.valdefen.database.dao.TripPicturesDao;
import com.valdefen.valdefen.database.dao.TripPicturesDaoImpl;
import com.valdefen.valdefen.database.dao.TripsDao;
import com.valdefen.valdefen.database.dao.TripsDaoImpl;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;
import com.valdefen.valdefen.statics.FileManager;
import com.valdefen.valdefen.statics.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DatabaseManager {

    /**
     * Schema version handed to SQLiteOpenHelper. A file stored with a lower number gets onUpgrade
     * from its own version, so raising this needs a matching "oldVersion < N" step and the same
     * change in onCreate.
     */
    private static final int DATABASE_VERSION = 27;
    private static final String DATABASE_NAME = "ValdeFenDB";
    /**
     * Built once, when the class loads, from the external storage root. getBackupDatabaseFile
     * creates the folder on demand and names a file DATABASE_NAME inside it.
     */
    public static final String DB_EXPORT_FOLDER = Environment.getExternalStorageDirectory()
            .toString() + "/ValdeFen/data_backup";
    /**
     * A separate file name, so openForTest and deleteTestDatabase work on their own file and not
     * on the live database.
     */
    private static final String TEST_DATABASE_NAME = DATABASE_NAME + "_Test";

    /**
     * All DAO fields stay null until open or openForTest runs init, and every such call replaces
     * all of them with new instances.
     */
    public TripsDao mTripsDao;
    public TripPicturesDao mTripPicturesDao;
    public LocationItemsDao mLocationItemsDao;
    public NewsMessagesDao mNewsMessagesDao;
    public FriendsDao mFriendsDao;
    public BikesDao mBikesDao;
    public FriendTripsDao mFriendTripsDao;
    public TripMessagesDao mTripMessagesDao;
    public FriendEventsDao mFriendEventsDao;
    public CompanyCategoriesDao mCompanyCategoriesDao;
    public CompaniesDao mCompaniesDao;
    public BannersDao mBannersDao;
    public TripCategoriesDao mTripCategoriesDao;
    public TripCampaignCategoriesDao mTripCampaignCategoriesDao;

    private final Context mContext;
    /**
     * Set by open or openForTest, and each of them creates a new helper for its file name.
     */
    private DatabaseHelper mDbHelper;

    public DatabaseManager(Context context) {
        mContext = context;
    }

    /**
     * getWritableDatabase creates or upgrades the file before init runs, so the DAOs always start
     * on the current schema. If the file cannot be opened it throws SQLiteException, and on a
     * first call the DAO fields stay null. Returns this so a caller can chain open with a DAO
     * access.
     */
    public DatabaseManager open() throws SQLiteException {
        mDbHelper = new DatabaseHelper(mContext, DATABASE_NAME);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        init(db);
        return this;
    }

    /**
     * Same steps as open, but against the test file name, so onCreate or onUpgrade run on that
     * file independently of the live one.
     */
    public DatabaseManager openForTest() throws SQLiteException {
        mDbHelper = new DatabaseHelper(mContext, TEST_DATABASE_NAME);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        init(db);
        return this;
    }

    /**
     * Removes the test database file by name through Context, so the next openForTest finds no
     * file and runs onCreate from scratch.
     */
    public void deleteTestDatabase() {
        mContext.deleteDatabase(TEST_DATABASE_NAME);
    }

    /**
     * Creates the backup folder, with any missing parents, when it is absent. The returned File is
     * only a path to DATABASE_NAME inside DB_EXPORT_FOLDER; nothing is written to it here.
     */
    public File getBackupDatabaseFile() {
        File dbFolder = new File(DB_EXPORT_FOLDER);

        if (!dbFolder.exists()) {
            dbFolder.mkdirs();
        }

        return new File(dbFolder, DATABASE_NAME);
    }

    /**
     * Finds the live database file by name through Context and copies it onto the backup path. An
     * IOException is logged and turned into false; any other exception type is not caught here.
     */
    public final boolean backupDatabase() {
        File dbFile = mContext.getDatabasePath(DATABASE_NAME);
        File backupFile = getBackupDatabaseFile();

        try {
            FileManager.copyFile(dbFile, backupFile);
            return true;
        } catch (IOException e) {
            Logger.logError("Error backing up database: " + e.getMessage());
            return false;
        }
    }

    /**
     * Each key from getRecoverableTripFKs is tried on its own. A failure is logged and reported,
     * then the loop moves on, so the return value counts only successes. Example: keys 12, 15 and
     * 20, where key 15 has a single location item, give a count of 2. open must have run first,
     * since this uses the DAO fields.
     */
    public int recoverTrips() {
        int recoveredTripCount = 0;

        for (Integer problematicTripId : mLocationItemsDao.getRecoverableTripFKs()) {
            try {
                recoverTrip(problematicTripId);
                recoveredTripCount++;
            } catch (Exception e) {
                Logger.logError("Error recovering trip: " + problematicTripId);
                // A websiteUserId of -1 is reported as no logged-in user; any other value is sent
                // as its decimal text.
                String userIdString = Globals.websiteUserId != -1 ? "" + Globals.websiteUserId : "Not logged in...";
                // recoverTrip throws bare Exceptions without a message, so a null message is
                // replaced by an empty string before reporting.
                String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                Logger.reportTripRecoveryError(userIdString, Globals.dateFormatter.format(new Date()), errorMsg);
            }
        }

        return recoveredTripCount;
    }

    /**
     * Builds a new trips row from the location items stored under tripId, then moves those items,
     * and any pictures, to the new row's id. Every failure is signalled by throwing, so that
     * recoverTrips can count and report it.
     */
    private void recoverTrip(int tripId) throws Exception {
        LocationItemList locationItemList = mLocationItemsDao.getLocationItems(tripId);

        // Zero or one point cannot make a trip. Those items are deleted before the throw, so this
        // key's location items are removed even though the trip counts as failed.
        if (locationItemList.getLocationItems().size() < 2) {
            mLocationItemsDao.deleteLocationItems(tripId);
            throw new Exception();
        }

        // Trip.recoverTrip builds the trip from the item list. A null result is handled like too
        // few points, except that the items are kept.
        Trip trip = Trip.recoverTrip(locationItemList);

        if (trip == null) {
            throw new Exception();
        }

        // The pictures are still stored under the old key at this point, so they are counted by
        // tripId before anything is re-pointed.
        int tripPictureCount = mTripPicturesDao.getTripPictureCountFromTripId(tripId);
        trip.setHasPhoto(tripPictureCount > 0);

        // The insert must come before the key updates, because the new row id is the value the
        // items and pictures are moved to; the row id is narrowed from long to int. Example: for
        // tripId 12, insertTrip returns 57, then every location item with tripFK 12 gets tripFK
        // 57.
        int recoveredTripId = (int) mTripsDao.insertTrip(trip);
        trip.setId(recoveredTripId);

        mLocationItemsDao.updateLocationItemsFK(tripId, recoveredTripId);
        // Picture keys are moved only when the trip reports photos; the picture count above fed
        // setHasPhoto.
        if (trip.hasPhotos()) {
            mTripPicturesDao.updateTripPicturesFK(tripId, recoveredTripId);
        }
    }

    /**
     * Every DAO gets the same open handle and this manager. It is called only after
     * getWritableDatabase, so no DAO exists before the schema is current.
     */
    private void init(SQLiteDatabase db) {
        mTripsDao = new TripsDaoImpl(db, this);
        mTripPicturesDao = new TripPicturesDaoImpl(db, this);
        mLocationItemsDao = new LocationItemsDaoImpl(db, this);
        mNewsMessagesDao = new NewsMessagesDaoImpl(db, this);
        mFriendsDao = new FriendsDaoImpl(db, this);
        mFriendTripsDao = new FriendTripsDaoImpl(db, this);
        mBikesDao = new BikesDaoImpl(db, this);
        mTripMessagesDao = new TripMessagesDaoImpl(db, this);
        mFriendEventsDao = new FriendEventsDaoImpl(db, this);
        mCompanyCategoriesDao = new CompanyCategoriesDaoImpl(db, this);
        mCompaniesDao = new CompaniesDaoImpl(db, this);
        mBannersDao = new BannersDaoImpl(db, this);
        mTripCategoriesDao = new TripCategoriesDaoImpl(db, this);
        mTripCampaignCategoriesDao = new TripCampaignCategoriesDaoImpl(db, this);
    }

    /**
     * An inner, non-static class, so onUpgrade can reach mContext and the enclosing manager.
     */
    private class DatabaseHelper extends SQLiteOpenHelper{

        /**
         * No cursor factory is given, so cursors are the platform default. DATABASE_VERSION
         * compared with the stored version decides whether onCreate, onUpgrade or neither runs for
         * this file.
         */
        DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        /**
         * Runs only for a file that has no schema yet. SQLiteOpenHelper then records
         * DATABASE_VERSION and skips onUpgrade, so these statements must describe the same final
         * layout the upgrade chain reaches.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // trips as the upgrade chain leaves it: the table rebuilt at step 11, plus description
            // from step 12 and categoryId and campaignCategoryId from step 26.
            String createTripsTableSql =
                    "CREATE TABLE IF NOT EXISTS trips ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "startDate TEXT NOT NULL, "
                    + "duration INTEGER NOT NULL, "
                    + "distance INTEGER NOT NULL, "
                    + "shared INTEGER NOT NULL, "
                    + "maxSpeed INTEGER NOT NULL, "
                    + "synchronized INTEGER NOT NULL, "
                    + "status INTEGER NOT NULL, "
                    + "shareType INTEGER NOT NULL, "
                    + "token TEXT, "
                    + "timeStamp TEXT NOT NULL, "
                    + "bikeId INTEGER, "
                    + "serverPhotoCount INTEGER NOT NULL, "
                    + "description TEXT, "
                    + "categoryId INTEGER, "
                    + "campaignCategoryId INTEGER);";

            // tripFK holds a trips id. recoverTrip and upgrade step 11 both rewrite it when a trip
            // gets a new id.
            String createLocationItemsTableSql =
                    "CREATE TABLE IF NOT EXISTS locationItems ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date TEXT NOT NULL, "
                    + "lat TEXT NOT NULL, "
                    + "lon TEXT NOT NULL, "
                    + "accuracy TEXT NOT NULL, "
                    + "speed INTEGER NOT NULL, "
                    + "alt INTEGER NOT NULL, "
                    + "tripFK INTEGER NOT NULL, "
                    + "FOREIGN KEY (tripFK) "
                        + "REFERENCES trips (id));";

            // No key column, so rows are not unique by any field. Existing files reach this table
            // by renaming rssMessages at step 15, with language and imageLink added at step 17.
            String createNewsMessagesTableSql =
                    "CREATE TABLE IF NOT EXISTS newsMessages ("
                    + "title TEXT, "
                    + "description TEXT, "
                    + "link TEXT, "
                    + "content TEXT, "
                    + "language TEXT, "
                    + "imageLink TEXT);";

            // id is declared without AUTOINCREMENT, and friendTrips and friendEvents point to it
            // through friendFK.
            String createFriendsTableSql =
                    "CREATE TABLE IF NOT EXISTS friends ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "status INTEGER NOT NULL, "
                    + "hasAvatar INTEGER NOT NULL, "
                    + "birthDate TEXT, "
                    + "city TEXT);";

            // bike and liked are the columns that steps 10 and 19 add to the friendTrips table
            // created at step 8; liked defaults to 0.
            String createFriendTripsTableSql =
                    "CREATE TABLE IF NOT EXISTS friendTrips ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "shareType INTEGER NOT NULL, "
                    + "startDate TEXT NOT NULL, "
                    + "duration INTEGER NOT NULL, "
                    + "distance INTEGER NOT NULL, "
                    + "averageSpeed INTEGER NOT NULL, "
                    + "maxSpeed INTEGER NOT NULL, "
                    + "bike TEXT, "
                    + "liked INTEGER NOT NULL DEFAULT 0, "
                    + "friendFK INTEGER NOT NULL, "
                    + "FOREIGN KEY (friendFK) "
                        + "REFERENCES friends (id));";

            String createFriendEventsTableSql =
                    "CREATE TABLE IF NOT EXISTS friendEvents ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "startDate TEXT NOT NULL, "
                    + "distance INTEGER NOT NULL, "
                    + "description TEXT, "
                    + "colImage TEXT, "
                    + "colfrom TEXT, "
                    + "colto TEXT, "
                    + "colurl TEXT, "
                    + "friendFK INTEGER NOT NULL, "
                    + "FOREIGN KEY (friendFK) "
                    + "REFERENCES friends (id));";

            String createBikesTableSql =
                    "CREATE TABLE IF NOT EXISTS bikes ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "manufacturer TEXT NOT NULL, "
                    + "style TEXT NOT NULL, "
                    + "model TEXT, "
                    + "deleted INTEGER NOT NULL);";

            // remoteLink matches the column step 13 adds. Rows with status 2 and a null remoteLink
            // are the ones step 24 resets.
            String createTripPicturesTableSql =
                    "CREATE TABLE IF NOT EXISTS tripPicturesTable ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "link TEXT, "
                    + "remoteLink TEXT, "
                    + "date TEXT, "
                    + "lat REAL, "
                    + "lon REAL, "
                    + "status INTEGER NOT NULL, "
                    + "tripFK INTEGER NOT NULL, "
                    + "FOREIGN KEY (tripFK) "
                        + "REFERENCES trips (id));";

            // Same statement as upgrade steps 15 and 16, with no key column.
            String createTripMessagesTableSql =
                    "CREATE TABLE IF NOT EXISTS tripMessages ("
                    + "title TEXT, "
                    + "description TEXT, "
                    + "content TEXT, "
                    + "lat TEXT, "
                    + "lon TEXT, "
                    + "date TEXT, "
                    + "link TEXT, "
                    + "endDate TEXT);";

            // orderNumber, visible and evaluable are here from the start, which is why steps 22
            // and 23 skip files that got this table at step 20.
            String createCompanyCategoriesTableSql =
                    "CREATE TABLE IF NOT EXISTS companyCategories ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "timeStamp TEXT NOT NULL, "
                    + "orderNumber INTEGER NOT NULL, "
                    + "visible INTEGER NOT NULL, "
                    + "evaluable INTEGER NOT NULL);";

            // categoryFK points to companyCategories. rating, userRating and isSynchronized are
            // already present, matching step 20.
            String createCompaniesTableSql =
                    "CREATE TABLE IF NOT EXISTS companies ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "address TEXT NOT NULL, "
                    + "url TEXT NOT NULL, "
                    + "email TEXT NOT NULL, "
                    + "lat REAL NOT NULL, "
                    + "lon REAL NOT NULL, "
                    + "isPreferred INTEGER NOT NULL, "
                    + "orderNumber INTEGER NOT NULL, "
                    + "timeStamp TEXT NOT NULL, "
                    + "rating REAL NOT NULL, "
                    + "userRating INTEGER NOT NULL, "
                    + "isSynchronized INTEGER NOT NULL, "
                    + "categoryFK INTEGER NOT NULL, "
                    + "FOREIGN KEY (categoryFK) "
                        + "REFERENCES companyCategories (id));";

            // Includes orderNumber, which step 25 leaves out and step 27 adds afterwards.
            String createBannersTableSql =
                    "CREATE TABLE IF NOT EXISTS banners ("
                    + "id INTEGER PRIMARY KEY NOT NULL, "
                    + "validFrom TEXT NOT NULL, "
                    + "validTo TEXT NOT NULL, "
                    + "image TEXT NOT NULL, "
                    + "url TEXT NOT NULL, "
                    + "orderNumber INTEGER NOT NULL);";

            // No primary key: the same id can appear once per languageCode, and no constraint
            // holds even that.
            String createTripCategoriesTableSql =
                    "CREATE TABLE IF NOT EXISTS tripCategories ("
                    + "id INTEGER NOT NULL, "
                    + "languageCode TEXT NOT NULL, "
                    + "name TEXT NOT NULL);";

            // Also without a primary key; validFrom and validTo are stored as text.
            String createTripCampaignCategoriesTableSql =
                    "CREATE TABLE IF NOT EXISTS tripCampaignCategories ("
                    + "id INTEGER NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "validFrom TEXT NOT NULL, "
                    + "validTo TEXT NOT NULL);";

            // Parent tables are created before the tables whose REFERENCES name them. IF NOT
            // EXISTS leaves any table that is already there untouched.
            db.execSQL(createTripsTableSql);
            db.execSQL(createLocationItemsTableSql);
            db.execSQL(createNewsMessagesTableSql);
            db.execSQL(createFriendsTableSql);
            db.execSQL(createFriendTripsTableSql);
            db.execSQL(createFriendEventsTableSql);
            db.execSQL(createBikesTableSql);
            db.execSQL(createTripPicturesTableSql);
            db.execSQL(createTripMessagesTableSql);
            db.execSQL(createCompanyCategoriesTableSql);
            db.execSQL(createCompaniesTableSql);
            db.execSQL(createBannersTableSql);
            db.execSQL(createTripCategoriesTableSql);
            db.execSQL(createTripCampaignCategoriesTableSql);
        }

        /**
         * Empty, so no per-connection setup runs; all schema work lives in onCreate and onUpgrade.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        /**
         * Steps are cumulative and ordered: each one runs when oldVersion is below its number, so
         * a file several versions behind runs every later step in turn. Example: oldVersion 24
         * runs steps 25, 26 and 27, while oldVersion 26 runs only 27. newVersion is only logged.
         * SQLiteOpenHelper runs this inside a transaction, so an exception in any step rolls back
         * every step and keeps the stored version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.logDebug("Database version upgraded: " + oldVersion + " -> " + newVersion);

            if (oldVersion < 2) {
                // SQLite adds a NOT NULL column only when a default is given, and that default
                // fills the existing rows. The same holds for every later NOT NULL addition.
                db.execSQL("ALTER TABLE trips ADD COLUMN duration INTEGER NOT NULL DEFAULT 0");
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE trips ADD COLUMN maxSpeed INTEGER NOT NULL DEFAULT 0");
            }

            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE trips ADD COLUMN synchronized INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN status INTEGER NOT NULL DEFAULT 0");
                db.execSQL("ALTER TABLE trips ADD COLUMN shareType INTEGER NOT NULL DEFAULT 0");
                // token is nullable, so it needs no default.
                db.execSQL("ALTER TABLE trips ADD COLUMN token TEXT");
            }

            if (oldVersion < 5) {
                // Every existing row gets this fixed text as its timeStamp.
                db.execSQL("ALTER TABLE trips ADD COLUMN timeStamp TEXT NOT NULL DEFAULT '2014.01.01. 00:00:00'");
            }

            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE locationItems ADD COLUMN speed INTEGER NOT NULL DEFAULT 0");
            }

            if (oldVersion < 7) {
                // Changes rssMessages, the table that step 15 later renames to newsMessages.
                db.execSQL("ALTER TABLE rssMessages ADD COLUMN content TEXT");
            }

            // Creates friends and an early friendTrips. The bike and liked columns come from steps
            // 10 and 19, which also run for any file below version 8.
            if (oldVersion < 8) {
                String createFriendsTableSql =
                        "CREATE TABLE IF NOT EXISTS friends ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "status INTEGER NOT NULL, "
                                + "hasAvatar INTEGER NOT NULL, "
                                + "birthDate TEXT, "
                                + "city TEXT);";

                // Has no IF NOT EXISTS, so this statement throws if a friendTrips table already
                // exists.
                String createFriendActivitiesTableSql =
                        "CREATE TABLE friendTrips ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "shareType INTEGER NOT NULL, "
                                + "startDate TEXT NOT NULL, "
                                + "duration INTEGER NOT NULL, "
                                + "distance INTEGER NOT NULL, "
                                + "averageSpeed INTEGER NOT NULL, "
                                + "maxSpeed INTEGER NOT NULL, "
                                + "friendFK INTEGER NOT NULL, "
                                + "FOREIGN KEY (friendFK) "
                                + "REFERENCES friends (id));";

                db.execSQL(createFriendsTableSql);
                db.execSQL(createFriendActivitiesTableSql);
            }

            if (oldVersion < 9) {
                // Created without remoteLink, which step 13 adds later in the same chain.
                String createTripPicturesTableSql =
                        "CREATE TABLE tripPicturesTable ("
                                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + "link TEXT, "
                                + "date TEXT, "
                                + "lat REAL, "
                                + "lon REAL, "
                                + "status INTEGER NOT NULL, "
                                + "tripFK INTEGER NOT NULL, "
                                + "FOREIGN KEY (tripFK) "
                                + "REFERENCES trips (id));";
                db.execSQL(createTripPicturesTableSql);
                // serverPhotoCount starts at 0 for every existing trip.
                db.execSQL("ALTER TABLE trips ADD COLUMN "
                        + "serverPhotoCount INTEGER NOT NULL DEFAULT 0");
            }

            if (oldVersion < 10) {
                String createBikesTableSql =
                        "CREATE TABLE IF NOT EXISTS bikes ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "manufacturer TEXT NOT NULL, "
                                + "style TEXT NOT NULL, "
                                + "model TEXT, "
                                + "deleted INTEGER NOT NULL);";

                // Both added columns are nullable, so existing trips and friendTrips rows get
                // NULL.
                String alterTripsTableSql = "ALTER TABLE trips" +
                        " ADD COLUMN bikeId INTEGER";

                String alterFriendActivitiesTableSql = "ALTER TABLE friendTrips" +
                        " ADD COLUMN bike TEXT";

                db.execSQL(createBikesTableSql);
                db.execSQL(alterTripsTableSql);
                db.execSQL(alterFriendActivitiesTableSql);
            }

            // Rebuilds trips with the current column set. Every row is read into memory first,
            // then the table is dropped and recreated. Each trip is then reinserted without its
            // id, so AUTOINCREMENT gives it a new one, and its location items and pictures are
            // moved to that id.
            if (oldVersion < 11) {
                TripList tripsWithoutAdditions = null;

                // The LEFT JOIN with GROUP BY trips.id yields one row per trip. hasPhoto is 1 when
                // at least one picture row exists for that trip and 0 otherwise, next to every
                // trips column for getTripFromCursor.
                String tripSql = "SELECT trips.*"
                        + " ,CASE WHEN tripPicturesTable.id NOT NULL THEN 1 ELSE 0 END AS "
                        + "hasPhoto FROM trips LEFT JOIN "
                        + "tripPicturesTable ON trips."
                        + "id=tripPicturesTable."
                        + "tripFK GROUP BY trips."
                        + "id";

                Cursor cursor = db.rawQuery(tripSql, null);
                try {
                    // An empty trips table leaves tripsWithoutAdditions null, and the reinsert
                    // loop below is then skipped.
                    if (cursor.moveToFirst()) {
                        tripsWithoutAdditions = new TripList();
                        // The DAO fields are still null here; init runs after the upgrade.
                        TripsDao tripsDao = new TripsDaoImpl(db, DatabaseManager.this);

                        do {
                            Trip trip = tripsDao.getTripFromCursor(cursor);
                            tripsWithoutAdditions.addTrip(trip);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Runs even when reading a row throws, so the cursor is closed before the
                    // exception leaves the upgrade.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // The drop happens only after all rows are in memory. The new definition lacks
                // description and the category columns, which steps 12 and 26 then add.
                String dropTableSql = "DROP TABLE trips";

                String createTripsTableSql =
                        "CREATE TABLE IF NOT EXISTS trips ("
                                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                + "name TEXT NOT NULL, "
                                + "startDate TEXT NOT NULL, "
                                + "duration INTEGER NOT NULL, "
                                + "distance INTEGER NOT NULL, "
                                + "shared INTEGER NOT NULL, "
                                + "maxSpeed INTEGER NOT NULL, "
                                + "synchronized INTEGER NOT NULL, "
                                + "status INTEGER NOT NULL, "
                                + "shareType INTEGER NOT NULL, "
                                + "token TEXT, "
                                + "timeStamp TEXT NOT NULL, "
                                + "bikeId INTEGER, "
                                + "serverPhotoCount INTEGER NOT NULL);";

                db.execSQL(dropTableSql);
                db.execSQL(createTripsTableSql);

                if (tripsWithoutAdditions != null) {
                    for (Trip trip: tripsWithoutAdditions.getTripList()) {
                        int oldID = trip.getId();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", trip.getName());
                        contentValues.put("startDate", trip.getStartDate());
                        contentValues.put("duration", trip.getDuration());
                        contentValues.put("distance", trip.getDistance());
                        contentValues.put("shared", trip.isShared() ? 1 : 0);
                        contentValues.put("maxSpeed", trip.getMaxSpeed());
                        contentValues.put("synchronized", trip.isSynchronized() ? 1 : 0);
                        // status and shareType are stored as enum ordinals, so the order of those
                        // enum constants defines the stored numbers.
                        contentValues.put("status", trip.getStatus().ordinal());
                        contentValues.put("shareType", trip.getShareType().ordinal());

                        if (trip.getToken() != null) {
                            contentValues.put("token", trip.getToken());
                        } else {
                            contentValues.putNull("token");
                        }

                        contentValues.put("timeStamp", trip.getTimeStamp());

                        if (trip.getBikeId() != null) {
                            contentValues.put("bikeId", trip.getBikeId());
                        } else {
                            contentValues.putNull("bikeId");
                        }

                        contentValues.put("serverPhotoCount", trip.getServerPhotoCount());

                        // insertOrThrow throws on failure, which aborts the whole upgrade; the
                        // returned row id is narrowed to int.
                        int newID = (int) db.insertOrThrow("trips", "id", contentValues);

                        // One values object moves both the location items and the pictures from
                        // oldID to newID. Example: a trip read with id 5 and reinserted as id 9
                        // has every item and picture with tripFK 5 set to 9.
                        ContentValues fkContentValues = new ContentValues();
                        fkContentValues.put("tripFK", newID);
                        db.update("locationItems", fkContentValues, "tripFK=?", new String[] {String.valueOf(oldID)});
                        db.update("tripPicturesTable", fkContentValues, "tripFK=?", new String[] {String.valueOf(oldID)});
                    }
                }
            }

            // description is nullable, so existing rows get NULL.
            if (oldVersion < 12) {
                String addDescriptionColumn =
                        "ALTER TABLE trips" +
                                " ADD COLUMN description TEXT";
                db.execSQL(addDescriptionColumn);
            }

            if (oldVersion < 13) {
                String addRemoteLinkColumn =
                        "ALTER TABLE tripPicturesTable" +
                                " ADD COLUMN remoteLink TEXT";
                db.execSQL(addRemoteLinkColumn);
            }

            // Existing location items get altitude 0.
            if (oldVersion < 14) {
                String addAltitudeColumn =
                        "ALTER TABLE locationItems" +
                                " ADD COLUMN alt INTEGER NOT NULL DEFAULT 0";
                db.execSQL(addAltitudeColumn);
            }

            // Renames the table that step 7 changed to the name onCreate uses, then adds
            // tripMessages.
            if (oldVersion < 15) {
                String query = "ALTER TABLE rssMessages"
                        + " RENAME TO newsMessages";
                db.execSQL(query);

                String createTripMessagesTableSql =
                        "CREATE TABLE IF NOT EXISTS tripMessages ("
                                + "title TEXT, "
                                + "description TEXT, "
                                + "content TEXT, "
                                + "lat TEXT, "
                                + "lon TEXT, "
                                + "date TEXT, "
                                + "link TEXT, "
                                + "endDate TEXT);";
                db.execSQL(createTripMessagesTableSql);
            }

            // Drops tripMessages together with its rows and recreates it with the same columns, so
            // files that ran step 15 end up with an empty table.
            if (oldVersion < 16) {
                String dropMessagesQuery =
                        "DROP TABLE IF EXISTS tripMessages";
                db.execSQL(dropMessagesQuery);

                String createTripMessagesTableSql =
                        "CREATE TABLE IF NOT EXISTS tripMessages ("
                                + "title TEXT, "
                                + "description TEXT, "
                                + "content TEXT, "
                                + "lat TEXT, "
                                + "lon TEXT, "
                                + "date TEXT, "
                                + "link TEXT, "
                                + "endDate TEXT);";
                db.execSQL(createTripMessagesTableSql);
            }

            // SQLite adds one column per ALTER TABLE statement, so language and imageLink take two
            // statements.
            if (oldVersion < 17) {
                String query = "ALTER TABLE newsMessages"
                        + " ADD COLUMN language TEXT";
                db.execSQL(query);

                query = "ALTER TABLE newsMessages"
                        + " ADD COLUMN imageLink TEXT";
                db.execSQL(query);
            }

            if (oldVersion < 18) {
                // Removes two stored sync-time keys; apply saves the change in the background
                // without waiting.
                SharedPreferences prefs = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("last_friend_activity_sync_time");
                editor.remove("last_rss_sync_time");
                editor.apply();

                String createFriendEventsTableSql =
                        "CREATE TABLE IF NOT EXISTS friendEvents ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "startDate TEXT NOT NULL, "
                                + "distance INTEGER NOT NULL, "
                                + "description TEXT, "
                                + "colImage TEXT, "
                                + "colfrom TEXT, "
                                + "colto TEXT, "
                                + "colurl TEXT, "
                                + "friendFK INTEGER NOT NULL, "
                                + "FOREIGN KEY (friendFK) "
                                + "REFERENCES friends (id));";
                db.execSQL(createFriendEventsTableSql);
            }

            // Removes the same two keys again before adding liked, which defaults to 0.
            if (oldVersion < 19) {
                SharedPreferences prefs = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("last_friend_activity_sync_time");
                editor.remove("last_rss_sync_time");
                editor.apply();

                String tripSql = "ALTER TABLE friendTrips"
                        + " ADD COLUMN liked INTEGER NOT NULL DEFAULT 0";
                db.execSQL(tripSql);
            }

            // Creates both company tables with every column the later steps deal with. That is why
            // steps 21 to 23 are limited to files already at version 20 or above: adding those
            // columns again would fail as duplicates.
            if (oldVersion < 20) {
                String createCompanyCategoriesTableSql =
                        "CREATE TABLE IF NOT EXISTS companyCategories ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "description TEXT NOT NULL, "
                                + "timeStamp TEXT NOT NULL, "
                                + "orderNumber INTEGER NOT NULL, "
                                + "visible INTEGER NOT NULL, "
                                + "evaluable INTEGER NOT NULL);";

                String createCompaniesTableSql =
                        "CREATE TABLE IF NOT EXISTS companies ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "description TEXT NOT NULL, "
                                + "address TEXT NOT NULL, "
                                + "url TEXT NOT NULL, "
                                + "email TEXT NOT NULL, "
                                + "lat REAL NOT NULL, "
                                + "lon REAL NOT NULL, "
                                + "isPreferred INTEGER NOT NULL, "
                                + "orderNumber INTEGER NOT NULL, "
                                + "timeStamp TEXT NOT NULL, "
                                + "rating REAL NOT NULL, "
                                + "userRating INTEGER NOT NULL, "
                                + "isSynchronized INTEGER NOT NULL, "
                                + "categoryFK INTEGER NOT NULL, "
                                + "FOREIGN KEY (categoryFK) "
                                + "REFERENCES companyCategories (id));";

                db.execSQL(createCompanyCategoriesTableSql);
                db.execSQL(createCompaniesTableSql);
            }

            // Example: oldVersion 19 gets the full tables from step 20 and skips steps 21 to 23.
            // oldVersion 20 runs steps 21, 22 and 23. oldVersion 22 runs only step 23.
            if (oldVersion < 21 && oldVersion >= 20) {
                String query = "ALTER TABLE companies"
                        + " ADD COLUMN rating REAL NOT NULL DEFAULT 0";
                db.execSQL(query);

                query = "ALTER TABLE companies"
                        + " ADD COLUMN userRating INTEGER NOT NULL DEFAULT 0";
                db.execSQL(query);

                // Existing companies rows default to isSynchronized 1, while rating and userRating
                // start at 0.
                query = "ALTER TABLE companies"
                        + " ADD COLUMN isSynchronized INTEGER NOT NULL DEFAULT 1";
                db.execSQL(query);
            }

            if (oldVersion < 22 && oldVersion >= 20) {
                String query = "ALTER TABLE companyCategories"
                        + " ADD COLUMN orderNumber INTEGER NOT NULL DEFAULT 0";
                db.execSQL(query);
            }

            if (oldVersion < 23 && oldVersion >= 20) {
                String query = "ALTER TABLE companyCategories"
                        + " ADD COLUMN visible INTEGER NOT NULL DEFAULT 1";
                db.execSQL(query);
                query = "ALTER TABLE companyCategories"
                        + " ADD COLUMN evaluable INTEGER NOT NULL DEFAULT 1";
                db.execSQL(query);
            }

            if (oldVersion < 24) {
                // Pictures stuck in upload (status 2) without a remote link are reset to unsynchronized
                {
                    // Trips are marked unsynchronized before the pictures are reset, because the
                    // subquery finds those trips by the status 2 that the next statement clears.
                    // In the reverse order, no trip would be marked.
                    String query = "UPDATE trips SET "
                            + "synchronized = 0 "
                            + " WHERE id IN (SELECT DISTINCT "
                            + "tripFK FROM "
                            + "tripPicturesTable WHERE "
                            + "status = 2"
                            + " AND remoteLink IS NULL)";
                    db.execSQL(query);
                }

                {
                    String query = "UPDATE tripPicturesTable SET "
                            + "status = 0"
                            + " WHERE status = 2"
                            + " AND remoteLink IS NULL";
                    db.execSQL(query);
                }
            }

            if (oldVersion < 25) {
                // Created without orderNumber. Step 27 adds that column and also runs for every
                // file below 25.
                String createBannersTableSql =
                        "CREATE TABLE IF NOT EXISTS banners ("
                                + "id INTEGER PRIMARY KEY NOT NULL, "
                                + "validFrom TEXT NOT NULL, "
                                + "validTo TEXT NOT NULL, "
                                + "image TEXT NOT NULL, "
                                + "url TEXT NOT NULL);";

                db.execSQL(createBannersTableSql);
            }

            // Creates both category tables and adds two nullable category columns to trips, which
            // stay NULL for existing rows.
            if (oldVersion < 26) {
                String createTripCategoriesTableSql =
                        "CREATE TABLE IF NOT EXISTS tripCategories ("
                                + "id INTEGER NOT NULL, "
                                + "languageCode TEXT NOT NULL, "
                                + "name TEXT NOT NULL);";

                String createTripCampaignCategoriesTableSql =
                        "CREATE TABLE IF NOT EXISTS tripCampaignCategories ("
                                + "id INTEGER NOT NULL, "
                                + "name TEXT NOT NULL, "
                                + "validFrom TEXT NOT NULL, "
                                + "validTo TEXT NOT NULL);";

                db.execSQL(createTripCategoriesTableSql);
                db.execSQL(createTripCampaignCategoriesTableSql);

                String query = "ALTER TABLE trips"
                        + " ADD COLUMN categoryId INTEGER";
                db.execSQL(query);

                query = "ALTER TABLE trips"
                        + " ADD COLUMN campaignCategoryId INTEGER";
                db.execSQL(query);
            }

            // Existing banner rows get orderNumber 0.
            if (oldVersion < 27) {
                String query = "ALTER TABLE banners"
                        + " ADD COLUMN orderNumber INTEGER NOT NULL DEFAULT 0";
                db.execSQL(query);
            }
        }
    }
}
