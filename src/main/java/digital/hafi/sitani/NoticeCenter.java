/*
 * Keeps the signed-in account id in private preferences and turns the server's notification list
 * into system notifications. setAccount records the account and, through schedule, keeps one
 * persisted periodic job alive. That job calls background, which reads the session and the
 * workspace state over HTTP with a cookie and hands the rows to snapshot. snapshot compares row
 * ids with the stored seen list through NoticeTracker, saves the list and posts only unseen unread
 * rows. LOCK serializes account changes with snapshot, so seen ids are not written or posted under
 * an account that has just been replaced.
 */
package digital.hafi.sitani;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeCenter {
    /**
     * Every notification is posted on this channel id. The sound and vibration set in channel take
     * hold when the channel is first created.
     */
    public static final String CHANNEL = "sitani_updates_sound_v1";
    public static final String OPEN = "sitani_open_notifications";
    /**
     * The same id is used to schedule and to cancel, so at most one notice job exists.
     */
    private static final int JOB_ID = 120021;
    private static final Object LOCK = new Object();

    private NoticeCenter() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sitani_notifications", Context.MODE_PRIVATE);
    }

    public static String account(Context context) {
        return prefs(context).getString("account", "");
    }

    /**
     * Below API 33 no runtime permission is needed, so only the user's app-level switch is
     * checked.
     */
    public static boolean permitted(Context context) {
        boolean granted = Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        return granted && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Notifikasi SiTani",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Suara dan getaran untuk notifikasi baru pada akun SiTani.");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 160, 100, 220});
        channel.setSound(
                Uri.parse("android.resource://" + context.getPackageName() + "/raw/sitani_notice"),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * A null or overlong id is ignored without touching state. A new id clears the seen list and
     * the initialized flag, so the next snapshot only records a baseline. It also removes every
     * posted notification and the job. schedule runs in every case: it creates the job again for a
     * non-empty account, and it cancels the job for "".
     */
    public static void setAccount(Context context, String accountId) {
        if (accountId == null || accountId.length() > 150) return;
        synchronized (LOCK) {
            if (!accountId.equals(account(context))) {
                prefs(context).edit()
                        .putString("account", accountId)
                        .putBoolean("initialized", false)
                        .remove("seen")
                        .apply();
                context.getSystemService(NotificationManager.class).cancelAll();
                context.getSystemService(JobScheduler.class).cancel(JOB_ID);
            }
        }
        schedule(context);
    }

    public static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (account(context).isEmpty() || !permitted(context)) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // An existing job is left in place, so repeated calls do not restart its 15-minute period.
        if (scheduler.getPendingJob(JOB_ID) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NoticeJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .build());
    }

    /**
     * baseline true records the rows as seen without posting any. A list of more than 500 rows, or
     * a snapshot for an account other than the stored one, is dropped entirely.
     */
    public static void snapshot(Context context, String accountId, JSONArray rows, boolean baseline) {
        if (accountId == null || rows == null || rows.length() > 500) return;
        synchronized (LOCK) {
            if (accountId.isEmpty() || !accountId.equals(account(context))) return;
            SharedPreferences state = prefs(context);
            ArrayList<String> ids = new ArrayList<>();
            try {
                // If the stored list cannot be parsed, the ids read before the failure are kept
                // and the rest are treated as unseen.
                JSONArray old = new JSONArray(state.getString("seen", "[]"));
                for (int i = 0; i < old.length(); i += 1) ids.add(old.getString(i));
            } catch (JSONException ignored) {
            }
            NoticeTracker tracker = new NoticeTracker(state.getBoolean("initialized", false), ids);
            ArrayList<NoticeTracker.Entry> entries = new ArrayList<>();
            // The rows are walked from the end, so rows[0] is added to the seen set last and is
            // the last to be evicted. Fresh notices are also posted in reverse row order.
            for (int i = rows.length() - 1; i >= 0; i -= 1) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String id = row.optString("id");
                // A missing id gives "" here, and NoticeTracker skips it.
                if (id.length() > 150) continue;
                entries.add(new NoticeTracker.Entry(
                        id,
                        cut(row.optString("title", "SiTani"), 160),
                        cut(row.optString("message"), 600),
                        row.optBoolean("read", false)
                ));
            }
            List<NoticeTracker.Entry> fresh = tracker.accept(entries, baseline);
            // initialized is set even for a baseline, so only later snapshots can post.
            state.edit()
                    .putBoolean("initialized", true)
                    .putString("seen", new JSONArray(tracker.ids()).toString())
                    .apply();
            // A row the server marks as read removes its posted notification, found by the same
            // tag that post uses.
            for (NoticeTracker.Entry entry : entries) {
                if (entry.read) {
                    context.getSystemService(NotificationManager.class)
                            .cancel("sitani:" + accountId + ":" + entry.id, 1);
                }
            }
            if (permitted(context)) {
                for (NoticeTracker.Entry notice : fresh) post(context, accountId, notice);
            }
        }
    }

    private static String cut(String value, int length) {
        return value.length() > length ? value.substring(0, length) : value;
    }

    /**
     * The tag carries the account and notice id, so posting the same notice again replaces its
     * notification rather than adding a second one. Every notification shares request code 0 and
     * the same intent, so they share one PendingIntent that opens MainActivity with the OPEN
     * extra.
     */
    private static void post(Context context, String accountId, NoticeTracker.Entry notice) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        Intent opener = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(OPEN, true);
        PendingIntent action = PendingIntent.getActivity(
                context,
                0,
                opener,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // On a secure lock screen this generic text is shown in place of the notice title and
        // message.
        Notification publicVersion = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("SiTani")
                .setContentText("Ada notifikasi baru.")
                .build();
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notice.title)
                .setContentText(notice.message)
                .setStyle(new Notification.BigTextStyle().bigText(notice.message))
                .setColor(0xff059669)
                .setContentIntent(action)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setCategory(Notification.CATEGORY_EVENT)
                .build();
        // A failure to post is ignored so that the other notices in the loop are still posted.
        try {
            context.getSystemService(NotificationManager.class)
                    .notify("sitani:" + accountId + ":" + notice.id, 1, notification);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    /**
     * The session is checked first. If it belongs to a different user, or to none, the stored
     * account is cleared, which cancels notifications and the job. Cancellation and the stored
     * account are checked again after each request, so a run that is stopped or outdated stores
     * nothing. setAccount takes LOCK again inside this block, which works because Java monitors
     * are reentrant.
     */
    public static void background(
            Context context,
            String accountId,
            String cookie,
            AtomicBoolean cancelled
    ) throws Exception {
        if (accountId.isEmpty() || cookie == null || cookie.isEmpty() || cancelled.get()) return;
        JSONObject session = get("/workspace/session", cookie, 128 * 1024);
        JSONObject user = session.optJSONObject("user");
        if (user == null || !accountId.equals(user.optString("id"))) {
            synchronized (LOCK) {
                if (accountId.equals(account(context))) setAccount(context, "");
            }
            return;
        }
        if (cancelled.get() || !accountId.equals(account(context))) return;
        // If "notifications" is absent, optJSONArray gives null and snapshot returns without
        // changes.
        JSONObject state = get("/workspace/state", cookie, 12 * 1024 * 1024);
        if (cancelled.get() || !accountId.equals(account(context))) return;
        snapshot(context, accountId, state.optJSONArray("notifications"), false);
    }

    /**
     * Any status other than 200, including a redirect since redirects are not followed, throws
     * IOException. A declared length above maximum fails before reading. An unknown length (-1)
     * passes that check and is then limited by the read loop. A body that is not a JSON object
     * throws JSONException.
     */
    private static JSONObject get(String path, String cookie, int maximum) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlPolicy.ORIGIN + "/api/ai-engine" + path)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-SiTani-Request", "1");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Request unavailable");
            }
            if (connection.getContentLengthLong() > maximum) {
                throw new IOException("Response too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int count;
                // Stop reading once the body would exceed the allowed size.
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > maximum) throw new IOException("Response too large");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
