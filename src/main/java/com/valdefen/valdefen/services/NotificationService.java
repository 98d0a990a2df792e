/*
 * Keeps a foreground notification up while the global trip recorder is recording. onCreate sets up
 * the notification channel and stops the service at once if no trip is being recorded.
 * onStartCommand builds an ongoing notification that opens Main when tapped and posts it through
 * startForeground. onDestroy removes that notification again. Because the service returns
 * START_STICKY, the system may recreate it; that passes through the same recording check in
 * onCreate.
 */
package com.valdefen.valdefen.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.globals.Globals;

public class NotificationService extends Service {

    /**
     * Identifies the PendingIntent; with FLAG_UPDATE_CURRENT, a later start with the same code and
     * intent updates the existing PendingIntent instead of adding a second one.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 1;
    /**
     * Id of the foreground notification; startForeground does not accept 0, and this id is also
     * the one removed by stopForeground.
     */
    private static final int NOTIFICATION_GENERAL_ID = 2;
    /**
     * Shared by createChannel and createBuilder; if the two ever differ on Android O and later,
     * the notification has no valid channel.
     */
    private static final String CHANNEL_ID = "RBiker";

    @Override
    public void onCreate(){
        super.onCreate();

        // The channel exists before onStartCommand posts to it, even for a start that stops at once.
        createChannel();

        // The service only runs while a trip is being recorded. If it is started at any other time
        // it stops itself at once.
        if(!Globals.tripRecorder.isRecording()){
            stopForeground(true);
            stopSelf();
            return;
        }
    }

    private void createChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Once a channel with this id exists, Android keeps its light and sound settings, so
            // edits here only reach fresh installs.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "RBiker", NotificationManager.IMPORTANCE_DEFAULT);

            channel.setDescription("RBiker notifications");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // Makes the channel silent even though its importance would normally allow a sound.
            channel.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final String contentTitle = getString(R.string.app_name);
        final String contentText = getString(R.string.notification_timer_started);

        Intent notificationIntent = new Intent(this, Main.class);
        // Action MAIN with category LAUNCHER matches the intent the home screen uses to open Main.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQUEST_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = createBuilder();

        builder.setContentIntent(pendingIntent)
                .setOngoing(true).setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        startForeground(NOTIFICATION_GENERAL_ID, builder.build());
        // Asks the system to recreate the service if it kills it; the intent is unused here, so a
        // recreated start with a null intent still works.
        return START_STICKY;
    }

    private NotificationCompat.Builder createBuilder(){

        // Before Android O there are no channels, so the builder is made without a channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return new NotificationCompat.Builder(this, CHANNEL_ID);
        }

        return new NotificationCompat.Builder(this);
    }

    @Override
    public void onDestroy(){
        // Removes the ongoing notification when the service stops, whether it was stopped in
        // onCreate or from outside.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // we don't provide binding, so return null
        return null;
    }
}
