/*
 * Copies a list of content URIs into the app's photo folder on a background thread and records
 * each copy as a trip picture row in the database. onPreExecute, onProgressUpdate and
 * onPostExecute run on the main thread and pass the start, per-image progress and end to an
 * optional listener. Copy errors raised on the background thread are posted to the main looper
 * separately. currentProgress and isRunning let a listener attached mid-run through setListener
 * catch up. Every copy reads mTripId, so setTripId should be called before execute.
 */
package com.valdefen.valdefen.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CopyImagesTask extends AsyncTask<Void, Integer, Void>
{
    /**
     * Callbacks arrive on the main thread. Progress values count processed images, failed ones
     * included, from 1 up to the total passed to onCopyStarted.
     */
    public interface CopyImagesListener
    {
        void onCopyStarted(int totalItemCount);
        void onCopyProgressChanged(int currentProgress);
        void onCopyEnded();
        void onCopyError(Uri imgUri, String errorMessage);
    }

    private Context context;
    private int mTripId;

    /**
     * Last progress value published, kept so that a listener attached later can be brought up to
     * date; it is reset to 0 when the task ends.
     */
    private int currentProgress;

    private CopyImagesListener listener;
    private ArrayList<Uri> imageUris;

    private boolean isRunning;

    public CopyImagesTask(Context context, ArrayList<Uri> imageUris)
    {
        this.context = context;
        this.imageUris = imageUris;

        currentProgress = 0;
    }

    public void setTripId(int tripId) {
        this.mTripId = tripId;
    }

    public void setListener(CopyImagesListener listener)
    {
        this.listener = listener;

        if (this.listener != null)
        {
            // A listener set while a copy is under way gets the start event and the current count
            // at once, so a screen recreated mid-copy can redraw its progress.
            if (isRunning)
            {
                this.listener.onCopyStarted(imageUris.size());
                this.listener.onCopyProgressChanged(currentProgress);
            }
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Start the task
        isRunning = true;

        if (this.listener != null)
        {
            this.listener.onCopyStarted(imageUris.size());
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Number of images copied so far
        int progressCounter = 0;

        // Each URI is copied in turn. A failed copy reports its own error but does not stop the
        // loop, and progress still advances: with 5 URIs where the second fails, the listener sees
        // 1, 2, 3, 4, 5 plus one error.
        for (Uri img : imageUris) {
            copyImage(img, mTripId);
            progressCounter ++;
            publishProgress(progressCounter);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // End the task
        isRunning = false;

        // Notify the listener that the task has ended
        if (listener != null) {
            listener.onCopyEnded();
        }

        currentProgress = 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        currentProgress = values[0];

        if (listener != null)
        {
            listener.onCopyProgressChanged(values[0]);
        }
    }

    /** TASK METHODS **/
    private void copyImage(Uri sourceUri, int tripId) {

        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[1024];

            // The database row stores this generated name and the file path is derived from it, so
            // the row and the file stay matched.
            String imgName = ImageManager.createUniqueNameForImage(tripId);
            String folderLocation = ImageManager.PHOTO_FOLDER;
            File folder = new File(folderLocation);

            String imgLocation = ImageManager.createLocalLinkFromName(imgName);
            File imgFile = new File(imgLocation);

            boolean success = true;
            // When the folder is missing and cannot be made, this image is skipped with an error
            // and no row is inserted.
            if(!folder.exists()) {
                if (!folder.mkdirs()) {
                    Logger.logError(getClass().toString() + " copyImage(): Cannot create photo folder");

                    String errorMessage = context.getResources().getString(R.string.toast_message_cannot_create_photo_folder);
                    success = false;

                    publishErrorToMainThread(sourceUri, errorMessage);
                }
            }

            if (success) {

                // Get the data from the image
                ContentResolver resolver = context.getContentResolver();
                input = resolver.openInputStream(sourceUri);
                output = new FileOutputStream(imgFile);

                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop. Only the bytesRead bytes
                // filled in this pass are written, so a short last chunk of 300 bytes does not
                // also write 724 stale bytes from the previous pass.
                while((bytesRead = input.read(buffer)) > 0)
                {
                    byte[] toWrite = Arrays.copyOfRange(buffer, 0, Math.max(0, bytesRead));
                    output.write(toWrite);
                }

                // Save picture to the database
                TripPicture picture = new TripPicture();
                picture.setTripId(tripId);
                picture.setLink(imgName);
                picture.setLat(null);
                picture.setLon(null);
                picture.setDateTime(System.currentTimeMillis());
                // No location is attached, and the stored date is the time of the copy, not of the
                // photo.
                picture.setStatus(TripPictureStatus.LOCAL);

                Globals.dbHelper.mTripPicturesDao.insertPictureToTrip(picture);
            }

        } catch (Exception e) {
            // Any failure, including a URI the resolver cannot open, is logged and reported for
            // that URI alone.
            Logger.logError(getClass().toString() + " copyImage(): error in copying images: " + e.getLocalizedMessage());

            publishErrorToMainThread(sourceUri, e.getLocalizedMessage());

        } finally {
            // Close the streams
            try {
                // Both streams are closed whatever happened above. A failure while closing is
                // ignored, since the copy result is already settled.
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }

            } catch (IOException ex) {
            }
        }
    }

    /** OTHER METHODS **/
    private void publishErrorToMainThread(final Uri imgUri, final String errorString)
    {
        // Error callbacks start on the background thread, so they are posted to the main looper to
        // reach the listener on the same thread as the other callbacks. The listener is read when
        // the post runs, not when it is queued.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                {
                    listener.onCopyError(imgUri, errorString);
                }
            }
        });
    }
}
