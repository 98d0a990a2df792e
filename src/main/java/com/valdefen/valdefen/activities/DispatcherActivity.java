package com.valdefen.valdefen.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.globals.Globals;

/**
 * Decision activity to show or skip the splash screen.
 * This activity is usually not visible.
 */
public class DispatcherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag lives in Globals, so the splash screen appears once per process.
        if (Globals.isSplashScreenShown) {
            startActivity(new Intent(this, Main.class));
        } else {
            // We mark here the splash screen as shown to return faster to the main activity if necessary.
            Globals.isSplashScreenShown = true;
            startActivity(new Intent(this, SplashScreen.class));
        }
        // Finishing means Back never returns to this activity.
        finish();
    }
}
