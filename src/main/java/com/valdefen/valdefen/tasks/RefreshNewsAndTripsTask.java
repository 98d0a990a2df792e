/*
 * A process-wide singleton fetches news and trip messages on a background thread and tells
 * registered listeners when the fetch starts and ends. start() sets isRunning and calls every
 * listener's start callback on the calling thread. It then runs the message fetch on a new thread,
 * and the end callbacks are posted to the main looper once the fetch returns. A listener added
 * while a fetch is running gets the start callback at once, so a late subscriber still sees that a
 * fetch is in progress.
 */
package com.valdefen.valdefen.tasks;

import android.os.Handler;
import android.os.Looper;

import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;

import java.util.LinkedList;
import java.util.List;

public class RefreshNewsAndTripsTask {

    private static RefreshNewsAndTripsTask instance;

    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private List<RefreshTaskListener> listeners = new LinkedList<>();

    private volatile boolean isRunning;

    private RefreshNewsAndTripsTask() { }

    public static synchronized RefreshNewsAndTripsTask getSharedInstance() {
        if (instance == null) {
            instance = new RefreshNewsAndTripsTask();
        }
        return instance;
    }

    public void addListener(RefreshTaskListener listener) {
        if (listener == null) {
            return;
        } else {
            listeners.add(listener);
        }
        if (isRunning) {
            listener.onRefreshNewsAndTripsStarted();
        }
    }

    public void removeListener(RefreshTaskListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        // A second start() while a fetch is in progress does nothing.
        if (!isRunning) {
            isRunning = true;
            preExecute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            }).start();
        }
    }

    private void execute() {
        Globals.messageManager.getNewsAndTripMessages(ValdeFenApplication.getApp());
        postExecute();
    }

    private void preExecute() {
        for (RefreshTaskListener listener: listeners) {
            listener.onRefreshNewsAndTripsStarted();
        }
    }

    private void postExecute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                for (RefreshTaskListener listener: listeners) {
                    listener.onRefreshNewsAndTripsEnded();
                }
            }
        });
        isRunning = false;
    }

    public interface RefreshTaskListener {
        void onRefreshNewsAndTripsStarted();
        void onRefreshNewsAndTripsEnded();
    }

}
