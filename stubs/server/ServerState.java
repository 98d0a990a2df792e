/*
 * Part of the stand-in for the app's back-end server (in-memory, see BackendServer): the state it
 * keeps (users and tokens, bikes, trips with their locations and photos, likes, friend relations,
 * friend events, companies, company categories, ratings, news, trip messages, banners, trip and
 * campaign categories) and a monotonic clock. Every answer is built from this state.
 * The JSON keys are those that the app reads and sends.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class ServerState {

    /** Ends a request with this HTTP status. */
    static final class HttpError extends RuntimeException {
        final int mStatus;

        HttpError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }

    static final class User {
        int mId;
        String mEmail, mPassword, mName, mFacebookId, mGender, mBirthYear, mCountry, mCity;
        byte[] mAvatar;
    }

    private static final class Trip {
        int mId, mOwnerId;
        String mToken, mLastUpdate;
        boolean mDeleted;
        JSONObject mFields;
        JSONArray mLocations;
        final LinkedHashMap<String, Photo> mPhotos = new LinkedHashMap<>();
    }

    private static final class Photo {
        String mName, mDate;
        Double mLat, mLon;
        byte[] mBytes;
    }

    private static final int PENDING = 0, FRIENDS = 1, DECLINED = 2, ENDED = 3;

    /** A relation of two users; a pending request goes from mFrom to mTo. */
    private static final class Relation {
        int mFrom, mTo, mState;
        String mChanged, mFriendsSince;
    }

    /** A seeded row and the clock time of its last change. */
    private static final class Item {
        JSONObject mObject;
        String mChanged;
    }

    /** Seeding collections; trip_categories is one object keyed by id and kept apart. */
    static final List<String> COLLECTIONS = Arrays.asList("news", "trip_messages", "banners",
            "campaign_categories", "company_categories", "companies", "bikes", "events");

    private static final String[] REQUIRED_TRIP_KEYS = {"name", "date", "distance", "duration", "max_speed", "share"};

    private final String mBaseUrl;
    private final SimpleDateFormat mClockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private long mLastMillis;

    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mTokens = new HashMap<>();
    private final Map<Integer, Trip> mTrips = new LinkedHashMap<>();
    private final Map<String, Trip> mTripsByToken = new HashMap<>();
    private final Set<String> mLikes = new HashSet<>();
    private final Map<String, Relation> mRelations = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Integer>> mRatings = new HashMap<>();
    private final Map<String, LinkedHashMap<Integer, Item>> mCollections = new HashMap<>();
    private JSONObject mTripCategories = new JSONObject();
    private int mNextUserId = 1, mNextTripId = 1;

    ServerState(String baseUrl) {
        mBaseUrl = baseUrl;
        // UTC, so that the text of the clock never goes back at a daylight saving change.
        mClockFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String name : COLLECTIONS) {
            mCollections.put(name, new LinkedHashMap<>());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Users and logins
    // ---------------------------------------------------------------------------------------------

    synchronized JSONObject register(JSONObject body) throws JSONException {
        String email = text(body, "email");
        String password = text(body, "password");
        String name = text(body, "name");
        if (isBlank(email) || isBlank(password) || isBlank(name)) {
            throw new HttpError(400, "email, password and name are required");
        }
        if (findUserByEmail(email.trim()) != null) {
            throw new HttpError(409, "email taken");
        }
        User user = newUser(name.trim());
        user.mEmail = email.trim();
        user.mPassword = password;
        user.mBirthYear = text(body, "birth_year");
        user.mCountry = text(body, "country");
        user.mCity = text(body, "city");
        return loginObject(user);
    }

    synchronized JSONObject login(JSONObject body) throws JSONException {
        User user = findUserByEmail(String.valueOf(text(body, "email")).trim());
        if (user == null || user.mPassword == null || !user.mPassword.equals(text(body, "password"))) {
            throw new HttpError(401, "wrong e-mail or password");
        }
        return loginObject(user);
    }

    /** The Facebook identity can't be checked here: the id is taken as given. */
    synchronized JSONObject loginFacebook(JSONObject body) throws JSONException {
        String facebookId = text(body, "facebook_id");
        if (isBlank(facebookId)) {
            throw new HttpError(400, "facebook_id is required");
        }
        for (User user : mUsers.values()) {
            if (facebookId.equals(user.mFacebookId)) {
                return loginObject(user);
            }
        }
        String name = text(body, "name");
        User user = newUser(isBlank(name) ? "Facebook user" : name);
        user.mFacebookId = facebookId;
        user.mEmail = text(body, "email");
        user.mGender = text(body, "gender");
        return loginObject(user);
    }

    /** The user that the query's user_id and token name, or a 401. */
    synchronized User authenticate(Map<String, String> query) {
        User user = findAuthenticated(query);
        if (user == null) {
            throw new HttpError(401, "bad or missing token");
        }
        return user;
    }

    /** Like authenticate, but null instead of a 401. */
    synchronized User findAuthenticated(Map<String, String> query) {
        String token = query.get("token");
        Integer id = token == null ? null : mTokens.get(token);
        if (id == null || !String.valueOf(id).equals(query.get("user_id"))) {
            return null;
        }
        return mUsers.get(id);
    }

    synchronized void setAvatar(int userId, byte[] png) {
        User user = requireUser(userId);
        if (!ServerImages.isImage(png)) {
            throw new HttpError(400, "not an image");
        }
        user.mAvatar = png;
        // A profile change: the friends' next activity fetch sends the friend again (op 4).
        String now = tick();
        for (Relation relation : mRelations.values()) {
            if (relation.mState == FRIENDS && (relation.mFrom == userId || relation.mTo == userId)) {
                relation.mChanged = now;
            }
        }
    }

    /** The user's avatar, or null when the id is no user or the user has none. */
    synchronized byte[] getAvatar(String id) {
        User user = mUsers.get(parseInt(id, -1));
        return user == null ? null : user.mAvatar;
    }

    // ---------------------------------------------------------------------------------------------
    // Trips and photos
    // ---------------------------------------------------------------------------------------------

    synchronized JSONObject uploadTrip(User me, JSONObject body) throws JSONException {
        for (String key : REQUIRED_TRIP_KEYS) {
            if (body.isNull(key)) {
                throw new HttpError(400, key + " is required");
            }
        }
        int share = body.optInt("share", -1);
        if (share < 0 || share > 2) {
            throw new HttpError(400, "share must be 0, 1 or 2");
        }
        JSONArray locations = body.optJSONArray("locations");
        String token = text(body, "trip_token");
        JSONObject fields = copy(body);
        fields.remove("locations");
        fields.remove("trip_token");

        Trip trip;
        if (token == null) {
            trip = new Trip();
            trip.mId = mNextTripId++;
            trip.mOwnerId = me.mId;
            trip.mToken = newToken();
            mTrips.put(trip.mId, trip);
            mTripsByToken.put(trip.mToken, trip);
        } else {
            trip = requireOwnTrip(me, token);
        }
        trip.mFields = fields;
        trip.mLocations = locations == null ? new JSONArray() : locations;
        trip.mLastUpdate = tick();
        return new JSONObject().put("id", trip.mId).put("trip_token", trip.mToken).put("lastupdate", trip.mLastUpdate);
    }

    synchronized JSONObject listTrips(User me, String since) throws JSONException {
        JSONArray trips = new JSONArray();
        for (Trip trip : mTrips.values()) {
            if (trip.mOwnerId != me.mId || !isNewer(trip.mLastUpdate, since)) {
                continue;
            }
            if (!trip.mDeleted) {
                trips.put(serverTrip(trip));
            } else if (since != null) {
                trips.put(new JSONObject().put("trip_token", trip.mToken).put("deleted", 1));
            }
        }
        return new JSONObject().put("time", tick()).put("trips", trips);
    }

    synchronized JSONObject deleteTrip(User me, JSONObject body) {
        Trip trip = requireOwnTrip(me, text(body, "trip_token"));
        trip.mDeleted = true;
        trip.mPhotos.clear();
        trip.mLastUpdate = tick();
        return new JSONObject();
    }

    synchronized JSONObject shareTrip(User me, JSONObject body) throws JSONException {
        Trip trip = requireOwnTrip(me, text(body, "trip_token"));
        trip.mFields.put("share", 2);
        trip.mFields.put("facebook_shared", 1);
        trip.mLastUpdate = tick();
        return new JSONObject().put("url", mBaseUrl + "/gw_goto.php?item=trip&id=" + trip.mId);
    }

    synchronized JSONObject likeTrip(User me, JSONObject body) {
        Trip trip = mTrips.get(body.optInt("trip_id", -1));
        if (trip == null || trip.mDeleted || !canSee(me.mId, trip)) {
            throw new HttpError(404, "no such trip");
        }
        mLikes.add(me.mId + ":" + trip.mId);
        return new JSONObject();
    }

    /** GET /api/users/{id}/trips: the user's trips that the caller may see, newest first. */
    synchronized JSONObject userTrips(User me, int userId, int offset, int limit) throws JSONException {
        requireUser(userId);
        List<Trip> visible = new ArrayList<>();
        for (Trip trip : mTrips.values()) {
            if (trip.mOwnerId == userId && !trip.mDeleted && canSee(me.mId, trip)) {
                visible.add(trip);
            }
        }
        visible.sort((a, b) -> {
            int byDate = b.mFields.optString("date").compareTo(a.mFields.optString("date"));
            return byDate != 0 ? byDate : Integer.compare(b.mId, a.mId);
        });
        int from = Math.min(Math.max(offset, 0), visible.size());
        int to = limit > 0 ? Math.min(from + limit, visible.size()) : visible.size();
        JSONArray trips = new JSONArray();
        for (Trip trip : visible.subList(from, to)) {
            trips.put(new JSONObject()
                    .put("id", trip.mId)
                    .put("name", trip.mFields.optString("name"))
                    .put("date", toDashDate(trip.mFields.optString("date")))
                    .put("distance", trip.mFields.optDouble("distance", 0))
                    .put("avg_speed", trip.mFields.optInt("avg_speed", 0)));
        }
        return new JSONObject().put("found", visible.size()).put("trips", trips);
    }

    synchronized JSONObject uploadPhoto(User me, Map<String, String> query, byte[] bytes) throws JSONException {
        Trip trip = requireOwnTrip(me, query.get("trip_token"));
        String name = query.get("name");
        if (isBlank(name) || bytes.length == 0) {
            throw new HttpError(400, "name and a body are required");
        }
        Photo photo = new Photo();
        photo.mName = name;
        photo.mDate = query.get("date");
        photo.mLat = parseCoordinate(query.get("lat"));
        photo.mLon = parseCoordinate(query.get("lon"));
        photo.mBytes = bytes;
        trip.mPhotos.put(name, photo);
        trip.mLastUpdate = tick();
        return new JSONObject().put("name", name).put("url", photoUrl(trip, photo));
    }

    synchronized JSONArray listPhotos(User me, String token) throws JSONException {
        return pictures(requireOwnTrip(me, token));
    }

    synchronized JSONObject deletePhoto(User me, JSONObject body) {
        Trip trip = requireOwnTrip(me, text(body, "trip_token"));
        if (trip.mPhotos.remove(text(body, "name")) == null) {
            throw new HttpError(404, "no such photo");
        }
        trip.mLastUpdate = tick();
        return new JSONObject();
    }

    /** The bytes of a stored photo, or null. */
    synchronized byte[] getPhoto(String token, String name) {
        Trip trip = mTripsByToken.get(token);
        Photo photo = trip == null ? null : trip.mPhotos.get(name);
        return photo == null ? null : photo.mBytes;
    }

    /** The route PNG of a trip, or null when there is no such trip. */
    byte[] drawTrip(String id) {
        JSONArray locations;
        synchronized (this) {
            Trip trip = mTrips.get(parseInt(id, -1));
            if (trip == null || trip.mDeleted) {
                return null;
            }
            locations = trip.mLocations;
        }
        return ServerImages.drawRoute(locations);
    }

    /** A short text about a trip for the gw_goto page, or null when the caller may not see it. */
    synchronized String describeTrip(String id, User viewer) {
        Trip trip = mTrips.get(parseInt(id, -1));
        if (trip == null || trip.mDeleted || !canSee(viewer == null ? -1 : viewer.mId, trip)) {
            return null;
        }
        return trip.mFields.optString("name") + " (" + trip.mFields.optString("date") + ", "
                + String.format(Locale.US, "%.2f km", trip.mFields.optDouble("distance", 0)) + ") by "
                + mUsers.get(trip.mOwnerId).mName;
    }

    synchronized String describeUser(String id) {
        User user = mUsers.get(parseInt(id, -1));
        return user == null ? null : user.mName;
    }

    // ---------------------------------------------------------------------------------------------
    // Friends
    // ---------------------------------------------------------------------------------------------

    synchronized JSONObject requestFriend(User me, JSONObject body) {
        User other = requireOther(me, body);
        Relation relation = relation(me.mId, other.mId);
        if (relation != null && relation.mState == PENDING && relation.mFrom == other.mId) {
            becomeFriends(relation);
        } else if (relation == null || relation.mState == DECLINED || relation.mState == ENDED) {
            if (relation == null) {
                relation = new Relation();
                mRelations.put(relationKey(me.mId, other.mId), relation);
            }
            relation.mFrom = me.mId;
            relation.mTo = other.mId;
            relation.mState = PENDING;
            relation.mChanged = tick();
        }
        return new JSONObject();
    }

    synchronized JSONObject confirmFriend(User me, JSONObject body) {
        User other = requireOther(me, body);
        Relation relation = relation(me.mId, other.mId);
        if (relation != null && relation.mState == FRIENDS) {
            return new JSONObject();
        }
        if (relation == null || relation.mState != PENDING || relation.mFrom != other.mId) {
            throw new HttpError(404, "no request from this user");
        }
        becomeFriends(relation);
        return new JSONObject();
    }

    synchronized JSONObject declineFriend(User me, JSONObject body) {
        return endRelation(me, body, PENDING, DECLINED);
    }

    synchronized JSONObject deleteFriend(User me, JSONObject body) {
        return endRelation(me, body, FRIENDS, ENDED);
    }

    synchronized JSONArray searchUsers(User me, String expression) throws JSONException {
        JSONArray profiles = new JSONArray();
        String q = expression == null ? "" : expression.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return profiles;
        }
        for (User user : mUsers.values()) {
            if (user.mId != me.mId && (user.mName.toLowerCase(Locale.ROOT).contains(q)
                    || q.equalsIgnoreCase(user.mEmail))) {
                profiles.put(person(user, profileStatus(me.mId, user.mId)));
            }
        }
        return profiles;
    }

    /**
     * Changes after since: the caller's relations (outgoing requests are never sent, as the app
     * would read them as incoming), the friends' shared trips and their events.
     */
    synchronized JSONObject friendActivity(User me, String since) throws JSONException {
        JSONArray friends = new JSONArray();
        JSONArray trips = new JSONArray();
        JSONArray events = new JSONArray();
        for (Relation relation : mRelations.values()) {
            if (relation.mFrom != me.mId && relation.mTo != me.mId) {
                continue;
            }
            User other = mUsers.get(relation.mFrom == me.mId ? relation.mTo : relation.mFrom);
            if (isNewer(relation.mChanged, since)) {
                int operation = -1;
                if (relation.mState == PENDING && relation.mTo == me.mId) {
                    operation = 0;
                } else if (relation.mState == FRIENDS) {
                    operation = since != null && !isNewer(relation.mFriendsSince, since) ? 4 : 3;
                } else if (relation.mState == DECLINED && since != null) {
                    operation = 2;
                } else if (relation.mState == ENDED && since != null) {
                    operation = 5;
                }
                if (operation >= 0) {
                    friends.put(person(other, operation));
                }
            }
            if (relation.mState != FRIENDS) {
                continue;
            }
            for (Trip trip : mTrips.values()) {
                if (trip.mOwnerId != other.mId || !isNewer(later(trip.mLastUpdate, relation.mFriendsSince), since)) {
                    continue;
                }
                if (!trip.mDeleted && trip.mFields.optInt("share", 0) >= 1) {
                    trips.put(friendTrip(me, trip));
                } else if (since != null) {
                    trips.put(new JSONObject().put("id", trip.mId).put("deleted", 1));
                }
            }
            for (Item item : mCollections.get("events").values()) {
                if (item.mObject.optInt("user_id", -1) != other.mId
                        || !isNewer(later(item.mChanged, relation.mFriendsSince), since)) {
                    continue;
                }
                if (!isDeleted(item.mObject)) {
                    JSONObject event = withAbsoluteImage(item.mObject);
                    event.put("date", toDashDate(event.optString("date")));
                    events.put(event);
                } else if (since != null) {
                    events.put(new JSONObject().put("id", item.mObject.getInt("id")).put("deleted", 1));
                }
            }
        }
        return new JSONObject().put("time", tick()).put("friends", friends).put("trips", trips).put("events", events);
    }

    // ---------------------------------------------------------------------------------------------
    // News, categories, garage and companies
    // ---------------------------------------------------------------------------------------------

    synchronized JSONObject news(String language) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("news", inLanguage("news", language));
        answer.put("trip_messages", inLanguage("trip_messages", language));
        JSONArray banners = new JSONArray();
        for (Item item : mCollections.get("banners").values()) {
            banners.put(withAbsoluteImage(item.mObject));
        }
        answer.put("banners", banners);
        return answer;
    }

    synchronized JSONObject tripCategories() throws JSONException {
        return copy(mTripCategories);
    }

    synchronized JSONArray campaignCategories() throws JSONException {
        JSONArray categories = new JSONArray();
        for (Item item : mCollections.get("campaign_categories").values()) {
            categories.put(copy(item.mObject));
        }
        return categories;
    }

    synchronized JSONArray garage(User me) throws JSONException {
        JSONArray bikes = new JSONArray();
        for (Item item : mCollections.get("bikes").values()) {
            if (item.mObject.optInt("user_id", -1) == me.mId) {
                bikes.put(copy(item.mObject));
            }
        }
        return bikes;
    }

    /** Categories and companies changed after since; me may be null (then user_rating is 0). */
    synchronized JSONObject companies(User me, String since) throws JSONException {
        JSONArray categories = new JSONArray();
        for (Item item : mCollections.get("company_categories").values()) {
            if (isNewer(item.mChanged, since) && (since != null || !isDeleted(item.mObject))) {
                categories.put(copy(item.mObject));
            }
        }
        JSONArray companies = new JSONArray();
        for (Item item : mCollections.get("companies").values()) {
            if (!isNewer(item.mChanged, since) || (since == null && isDeleted(item.mObject))) {
                continue;
            }
            JSONObject company = copy(item.mObject);
            int id = company.getInt("id");
            company.put("rating", averageRating(id, item.mObject));
            Map<Integer, Integer> ratings = mRatings.get(id);
            Integer mine = me == null || ratings == null ? null : ratings.get(me.mId);
            company.put("user_rating", mine == null ? 0 : mine);
            companies.put(company);
        }
        return new JSONObject().put("time", tick()).put("categories", categories).put("companies", companies);
    }

    synchronized JSONObject rateCompany(User me, JSONObject body) throws JSONException {
        int companyId = body.optInt("company_id", -1);
        Item company = mCollections.get("companies").get(companyId);
        if (company == null || isDeleted(company.mObject)) {
            throw new HttpError(404, "no such company");
        }
        int rating = body.optInt("rating", -1);
        if (rating < 0 || rating > 5) {
            throw new HttpError(400, "rating must be 0-5");
        }
        mRatings.computeIfAbsent(companyId, k -> new HashMap<>()).put(me.mId, rating);
        company.mChanged = tick();
        company.mObject.put("timestamp", company.mChanged);
        return new JSONObject().put("rating", averageRating(companyId, company.mObject));
    }

    // ---------------------------------------------------------------------------------------------
    // Seeding
    // ---------------------------------------------------------------------------------------------

    /**
     * Stores the rows as given, giving an id to those without one; a row with a known id replaces
     * that row. trip_categories takes one object keyed by id and merges it. Returns what is stored.
     */
    synchronized Object seed(String collection, Object body) throws JSONException {
        if ("trip_categories".equals(collection)) {
            if (!(body instanceof JSONObject)) {
                throw new HttpError(400, "trip_categories takes an object keyed by id");
            }
            JSONObject categories = (JSONObject) body;
            for (Iterator<String> keys = categories.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (parseInt(key, -1) < 0) {
                    throw new HttpError(400, "trip category ids are numbers");
                }
                mTripCategories.put(key, categories.getJSONObject(key));
            }
            return copy(mTripCategories);
        }
        LinkedHashMap<Integer, Item> rows = mCollections.get(collection);
        if (rows == null) {
            throw new HttpError(404, "no such collection");
        }
        JSONArray input = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
        JSONArray stored = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            JSONObject row = copy(input.getJSONObject(i));
            int id = row.optInt("id", 0);
            if (id <= 0) {
                id = 1;
                for (int known : rows.keySet()) {
                    id = Math.max(id, known + 1);
                }
                row.put("id", id);
            }
            Item item = new Item();
            item.mObject = row;
            item.mChanged = tick();
            if ("companies".equals(collection) || "company_categories".equals(collection)) {
                row.put("timestamp", item.mChanged);
            }
            rows.put(id, item);
            stored.put(copy(row));
        }
        return stored;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    /** The next clock value, strictly greater than every earlier one. */
    private String tick() {
        mLastMillis = Math.max(System.currentTimeMillis(), mLastMillis + 1);
        return mClockFormat.format(new Date(mLastMillis));
    }

    private static boolean isNewer(String stamp, String since) {
        return since == null || (stamp != null && stamp.compareTo(since) > 0);
    }

    private static String later(String a, String b) {
        return b == null || (a != null && a.compareTo(b) > 0) ? a : b;
    }

    private User newUser(String name) {
        User user = new User();
        user.mId = mNextUserId++;
        user.mName = name;
        mUsers.put(user.mId, user);
        return user;
    }

    private User findUserByEmail(String email) {
        for (User user : mUsers.values()) {
            if (user.mEmail != null && user.mEmail.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User requireUser(int id) {
        User user = mUsers.get(id);
        if (user == null) {
            throw new HttpError(404, "no such user");
        }
        return user;
    }

    private User requireOther(User me, JSONObject body) {
        User other = requireUser(body.optInt("friend_id", -1));
        if (other.mId == me.mId) {
            throw new HttpError(400, "that is the caller");
        }
        return other;
    }

    private JSONObject loginObject(User user) throws JSONException {
        String token = newToken();
        mTokens.put(token, user.mId);
        return new JSONObject()
                .put("id", user.mId)
                .put("token", token)
                .put("name", user.mName)
                .put("avatar", user.mAvatar != null)
                .put("birth_year", orNull(user.mBirthYear))
                .put("country", orNull(user.mCountry))
                .put("city", orNull(user.mCity))
                .put("email", orNull(user.mEmail));
    }

    /** A Profile (status = ProfileStatus ordinal) or Friend (status = operation code) object. */
    private static JSONObject person(User user, int status) throws JSONException {
        return new JSONObject()
                .put("id", user.mId)
                .put("name", user.mName)
                .put("status", status)
                .put("avatar", user.mAvatar != null)
                .put("birth_year", orNull(user.mBirthYear))
                .put("city", orNull(user.mCity));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Trip requireOwnTrip(User me, String token) {
        Trip trip = token == null ? null : mTripsByToken.get(token);
        if (trip == null || trip.mDeleted || trip.mOwnerId != me.mId) {
            throw new HttpError(404, "no such trip");
        }
        return trip;
    }

    private boolean canSee(int viewerId, Trip trip) {
        int share = trip.mFields.optInt("share", 0);
        return trip.mOwnerId == viewerId || share >= 2 || (share >= 1 && areFriends(viewerId, trip.mOwnerId));
    }

    private JSONObject serverTrip(Trip trip) throws JSONException {
        JSONObject json = copy(trip.mFields);
        json.put("id", trip.mId);
        json.put("trip_token", trip.mToken);
        json.put("lastupdate", trip.mLastUpdate);
        json.put("photo", trip.mPhotos.size());
        json.put("locations", new JSONArray(trip.mLocations.toString()));
        json.put("pictures", pictures(trip));
        if (!json.has("category")) {
            json.put("category", JSONObject.NULL);
        }
        if (!json.has("campaign_category")) {
            json.put("campaign_category", JSONObject.NULL);
        }
        return json;
    }

    private JSONObject friendTrip(User me, Trip trip) throws JSONException {
        JSONObject fields = trip.mFields;
        JSONObject json = new JSONObject()
                .put("id", trip.mId)
                .put("name", fields.optString("name"))
                .put("user_id", trip.mOwnerId)
                .put("share", fields.optInt("share", 0))
                .put("date", toDashDate(fields.optString("date")))
                .put("duration", fields.optInt("duration", 0))
                .put("distance", fields.optDouble("distance", 0))
                .put("avg_speed", fields.optInt("avg_speed", 0))
                .put("max_speed", fields.optInt("max_speed", 0))
                .put("liked", mLikes.contains(me.mId + ":" + trip.mId));
        Item bike = fields.isNull("bike_id") ? null : mCollections.get("bikes").get(fields.optInt("bike_id", -1));
        if (bike != null && bike.mObject.optInt("user_id", -1) == trip.mOwnerId) {
            JSONObject b = bike.mObject;
            String model = b.isNull("model") ? "" : b.optString("model");
            json.put("bike", b.optString("manufacturer") + (model.isEmpty() ? "" : " " + model)
                    + " (" + b.optString("style") + ")");
        }
        return json;
    }

    private JSONArray pictures(Trip trip) throws JSONException {
        JSONArray pictures = new JSONArray();
        for (Photo photo : trip.mPhotos.values()) {
            pictures.put(new JSONObject()
                    .put("name", photo.mName)
                    .put("url", photoUrl(trip, photo))
                    .put("date", orNull(photo.mDate))
                    .put("lat", orNull(photo.mLat))
                    .put("lon", orNull(photo.mLon)));
        }
        return pictures;
    }

    private String photoUrl(Trip trip, Photo photo) {
        return mBaseUrl + "/photos/" + encodePath(trip.mToken) + "/" + encodePath(photo.mName) + ".jpg";
    }

    private static String encodePath(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private Relation relation(int a, int b) {
        return mRelations.get(relationKey(a, b));
    }

    private static String relationKey(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private boolean areFriends(int a, int b) {
        Relation relation = relation(a, b);
        return relation != null && relation.mState == FRIENDS;
    }

    private void becomeFriends(Relation relation) {
        relation.mState = FRIENDS;
        relation.mChanged = tick();
        relation.mFriendsSince = relation.mChanged;
    }

    private JSONObject endRelation(User me, JSONObject body, int fromState, int toState) {
        Relation relation = relation(me.mId, requireOther(me, body).mId);
        if (relation == null || relation.mState != fromState) {
            throw new HttpError(404, "no such relation");
        }
        relation.mState = toState;
        relation.mChanged = tick();
        return new JSONObject();
    }

    /** ProfileStatus ordinal from the viewer's side: 0 stranger, 1 requested, 2 requesting, 3 friends. */
    private int profileStatus(int viewerId, int userId) {
        Relation relation = relation(viewerId, userId);
        if (relation == null) {
            return 0;
        }
        if (relation.mState == FRIENDS) {
            return 3;
        }
        if (relation.mState == PENDING) {
            return relation.mFrom == viewerId ? 1 : 2;
        }
        return 0;
    }

    private double averageRating(int companyId, JSONObject company) {
        Map<Integer, Integer> ratings = mRatings.get(companyId);
        if (ratings == null || ratings.isEmpty()) {
            return company.optDouble("rating", 0);
        }
        double sum = 0;
        for (int rating : ratings.values()) {
            sum += rating;
        }
        return sum / ratings.size();
    }

    private JSONArray inLanguage(String collection, String language) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Item item : mCollections.get(collection).values()) {
            JSONObject row = item.mObject;
            if (language == null || row.isNull("language") || language.equals(row.optString("language"))) {
                rows.put(withAbsoluteImage(row));
            }
        }
        return rows;
    }

    /** A copy whose "image", when a path on this server, becomes an absolute URL. */
    private JSONObject withAbsoluteImage(JSONObject row) throws JSONException {
        JSONObject copy = copy(row);
        String image = copy.isNull("image") ? null : copy.optString("image");
        if (image != null && image.startsWith("/")) {
            copy.put("image", mBaseUrl + image);
        }
        return copy;
    }

    /** "yyyy.MM.dd. HH:mm:ss" (the app's format) to "yyyy-MM-dd HH:mm:ss"; other text unchanged. */
    private static String toDashDate(String date) {
        return date.replaceFirst("^(\\d{4})\\.(\\d{2})\\.(\\d{2})\\.\\s*", "$1-$2-$3 ").trim();
    }

    /** A present "deleted" that is not null, false or 0. */
    private static boolean isDeleted(JSONObject row) {
        Object deleted = row.opt("deleted");
        return deleted != null && deleted != JSONObject.NULL && !Boolean.FALSE.equals(deleted)
                && !(deleted instanceof Number && ((Number) deleted).intValue() == 0);
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : String.valueOf(object.opt(key));
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Double parseCoordinate(String text) {
        try {
            Double value = text == null || text.isEmpty() ? null : Double.valueOf(text);
            return value == null || value.isNaN() || value.isInfinite() ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
