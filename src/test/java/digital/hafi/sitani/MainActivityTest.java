package digital.hafi.sitani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsThePortalAndSchedulesTheNoticeJobOnceAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        NoticeCenter.setAccount(app, "farmer-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        assertEquals(UrlPolicy.ORIGIN, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals("android.resource://digital.hafi.sitani/raw/sitani_notice", app.getSystemService(
                NotificationManager.class).getNotificationChannel(NoticeCenter.CHANNEL).getSound().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(120021));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(120021));
    }

    @Test
    public void linksStayOpenElsewhereOrAreRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, request(UrlPolicy.ORIGIN + "/lahan")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String outside : new String[]{"https://weather.example/today", "tel:+62811"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
        for (String refused : new String[]{"javascript:alert(1)", "https://user@farm-portal.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(refused)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void aTappedNotificationOpensTheNotificationsPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.Page page = (MainActivity.Page) shadowOf(web(open.get())).getJavascriptInterface("SiTaniAndroid");
        page.setAccount("farmer-1");
        page.notifications("farmer-1", "[]", true);
        page.notifications("farmer-1", "[{\"id\":\"n1\",\"title\":\"Panen\",\"message\":\"Siap\"}]", false);
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("sitani:farmer-1:n1", 1).contentIntent).getSavedIntent();

        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(UrlPolicy.ORIGIN + "/notifications", shadowOf(web(cold)).getLastLoadedUrl());
        open.newIntent(tap);
        assertEquals(UrlPolicy.ORIGIN + "/notifications", shadowOf(web(open.get())).getLastLoadedUrl());
    }
}
