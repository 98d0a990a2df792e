/*
 * Downloads queued trip pictures from the server, saves them as JPEG files in the photo folder and
 * marks them synced in the database. Callers queue links with addImageToTheQueue and then execute
 * the task. The background loop takes one link at a time and looks it up in the trip's current
 * server picture list, which is fetched once per trip and cached for the run. It then downloads
 * the picture and posts a per-picture notice to the listener on the main thread. Queued links are
 * removed whether or not they succeed, and the run stops early when cancelled, including when
 * communication is disabled at start.
 */
package com.valdefen.valdefen.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadImagesTask extends AsyncTask<Void, Integer, Void> {

    private Context mContext;

    /**
     * Queue of picture links still to fetch, each mapped to its trip id. Being a concurrent map,
     * it allows links to be added from another thread while the loop removes them.
     */
    private ConcurrentHashMap<String, Integer> downloadingImages;
    /**
     * Maps each trip id to that trip's server pictures keyed by link. It is filled the first time
     * a trip comes up in this run, so later links of the same trip need no new request.
     */
    private HashMap<Integer, HashMap<String, TripPicture>> freshUrls;


    public interface DownloadImagesListener
    {
        void onPictureDownloaded(int tripId, TripPicture picture);
    }

    private DownloadImagesListener listener;

    private boolean isRunning;

    public DownloadImagesTask(Context context) {
        mContext = context;
    }

    public void addImageToTheQueue(int tripId, TripPicture picture)
    {
        // Both maps are created only here, so at least one picture must be queued before execute,
        // or doInBackground has no queue to read.
        if (downloadingImages == null)
        {
            downloadingImages = new ConcurrentHashMap<>();
        }

        if (freshUrls == null)
        {
            freshUrls = new HashMap<>();
        }

        // This way we make sure that previous version will not be replaced
        downloadingImages.putIfAbsent(picture.getLink(), tripId);
    }

    public void setListener(DownloadImagesListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Start the task
        isRunning = true;

        // The network check runs on the main thread before the background work. cancel(true) here
        // makes isCancelled true, so the loop returns at its first check and onCancelled runs
        // instead of onPostExecute.
        if (!NetworkHelper.isCommunicationEnabled(false)) {
            cancel(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        while (downloadingImages.size() > 0)
        {
            if (isCancelled())
            {
                return null;
            }

            // Get the next image
            String imgLink = downloadingImages.keys().nextElement();
            // keys().nextElement() takes whichever key the map yields first, so pictures are not
            // fetched in the order they were queued.
            int tripId = downloadingImages.get(imgLink);

            HashMap<String, TripPicture> tripPictures = freshUrls.get(tripId);
            if (tripPictures == null)
            {
                // A null list is not cached, so the next link of the same trip triggers another
                // request.
                tripPictures = Globals.messageManager.downloadTripImageUrls(tripId);
            }


            if (tripPictures != null)
            {
                freshUrls.put(tripId, tripPictures);
                final TripPicture downloadingPicture = tripPictures.get(imgLink);
                // A link that the server no longer lists is dropped from the queue below.
                if (downloadingPicture != null && downloadImage(downloadingPicture) != null)
                {
                    // Just give a hint that there has been a change in the image repository
                    if (listener != null)
                    {
                        // The callback is posted to the main looper. The listener is checked again
                        // when the post runs, since setListener may have cleared it in the
                        // meantime.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                {
                                    listener.onPictureDownloaded(downloadingPicture.getTripId(), downloadingPicture);
                                }
                            }
                        });
                    }
                }
            }

            // Remove it from downloading images
            downloadingImages.remove(imgLink);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // End the task
        isRunning = false;
    }

    @Override
    protected void onCancelled()
    {
        // Cancelled runs skip onPostExecute, so isRunning is reset here as well.
        isRunning = false;

        super.onCancelled();
    }

    /** TASK METHODS **/
    public boolean isRunning()
    {
        return isRunning;
    }

    private TripPicture downloadImage(TripPicture tripPicture)
    {
        // Without storage permission nothing is fetched and null is returned, which the caller
        // treats the same as a failed download.
        boolean isPermissionGranted = PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.STORAGE);
        if (!isPermissionGranted)
        {
            return null;
        }

        Bitmap bitmap = null;
        boolean success = true;

        TripPicture foundTripPicture = null;

        try {
            // Picasso's synchronous get blocks this background thread. NO_CACHE and NO_STORE keep
            // the bitmap out of Picasso's memory cache, and an IOException from the fetch skips
            // saving.
            bitmap = Picasso.get().load(tripPicture.getRemoteLink()).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).get();

            // Store the bitmap
            String imgLocation = ImageManager.createLocalLinkFromName(tripPicture.getLink());
            File imgFile = new File(imgLocation);
            String folderLocation = ImageManager.PHOTO_FOLDER;
            File folder = new File(folderLocation);

            if(!folder.exists()) {
                if (!folder.mkdirs()) {
                    Logger.logError(getClass().toString() + " saveImage(): Cannot create photo folder");

                    success = false;
                }
            }

            if (success) {
                FileOutputStream fos = new FileOutputStream(imgFile);
                // The bitmap is saved as JPEG at quality 70, at the path built from the picture's
                // link.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70 /*ignored for PNG*/, fos);

                fos.close();

                // The status and the database row are updated only after the file has been written
                // and closed.
                tripPicture.setStatus(TripPictureStatus.SYNCED);

                Globals.dbHelper.mTripPicturesDao.updateTripPicture(tripPicture);

                foundTripPicture = tripPicture;
            }
        } catch (IOException e) {
            // writing exception to log
            e.printStackTrace();
        }

        // The bitmap is recycled whether it was saved or abandoned, since no reference to it
        // outlives this method.
        if ((bitmap != null) && (!bitmap.isRecycled()))
        {
            bitmap.recycle();
        }

        return foundTripPicture;
    }

}
