/*
 * Holds application-wide state in static fields and fills them once at startup. initApplication
 * reads package info, opens the database, sets the default language and copies saved preferences
 * into memory. It also builds the shared helpers that other classes reach through these fields,
 * such as dbHelper, typeface, messageManager and tripRecorder. Preference keys are constants here
 * so that readers and writers use the same names in the ValdeFenPrefs file. The setter and save
 * methods write single values back, keeping each static field and its stored preference in step.
 * The other helpers format durations, convert dp to pixels and set the crash reporting user.
 */
package com.valdefen.valdefen.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.MapView;
import com.valdefen.valdefen.communication.MessageManager;
import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.triprecorder.TripLocationManager;
import com.valdefen.valdefen.triprecorder.TripRecorder;
import com.valdefen.valdefen.triprecorder.TripRecordingStore;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Globals {
    public static final String PREFS_NAME = "ValdeFenPrefs";
    public static final String PREF_KEY_RECORDING_FREQUENCY = "recording_frequency";
    public static final String PREF_KEY_DISTANCE_UNIT = "distance_unit";
    public static final String PREF_KEY_KEEP_SCREEN_AWAKE = "keep_screen_awake";
    public static final String PREF_KEY_WEBSITE_EMAIL = "website_email";
    public static final String PREF_KEY_LOGIN_IDENTIFIER = "login_identifier";
    public static final String PREF_KEY_WEBSITE_PASSWORD = "website_password";
    public static final String PREF_KEY_WEBSITE_HAS_AVATAR = "has_avatar";
    public static final String PREF_KEY_WEBSITE_USER_ID = "website_user_id";
    public static final String PREF_KEY_WEBSITE_TOKEN = "website_token";
    public static final String PREF_KEY_WEBSITE_FACEBOOK_NAME = "website_facebook_name";
    public static final String PREF_KEY_WEBSITE_FACEBOOK_ID = "website_facebook_id";
    public static final String PREF_KEY_WEBSITE_FACEBOOK_GENDER = "website_facebook_gender";
    public static final String PREF_KEY_WEBSITE_USER_NAME = "website_user_name";
    public static final String PREF_KEY_WEBSITE_BIRTH_YEAR = "website_birth_year";
    public static final String PREF_KEY_WEBSITE_COUNTRY = "website_country";
    public static final String PREF_KEY_WEBSITE_CITY = "website_city";
    public static final String PREF_KEY_LAST_RSS_SYNC_TIME = "last_rss_sync_time";
    public static final String PREF_KEY_LAST_TRIP_SYNC_TIME = "last_trip_sync_time";
    public static final String PREF_KEY_LAST_FRIEND_ACTIVITY_SYNC_TIME = "last_friend_activity_sync_time";
    public static final String PREF_KEY_LAST_COMPANY_SYNC_TIME = "last_company_sync_time";
    public static final String PREF_KEY_SELECTED_BIKE_ID = "selected_bike_id";
    public static final String PREF_KEY_SELECTED_CATEGORY_ID = "selected_category_id";
    public static final String PREF_KEY_AUTO_IMAGE_UPLOAD = "auto_image_upload";
    public static final String PREF_KEY_WIFI_ONLY = "wifi_only";
    public static final String PREF_KEY_SERVER_BASE_URL = "server_base_url";

    /**
     * The pattern gives year.month.day. followed by the 24-hour time with seconds; one instance is
     * shared by all callers.
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");

    /**
     * Created by initApplication, bound to the thread that calls it.
     */
    public static Handler messageHandler;

    public static int routeRecordingFrequency;
    public static DistanceUnit distanceUnit;

    public static String lastRssSyncTime;
    public static String lastTripSyncTime;
    public static String lastFriendActivitySyncTime;
    public static String lastCompanySyncTime;

    public static DatabaseManager dbHelper;

    public static Typeface typeface;

    public static TripRecorder tripRecorder;

    public static boolean isActivityOn;

    public static boolean keepScreenAwake;

    public static boolean isSplashScreenShown;

    public static String appVersionName;
    public static int appVersionCode;
    public static boolean isDebuggable;
    public static boolean isLogging;

    public static MessageManager messageManager;

    public static String websiteEmail, loginIdentifier, websitePassword, websiteToken, websiteUserName, websiteBirthYear, websiteCountry, websiteCity;
    public static String websiteFBid, websiteFBName, websiteFBGender;
    public static int websiteUserId;

    public static int selectedBikeId;

    public static boolean isAutoImageUploadingEnabled;
    public static boolean isWifiOnly;
    public static boolean websiteHasAvatar;

    /**
     * Multiply a kilometre value by this to get miles; for example, 10 km times 0.621 gives 6.21
     * miles.
     */
    public static final float KILOMETER_IN_MILES = 0.621f;

    /**
     * The call order matters. Debug flags come first because logging and the crash reporting user
     * depend on them. The database is opened before the trip recorder is built with it.
     * Preferences are read before setCrashlyticsUser uses the user id and name.
     */
    static void initApplication(Context context) {
        // Get the app version and debug mode
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVersionName = pi.versionName;
        appVersionCode = pi.versionCode;
        isDebuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Logging is on exactly when the build is debuggable.
        isLogging = isDebuggable;

        Logger.initLogging(context, !isLogging);
        Logger.logDebug("-------- VALDEFEN STARTED --------");

        // Init static fields
        messageHandler = new Handler();
        isSplashScreenShown = false;
        isActivityOn = false;

        dbHelper = new DatabaseManager(context);
        // Opened once here; other classes use Globals.dbHelper without opening it.
        dbHelper.open();

        // Set language according to the device locale
        LanguageManager.initWithLocale(Locale.getDefault());

        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The default of 10 applies until a frequency has been saved.
        Globals.routeRecordingFrequency = settings.getInt(PREF_KEY_RECORDING_FREQUENCY, 10);
        // The stored value is an index into DistanceUnit; the default 0 picks the first constant.
        Globals.distanceUnit = DistanceUnit.values()[settings.getInt(PREF_KEY_DISTANCE_UNIT, 0)];
        Globals.lastRssSyncTime = settings.getString(PREF_KEY_LAST_RSS_SYNC_TIME, null);
        Globals.lastTripSyncTime = settings.getString(PREF_KEY_LAST_TRIP_SYNC_TIME, null);
        Globals.lastFriendActivitySyncTime = settings.getString(PREF_KEY_LAST_FRIEND_ACTIVITY_SYNC_TIME, null);
        Globals.lastCompanySyncTime = settings.getString(PREF_KEY_LAST_COMPANY_SYNC_TIME, null);

        // Store preference values to the memory
        Globals.keepScreenAwake = settings.getBoolean(PREF_KEY_KEEP_SCREEN_AWAKE, true);
        websiteEmail = settings.getString(PREF_KEY_WEBSITE_EMAIL, null);
        loginIdentifier = settings.getString(PREF_KEY_LOGIN_IDENTIFIER, null);

        websitePassword = settings.getString(PREF_KEY_WEBSITE_PASSWORD, null);
        // -1 means no user id has been saved; selectedBikeId uses the same default.
        websiteUserId = settings.getInt(PREF_KEY_WEBSITE_USER_ID, -1);
        websiteToken = settings.getString(PREF_KEY_WEBSITE_TOKEN, null);
        websiteUserName = settings.getString(PREF_KEY_WEBSITE_USER_NAME, null);
        websiteBirthYear = settings.getString(PREF_KEY_WEBSITE_BIRTH_YEAR, null);
        websiteCountry = settings.getString(PREF_KEY_WEBSITE_COUNTRY, null);
        websiteCity = settings.getString(PREF_KEY_WEBSITE_CITY, null);
        websiteHasAvatar = settings.getBoolean(PREF_KEY_WEBSITE_HAS_AVATAR, false);
        selectedBikeId = settings.getInt(PREF_KEY_SELECTED_BIKE_ID, -1);
        isAutoImageUploadingEnabled = settings.getBoolean(PREF_KEY_AUTO_IMAGE_UPLOAD, true);
        isWifiOnly = settings.getBoolean(PREF_KEY_WIFI_ONLY, false);

        websiteFBid = settings.getString(PREF_KEY_WEBSITE_FACEBOOK_ID, null);
        websiteFBName = settings.getString(PREF_KEY_WEBSITE_FACEBOOK_NAME, null);
        websiteFBGender = settings.getString(PREF_KEY_WEBSITE_FACEBOOK_GENDER, null);

        // Fills in a missing login identifier from the stored websiteFBid, or else from the email,
        // and saves it, so this fallback only runs until an identifier is stored. For example,
        // with no identifier and no websiteFBid but a saved email, the email becomes the
        // identifier.
        if (loginIdentifier == null) {
            if (websiteFBid != null) {
                settings.edit().putString(PREF_KEY_LOGIN_IDENTIFIER, websiteFBid).apply();
                loginIdentifier = websiteFBid;
            } else if (websiteEmail != null) {
                settings.edit().putString(PREF_KEY_LOGIN_IDENTIFIER, websiteEmail).apply();
                loginIdentifier = websiteEmail;
            }
        }

        // Register network change receiver if necessary
        if (isWifiOnly) {
            ((ValdeFenApplication) ValdeFenApplication.getAppContext()).registerNetworkStateReceiver();
        }

        // The shared typeface used by list rows and other views; it must be loaded before those
        // views bind.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DCCAsh.ttf");

        messageManager = new MessageManager();

        // Runs after the user id and name have been restored above.
        setCrashlyticsUser();

        // Built after dbHelper is open, because it receives dbHelper.
        tripRecorder = new TripRecorder(new TripRecordingStore(), dbHelper, new TripLocationManager());

        // Creates a MapView and takes it straight through create, pause and destroy. Any exception
        // is swallowed, so startup still completes.
        try {
            MapView mapView = new MapView(context);
            mapView.onCreate(null);
            mapView.onPause();
            mapView.onDestroy();
        }
        catch (Exception e) { }
    }


    /**
     * Splits a count of seconds into hours, minutes and seconds, two digits each; 3725 gives 1, 2,
     * 5 and "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
     */
    public static String getClockFormat(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
    }


    public static void setCrashlyticsUser() {
        // Only non-debuggable builds set the user; a user id that was never saved is sent as "-1".
        if (!isDebuggable) {
            Crashlytics.setUserIdentifier(String.valueOf(websiteUserId));
            Crashlytics.setUserName(websiteUserName);
        }
    }


    public static int dpToPx(int dp) {
        float density = ValdeFenApplication.getAppContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5 px rather than 4.
        return (int) (dp * density + 0.5f);
    }


    public static void setAutoImageUploadingEnabled(boolean value, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_KEY_AUTO_IMAGE_UPLOAD, value);
        // Memory is updated at once, while apply writes the preference file in the background.
        isAutoImageUploadingEnabled = value;
        editor.apply();
    }


    /**
     * Writes the current field value, so callers must set Globals.lastRssSyncTime first;
     * saveLastTripSyncTime works the same way with lastTripSyncTime.
     */
    public static void saveLastRssSyncTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_LAST_RSS_SYNC_TIME, Globals.lastRssSyncTime);
        editor.apply();
    }


    public static void saveLastTripSyncTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_LAST_TRIP_SYNC_TIME, Globals.lastTripSyncTime);
        editor.apply();
    }
}
