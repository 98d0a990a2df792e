/*
 * Replays a list of locations by stepping an index on a java.util.Timer and reporting each step to
 * a listener. start emits playStarted and an immediate tick for the current point. The timer
 * thread then posts tick to the main looper once per interval, so listener calls happen on the
 * main thread. Reaching the last index stops the timer, which emits playEnded; isRunning simply
 * reports whether a timer exists.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.os.Handler;
import android.os.Looper;

import com.valdefen.valdefen.objects.LocationItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class TripPlayer {
    private Timer timer;
    private List<LocationItem> locations;
    private int index;
    private PlaySpeed speed = PlaySpeed.x1;
    private TripPlayerListener listener;

    /**
     * Each speed pairs a multiplier, a label and the map zoom cap used while playing at that
     * speed.
     */
    enum PlaySpeed {
        x1(1, "1x", 20.0f),
        x5(5, "5x", 12.5f),
        x10(10, "10x", 11.5f),
        x15(15, "15x", 11.0f),
        x20(20, "20x", 10.5f);

        int value;
        String text;
        float maxZoom;
        PlaySpeed(int value, String text, float maxZoom) {
            this.value = value;
            this.text = text;
            this.maxZoom = maxZoom;
        }
        /**
         * Cycles 1x, 5x, 10x, 15x, 20x and back to 1x, the last step through the default return.
         */
        public PlaySpeed next() {
            switch (this){
                case x1: return x5;
                case x5: return x10;
                case x10: return x15;
                case x15: return x20;
            }
            return x1;
        }
    }

    interface TripPlayerListener {
        void playStarted();
        void onTick(LocationItem locationItem, int index);
        void playEnded();
        void speedChanged(PlaySpeed speed);
    }

    TripPlayer(List<LocationItem> locations) {
        this.locations = locations;
    }

    public void setListener(TripPlayerListener listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void start() {
        // Ignored when already running or when the index is at the last point; this also covers an
        // empty list, since size-1 is then -1.
        if (timer == null && index < locations.size()-1) {
            timer = new Timer();

            if (listener != null) {
                listener.playStarted();
                listener.onTick(locations.get(index), index);
            }

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks are delivered on the main thread
                    new Handler(Looper.getMainLooper()).post(TripPlayer.this::tick);
                }
            }, getTickInterval(), getTickInterval());
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            if (listener != null)
                listener.playEnded();
        }
    }

    private void tick() {
        // A tick posted before stop is dropped.
        if (!isRunning())
            return;
        // The final point was already shown, so the timer stops one interval after it.
        if (index == locations.size()-1) {
            stop();
        } else {
            index++;
            if (listener != null) {
                listener.onTick(locations.get(index), index);
            }
        }
    }

    void switchSpeed () {
        setSpeed(speed.next());
    }

    LocationItem getCurrent() {
        return locations.get(index);
    }

    int getCurrentPosition() {
        return index;
    }

    public boolean isRunning() {
        return timer != null;
    }

    public PlaySpeed getSpeed() {
        return speed;
    }

    private void setSpeed(PlaySpeed speed) {
        this.speed = speed;
        // The timer period is fixed when it is scheduled, so a running player is restarted; the
        // listener then sees playEnded, playStarted and a repeated tick for the current index.
        if (isRunning()) {
            stop();
            start();
        }
        if (listener != null)
            listener.speedChanged(speed);
    }

    int getTickInterval() {
        // Integer division gives 1000, 200, 100, 66 and 50 ms for 1x through 20x.
        return 1000/speed.value;
    }

    int getLocationCount() {
        return locations.size();
    }

    LocationItem getLocation(int index) {
        return locations.get(index);
    }
}
