/*
 * Shows an animated splash screen while unsaved trips are recovered in the background, then opens
 * the main activity. Half a second after creation the fade-in animation starts and makes the
 * layout visible, and when the fade ends the indicator starts rotating. Each onStart schedules the
 * switch to Main 2.5 seconds later on a main-thread handler. onStop removes that callback, so
 * leaving early cancels the navigation and coming back schedules it again. Trip recovery runs on a
 * new thread on every start and posts a toast to the main thread when it recovered any trips.
 */
package com.valdefen.valdefen.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;

public class SplashScreen extends Activity {
    ImageView mIndicatorImageView;
    RelativeLayout mFadeInLayout;
    Animation mRotateAnimation;
    Animation mFadeAnimation;
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.activateLanguage(getResources());
        setContentView(R.layout.splash_screen_activity);

        mFadeInLayout = findViewById(R.id.fade_in_layout);
        mIndicatorImageView = findViewById(R.id.indicator_image);

        mRotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        mFadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mFadeInLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIndicatorImageView.startAnimation(mRotateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // This delay is posted on the view, not on mHandler, so onStop does not cancel it.
        mFadeInLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mFadeInLayout.startAnimation(mFadeAnimation);
            }
        }, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh handler is created on each start; onStop passes null to
        // removeCallbacksAndMessages, which drops every pending callback, including startMain.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMain();
            }
        }, 2500);

        // The database recovery runs off the main thread so the splash animation keeps running.
        // Because it sits in onStart, it runs again each time the screen becomes visible.
        new Thread(new Runnable() {
            public void run() {
                //recover unsaved trips
                int recoveredTrips = Globals.dbHelper.recoverTrips();
                if (recoveredTrips > 0) {
                    SplashScreen.this.showToastOnMainThread(recoveredTrips);
                }
            }
        }).start();
    }

    private void showToastOnMainThread(final int recoveredTrips) {
        // A Toast has to be shown from the main looper, so the background thread posts the work
        // here instead of showing it directly.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The recovered count fills the placeholder in the recovered_trips format string.
                Toast.makeText(getApplicationContext(), getString(R.string.recovered_trips, recoveredTrips), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        mHandler.removeCallbacksAndMessages(null);
    }

    private void startMain() {
        Intent intent = new Intent(this, Main.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        // Finishing removes the splash from the back stack, so Back in Main does not return here.
        finish();
    }
}
