/*
 * Static helpers for trip photos and user avatars. Trip photos live in a folder on external
 * storage, named by createUniqueNameForImage and turned into paths by createLocalLinkFromName.
 * Avatars are downloaded from the server into a folder under the app's internal files path. Each
 * download replaces the file and clears Picasso's cache entry for its "file:" URI, so views reload
 * the new image. Photo deletion runs on an AsyncTask. A single rounded-corner Picasso
 * transformation is shared by callers.
 */
package com.valdefen.valdefen.statics;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.valdefen.valdefen.communication.MessageManager;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.TripPictureList;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.UUID;

public class ImageManager {

    private static final String LINK_PREFIX = "/gw_image.php";
    /**
     * Read from the application context when the class loads, so that context must be available
     * before any member of this class is first used.
     */
    private static final String INTERNAL_FILE_PATH =  ValdeFenApplication.getAppContext().getFilesDir().toString();
    public static final String PHOTO_FOLDER = Environment.getExternalStorageDirectory().toString() + "/ValdeFen/photos/";
    private static final String AVATAR_IMAGE_FILE_PREFIX = "avatar_";
    private static final String PNG_EXTENSION = ".png";
    /**
     * For example, getMapImageLinkFromTripId(42) gives the server base URL followed by
     * "/gw_image.php?item=trip&id=42".
     */
    private static final String MAP_LINK_PREFIX = LINK_PREFIX + "?item=trip&id=";
    private static final String AVATAR_LINK_PREFIX = LINK_PREFIX + "?item=avatar&id=";
    private static final String AVATAR_IMAGE_PATH = INTERNAL_FILE_PATH + ".avatars/";
    private static Transformation roundTransformation = null;

    /* static constructor */
    static {
        // Runs once at class load, so the avatar folder exists before downloadAndWriteFile opens a
        // file in it.
        File file = new File(AVATAR_IMAGE_PATH);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    /* returns a unique name for an image */
    public static String createUniqueNameForImage(int tripId){
        // A random UUID plus the current time is hashed to a 32-bit int, which may be negative;
        // for trip 7 a name can look like "7_-1034". Only the part before the underscore carries
        // meaning.
        return tripId + "_" + String.valueOf((UUID.randomUUID().toString() + String.valueOf(System.currentTimeMillis())).hashCode());
    }

    /*
        method is used to create full local link from the image_name (generated with createUniqueNameForImage() )
    */
    public static String createLocalLinkFromName(String imageName){
        // PHOTO_FOLDER already ends with a slash; java.io.File collapses the doubled separator, so
        // "7_5" becomes ".../ValdeFen/photos/7_5.jpg".
        return new File(PHOTO_FOLDER + "/" + imageName + ".jpg").getAbsolutePath();
    }

    /* method is used to check if avatar for user with such id exists on the phone */
    public static boolean isAvatarImageExisting(int userId){
        return new File(AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + userId + PNG_EXTENSION).exists();
    }

    /* method is used to check if default avatar image exists on the phone */
    public static boolean isDefaultAvatarImageExisting(){
        return new File(AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + "default" + PNG_EXTENSION).exists();
    }

    public static String createAvatarDownloadingLink(int userId){
        return MessageManager.getServerBaseUrl(ValdeFenApplication.getAppContext()) + AVATAR_LINK_PREFIX + userId;
    }

    /* method used to download avatar image of the user with userId and put it to the avatar directory */
    public static void downloadAvatarImage(int userId){

        // If the old file is deleted first and the download then fails before writing,
        // isAvatarImageExisting reports false instead of showing a stale avatar.
        deleteAvatarImage(userId);
        String targetFileName = AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + userId + PNG_EXTENSION;
        downloadAndWriteFile(createAvatarDownloadingLink(userId), targetFileName);
        // The key must be the same "file:" string that getAvatarImageName gives to Picasso for
        // loading, or the old cached bitmap stays on screen.
        Picasso.get().invalidate(getAvatarImageName(userId));
    }

    /* downloads default avatar image */
    public static void downloadDefaultAvatarImage(){
        String targetFileName = AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + "default" + PNG_EXTENSION;
        String link = MessageManager.getServerBaseUrl(ValdeFenApplication.getAppContext()) + AVATAR_LINK_PREFIX + "xy";
        // Saved as avatar_default.png, the name that isDefaultAvatarImageExisting and
        // getDefaultAvatarImageFileName look for.
        downloadAndWriteFile(link, targetFileName);
        Picasso.get().invalidate(getDefaultAvatarImageFileName());
    }

    /* method deletes avatar file from the disc given by user id (if exists) */
    public static void deleteAvatarImage(int userId){
        File file = new File(AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + userId + PNG_EXTENSION);
        if(file.exists()){
            file.delete();
        }
    }

    public static String getAvatarImageName(int userId){
        // The "file:" scheme turns the path into a URI that Picasso can load and invalidate.
        return "file:" + AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + userId + PNG_EXTENSION;
    }

    public static String getDefaultAvatarImageFileName(){
        return "file:" + AVATAR_IMAGE_PATH + AVATAR_IMAGE_FILE_PREFIX + "default" + PNG_EXTENSION;
    }

    /* method returns the link for the picture representing trip map */
    public static String getMapImageLinkFromTripId(int id){
        return MessageManager.getServerBaseUrl(ValdeFenApplication.getAppContext()) + MAP_LINK_PREFIX + id;
    }

    /**
     * Errors are logged and swallowed, so callers learn the outcome only from whether the target
     * file exists afterwards.
     */
    private static void downloadAndWriteFile(String link, String targetFileName){
        Logger.logDebug("Downloading image: " + link);
        try{
            URL url = new URL(link);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            // create new png file
            File f = new File(targetFileName);

            FileOutputStream fos = new FileOutputStream(f);
            InputStream in = connection.getInputStream();

            // copy image bytes to the file
            byte[] buffer = new byte[1024];
            int length = 0;

            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the bytes actually read into the 1024-byte buffer.
            while ( (length = in.read(buffer)) > 0 ) {
                fos.write(buffer, 0, length);
            }

            fos.close();
        }
        catch (Exception ex){
            Logger.logError("ImageManager::downloadAndWriteFile() error: " + ex.getMessage());
        }
    }

    /* method creates directory for trip pictures */
    public static boolean createPhotoFolder(){
        File file = new File(PHOTO_FOLDER);
        if(!file.exists()){
            boolean created =  file.mkdirs();
            if(!created){
                Logger.logError("ImageManager :: createImageFile(): Cannot create photo folder");
                return false;
            }
        }
        return true;
    }


    /**
     * Deletes the local file of each picture, treating its link as an image name and resolving it
     * through createLocalLinkFromName.
     */
    private static class DeleteImageTask extends AsyncTask<LinkedList<TripPicture>, Void, Void> {

        @SafeVarargs
        @Override
        protected final Void doInBackground(LinkedList<TripPicture>... params) {
            File f;
            // Works on a copy, so the list passed to execute is not iterated directly while the
            // task runs.
            LinkedList<TripPicture> pictures = new LinkedList<>(params[0]);
            for(TripPicture picture : pictures){
                f = new File(createLocalLinkFromName(picture.getLink()));
                boolean result = f.delete();
                // A failed delete is only logged; the loop continues with the next picture.
                Logger.logInfo(picture.getLink() + " deleted: " + (result ? "yes" : "no"));
            }
            return null;
        }
    }

    /**
     * Wraps one picture in a list so it goes through the same background task as a batch.
     */
    public static void deletePicture(TripPicture picture) {

        LinkedList<TripPicture> list = new LinkedList<>();
        list.add(picture);
        new DeleteImageTask().execute(list);
    }

    public static void deletePictures(TripPictureList list) {
        // A null list or a list without pictures does nothing.
        if (list != null && list.getPictures() != null) {
            new DeleteImageTask().execute(list.getPictures());
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one transformation: 6dp corners,
     * no border, not oval.
     */
    public static synchronized Transformation getRoundImageViewTransformation(){
        if(roundTransformation == null){
            roundTransformation = new RoundedTransformationBuilder()
                    .borderColor(Color.BLACK)
                    .borderWidthDp(0)
                    .cornerRadiusDp(6)
                    .oval(false)
                    .build();
        }
        return roundTransformation;
    }

}
