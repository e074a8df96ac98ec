package com.cysanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // A closed port on this machine, so the work that MainActivity starts fails at once.
    private static final String STORE = "http://127.0.0.1:9/store/";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        initializeWorkManager(app);
        prefs = app.getSharedPreferences("hudue_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("base_url", STORE).commit();
    }

    private ActivityController<MainActivity> start(String targetLink) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("target_link", targetLink);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The device's start-up part: WorkManager runs the app's work at once, on the calling thread. */
    static void initializeWorkManager(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void showsTheStoreFromTheSettingElseTheWorkersAddress() {
        assertEquals(STORE, loadedUrl(start(null).get()));

        prefs.edit().remove("base_url").commit();
        assertEquals(NotificationWorker.WEBSITE_URL, loadedUrl(start(null).get()));
    }

    @Test
    public void opensTheTargetLinkOnStartAndOnNewIntent() {
        ActivityController<MainActivity> main = start("shop.php");
        assertEquals(STORE + "shop.php", loadedUrl(main.get()));

        main.newIntent(new Intent(app, MainActivity.class).putExtra("target_link", "https://pay.example/order.php?id=3"));
        assertEquals("https://pay.example/order.php?id=3", loadedUrl(main.get()));
    }

    @Test
    public void showsProgressWhileLoadingAndOfflineScreenOnFailure() {
        MainActivity activity = start(null).get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progressBar = activity.findViewById(R.id.progressBar);
        View offlineLayout = activity.findViewById(R.id.offlineLayout);
        SwipeRefreshLayout swipeRefresh = activity.findViewById(R.id.swipeRefresh);
        assertEquals(View.GONE, offlineLayout.getVisibility());

        client.onPageStarted(webView, STORE, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        swipeRefresh.setRefreshing(true);
        client.onPageFinished(webView, STORE);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipeRefresh.isRefreshing());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", STORE);
        assertEquals(View.VISIBLE, offlineLayout.getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, offlineLayout.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void schedulesTheWorkOnceHoweverOftenItStarts() throws Exception {
        start(null);
        start(null);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(MainActivity.WORK_NAME).get().size());
    }

    @Test
    public void asksForNotificationsOnlyWhenNotGranted() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(start(null).get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(start(null).get()).getLastRequestedPermission());
    }
}
