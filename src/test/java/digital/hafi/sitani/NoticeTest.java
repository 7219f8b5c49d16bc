package digital.hafi.sitani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notices;
    private MainActivity.Page page;

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notices = shadowOf(app.getSystemService(NotificationManager.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.Page) shadowOf(MainActivityTest.web(activity)).getJavascriptInterface("SiTaniAndroid");
        page.setAccount("farmer-1");
    }

    private static String row(String id, boolean read) {
        return "{\"id\":\"" + id + "\",\"title\":\"Judul " + id + "\",\"message\":\"Pesan\",\"read\":" + read + "}";
    }

    private boolean jobPending() {
        return app.getSystemService(JobScheduler.class).getPendingJob(120021) != null;
    }

    private void runJob() throws InterruptedException {
        NoticeJobService service = Robolectric.buildService(NoticeJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        for (int wait = 0; wait < 400 && !shadowOf(service).getIsJobFinished(); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void theJobPostsNewRowsFromThePortal() throws Exception {
        try (PortalStub portal = new PortalStub()) {
            CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, "session=s1");
            portal.sessions.put("s1", "farmer-1");
            page.notifications("farmer-1", "[" + row("n1", false) + "]", true);
            portal.rows.put("farmer-1", new JSONArray("[" + row("n2", false) + "," + row("n1", false) + "]"));
            runJob();
            assertEquals(1, notices.size());
            Notification posted = notices.getNotification("sitani:farmer-1:n2", 1);
            assertEquals("Judul n2", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(NoticeCenter.CHANNEL, posted.getChannelId());

            portal.rows.put("farmer-1", new JSONArray("[" + row("n2", true) + "]"));
            runJob();
            assertEquals(0, notices.size());

            portal.sessions.put("s1", "farmer-2");
            runJob();
            assertEquals("", NoticeCenter.account(app));
            assertFalse(jobPending());
        }
    }

    @Test
    public void thePageReportsItsRowsAndAccount() {
        page.notifications("farmer-1", "[" + row("n1", false) + "]", true);
        assertEquals(0, notices.size());
        page.notifications("farmer-1", "[" + row("n2", false) + "," + row("n1", false) + "]", false);
        assertEquals(1, notices.size());
        assertNotNull(notices.getNotification("sitani:farmer-1:n2", 1));
        assertTrue(jobPending());

        page.setAccount("");
        assertEquals(0, notices.size());
        assertNull(NoticeCenter.prefs(app).getString("seen", null));
        assertFalse(jobPending());
    }

    @Test
    public void snapshotPostsOnlyUnseenUnreadRowsOfTheStoredAccount() {
        page.notifications("farmer-1", "[" + row("n1", false) + "]", false);
        assertEquals("the first pass only records", 0, notices.size());
        page.notifications("farmer-1", "[" + row("n2", true) + ",{\"title\":\"Tanpa id\"}," + row("n1", false) + "]", false);
        assertEquals("read and id-less rows never post", 0, notices.size());
        page.notifications("farmer-2", "[" + row("n3", false) + "]", false);
        StringBuilder many = new StringBuilder("[" + row("n4", false));
        for (int i = 0; i < 500; i++) many.append(",").append(row("x" + i, false));
        page.notifications("farmer-1", many.append("]").toString(), false);
        page.notifications("farmer-1", "not json", false);
        assertEquals("another account, more than 500 rows and bad JSON change nothing", 0, notices.size());
        page.notifications("farmer-1", "[" + row("n4", false) + "]", false);
        assertEquals(1, notices.size());
    }

    @Test
    public void theJobNeedsAnAccountAndPermissionAndAFailedRequestStoresNothing() throws Exception {
        CookieManager.getInstance().setCookie(UrlPolicy.ORIGIN, "session=s1");
        String seen = NoticeCenter.prefs(app).getString("seen", null);
        runJob();
        assertEquals(seen, NoticeCenter.prefs(app).getString("seen", null));
        assertEquals("farmer-1", NoticeCenter.account(app));

        notices.setNotificationsEnabled(false);
        NoticeCenter.schedule(app);
        assertFalse(jobPending());
        notices.setNotificationsEnabled(true);
        NoticeCenter.schedule(app);
        assertTrue(jobPending());
        page.setAccount("");
        NoticeCenter.schedule(app);
        assertFalse(jobPending());
    }
}
