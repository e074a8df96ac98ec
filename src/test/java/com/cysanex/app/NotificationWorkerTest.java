package com.cysanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Runs NotificationWorker as the app does: the work MainActivity schedules, against a local shop. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {

    private HttpServer shop;
    private volatile int status = 200;
    private volatile String body = "";
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws IOException {
        shop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shop.createContext("/api_notifications.php", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        shop.start();

        app = RuntimeEnvironment.getApplication();
        MainActivityTest.initializeWorkManager(app);
        prefs = app.getSharedPreferences("hudue_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("base_url", "http://127.0.0.1:" + shop.getAddress().getPort() + "/").commit();
        manager = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        shop.stop(0);
    }

    private void serve(int... ids) {
        StringBuilder list = new StringBuilder();
        for (int id : ids) {
            list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(id)
                    .append(",\"title\":\"t").append(id).append("\",\"body\":\"b\",\"link\":\"p").append(id).append(".php\"}");
        }
        body = "{\"success\":true,\"notifications\":[" + list + "]}";
    }

    private void skipTodaysReminder() {
        prefs.edit().putLong("last_daily_reminder_time", System.currentTimeMillis()).commit();
    }

    /** Started as the user starts the app: MainActivity schedules the work, which runs at once. */
    private void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The next period has passed: the scheduled work runs again. */
    private void runAgain() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(
                workManager.getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get().get(0).getId());
    }

    private Set<Integer> postedIds() {
        Set<Integer> ids = new TreeSet<>();
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    private Set<Integer> ids(Integer... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    public void postsNewServerNotificationsOnceAndStoresTheHighestId() throws Exception {
        skipTodaysReminder();
        prefs.edit().putInt("last_notif_id", 4).commit();
        serve(5, 9, 3, 7);
        startApp();
        assertEquals(ids(5, 7, 9), postedIds());
        assertEquals(9, prefs.getInt("last_notif_id", 0));

        manager.cancelAll();
        serve(10, 9, 7);
        runAgain();
        assertEquals(ids(10), postedIds());
        assertEquals(10, prefs.getInt("last_notif_id", 0));
    }

    @Test
    public void postsANotificationWithoutALinkAndStillStoresTheHighestId() {
        skipTodaysReminder();
        body = "{\"success\":true,\"notifications\":[{\"id\":6,\"title\":\"t6\",\"body\":\"b\"},"
                + "{\"id\":5,\"title\":\"t5\",\"body\":\"b\",\"link\":\"p5.php\"}]}";
        startApp();
        assertEquals(ids(5, 6), postedIds());
        assertEquals(6, prefs.getInt("last_notif_id", 0));
    }

    @Test
    public void postsNothingForAFailedOrBadAnswer() throws Exception {
        skipTodaysReminder();
        prefs.edit().putInt("last_notif_id", 4).commit();
        serve(5);
        status = 500;
        startApp();

        status = 200;
        body = "{\"success\":false,\"notifications\":[{\"id\":6,\"title\":\"t\",\"body\":\"b\",\"link\":\"l\"}]}";
        runAgain();

        body = "<html>maintenance</html>";
        runAgain();

        assertEquals(ids(), postedIds());
        assertEquals(4, prefs.getInt("last_notif_id", 0));
    }

    @Test
    public void postsTheDailyReminderOnceIn24Hours() throws Exception {
        serve();
        startApp();
        assertEquals(ids(99999), postedIds());
        assertEquals("shop.php", shadowOf(manager.getActiveNotifications()[0].getNotification().contentIntent)
                .getSavedIntent().getStringExtra("target_link"));

        manager.cancelAll();
        runAgain();
        assertEquals(ids(), postedIds());

        prefs.edit().putLong("last_daily_reminder_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        runAgain();
        assertEquals(ids(99999), postedIds());
    }

    @Test
    public void postsNothingWithoutPermissionYetSavesTheReminderTime() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        serve(5);
        startApp();
        assertEquals(ids(), postedIds());
        assertNotEquals(0, prefs.getLong("last_daily_reminder_time", 0));
    }

    @Test
    public void tappingANotificationOpensMainActivityOnItsLink() throws Exception {
        skipTodaysReminder();
        serve(5);
        startApp();
        manager.getActiveNotifications()[0].getNotification().contentIntent.send();

        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        main.newIntent(tapped);
        assertEquals(prefs.getString("base_url", null) + "p5.php", MainActivityTest.loadedUrl(main.get()));
    }
}
