package com.valdefen.valdefen;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.valdefen.valdefen.activities.DispatcherActivity;
import com.valdefen.valdefen.activities.Main;
import com.valdefen.valdefen.activities.SplashScreen;
import com.valdefen.valdefen.globals.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherGoesThroughSplashToMainOnProfileTab() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, launch).setup().get();
        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // a second start skips the splash screen
        DispatcherActivity again = Robolectric.buildActivity(DispatcherActivity.class, launch).setup().get();
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, main).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(-1, Globals.websiteUserId);
    }
}
