package com.cysanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs the app under Robolectric, doing the device's part and no more; not part of the tests:
 * mvn -q test -Dtest=StartApp -Dbase.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("hudue_prefs", Context.MODE_PRIVATE).edit()
                .putString("base_url", System.getProperty("base.url")).commit();
        // The device's start-up initialises WorkManager, and the user allows notifications.
        MainActivityTest.initializeWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY_MILLIS));
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        System.out.println("MainActivity loads " + MainActivityTest.loadedUrl(main.get()));

        StatusBarNotification newest = null;
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("Notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.getId() != 99999 && (newest == null || n.getId() > newest.getId())) {
                newest = n;
            }
        }
        if (newest != null) {
            newest.getNotification().contentIntent.send();
            main.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("Tapped notification " + newest.getId() + ", MainActivity loads "
                    + MainActivityTest.loadedUrl(main.get()));
        }
    }
}
