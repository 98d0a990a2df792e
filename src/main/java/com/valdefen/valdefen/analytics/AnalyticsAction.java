/*
 * Analytics events, each pairing a category with a readable action label. AnalyticsHelper sends
 * getCategory() as the event category and toString() as the event action.
 */
package com.valdefen.valdefen.analytics;

public enum AnalyticsAction {

    LOGIN("Login", "Login"),
    REGISTRATION_SUCCESS("Login", "Registration success"),
    LOGOUT("Login", "Logout"),
    ACCOUNT_SWITCH("Login", "Account switch"),

    EVENT_VIEWED("Action", "Event viewed"),
    EVENTS_SYNCED("Action", "Events manually synced"),
    NEWS_IS_READ("Action", "News is read"),
    TRIPS_SORTED("Action", "Trips sorted"),
    MANUAL_DATA_SYNC("Action", "Manual data sync"),
    TRIP_SAVED("Action", "Recorded trip saved"),
    TRIP_DELETED("Action", "Recorded trip deleted"),

    FACEBOOK_SHARE_SUCCESS("Facebook", "Facebook share success"),
    FACEBOOK_SHARE_FAILED("Facebook", "Facebook share failed"),

    RB_SHARE_TYPE_CHANGED("Community", "RB share type changed"),
    RB_FRIEND_RQ_CONFIRMED("Community", "RB friend request confirmed"),

    MANUAL_PHOTO_UPLOAD("Photo", "Manual photo upload"),
    SHARING_PHOTO_FROM_GALLERY("Photo", "Sharing photo from gallery"),
    ADD_PHOTO_TO_TRIP("Photo", "Add photo to trip"),
    PHOTO_TAKEN_IN_HIGH("Photo", "Photo taken in high resolution"),
    PHOTO_TAKEN_IN_MID("Photo", "Photo taken in mid resolution"),
    PHOTO_TAKEN_IN_LOW("Photo", "Photo taken in low resolution"),
    PHOTO_VIEWED_IN_BIG_SIZE("Photo", "Photo viewed in big size"),
    PHOTO_DOWNLOADED("Photo", "Photo downloaded"),

    /**
     * The label sent is the string argument, not the constant name, and the two can differ.
     */
    MAIN_WEB_BUTTON_PRESSED("Action", "Retro web button pressed"),
    MAIN_FACEBOOK_BUTTON_PRESSED("Action", "Main facebook button pressed"),

    RECORDING_IN_OFFLINE_MODE("Action", "Recording in offline mode"),
    RECORDING_IN_ONLINE_MODE("Action", "Recording in online mode"),
    CONTINUE_TRIP_FOR_USER_INTENT("Action", "Continue trip for user intent"),
    CONTINUE_TRIP_BY_THE_APP("Action", "Continue trip by the app"),
    /**
     * The lone semicolon ends the constant list after a trailing comma. Both are legal Java.
     */
    ;

    private final String category;
    private final String stringValue;

    AnalyticsAction(String category, String stringValue){
        this.category = category;
        this.stringValue = stringValue;
    }

    public String getCategory(){
        return category;
    }

    /**
     * Overrides Enum.toString to return the label. name() still gives the constant's identifier.
     */
    public String toString(){
        return stringValue;
    }
}
