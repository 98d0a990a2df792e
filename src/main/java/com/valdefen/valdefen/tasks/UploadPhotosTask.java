/*
 * Uploads each picture of a trip one after another on an AsyncTask worker thread and reports the
 * start, per-picture progress, failures and the end to one optional listener. onPreExecute cancels
 * the task when communication is not enabled. Otherwise doInBackground uploads the pictures in
 * list order and publishes a 1-based count plus a success flag for each one. onProgressUpdate
 * stores that count in currentProgress and forwards it on the main thread. Both onPostExecute and
 * onCancelled clear isRunning and currentProgress and send onUploadEnded.
 */
package com.valdefen.valdefen.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.TripPictureList;
import com.valdefen.valdefen.statics.NetworkHelper;

public class UploadPhotosTask extends AsyncTask<Void, Integer, Void> {

    private Context context;
    private TripPictureList pictures;
    private String tripToken;
    private int currentProgress;
    private UploadImagesListener listener;

    private boolean isRunning;

    public UploadPhotosTask(Context context, TripPictureList pictures, String tripToken) {
        this.context = context;
        this.pictures = pictures;
        this.tripToken = tripToken;
    }

    /**
     * A listener attached mid-upload is brought up to date with the total count and the last
     * reported position. Success is passed as true here because the real flag of that step is not
     * kept.
     */
    public void setListener(UploadImagesListener listener) {
        this.listener = listener;
        if (this.listener != null && isRunning) {
            listener.onUploadStarted(pictures.getPictures().size());
            listener.onUploadProgressChanged(currentProgress, true);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!NetworkHelper.isCommunicationEnabled(true)) {
            cancel(true);
            return;
        }

        isRunning = true;

        if (listener != null) {
            listener.onUploadStarted(pictures.getPictures().size());
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        boolean status;
        int progress = 0;

        for (TripPicture picture: pictures.getPictures()) {
            // Checked before each upload, so a cancel takes effect before the next picture starts.
            if (isCancelled()){
                return null;
            }
            status = Globals.messageManager.uploadPhoto(context, picture, tripToken);

            if (!status)
                publishErrorToMainThread(picture, "Uploading error");

            // Progress and the success flag travel as two Integers. For example, a failed third
            // picture publishes (3, 0), which onProgressUpdate reads as position 3 with success
            // false.
            publishProgress(++progress, status ? 1 : 0);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        isRunning = false;

        if (listener != null) {
            listener.onUploadEnded();
        }

        currentProgress = 0;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        isRunning = false;

        currentProgress = 0;

        if (listener != null) {
            listener.onUploadEnded();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        currentProgress = values[0];
        boolean success = (values[1] == 1);

        if (listener != null) {
            listener.onUploadProgressChanged(currentProgress, success);
        }
    }

    private void publishErrorToMainThread(final TripPicture picture, final String errorString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUploadError(picture, errorString);
                }
            }
        });
    }


    public interface UploadImagesListener {
        void onUploadStarted(int count);
        void onUploadProgressChanged(int position, boolean success);
        void onUploadError(TripPicture picture, String error);
        void onUploadEnded();
    }
}
