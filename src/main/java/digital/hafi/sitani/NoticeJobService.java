/*
 * Runs the periodic notice check on its own thread and reports completion to the scheduler. Each
 * run gets a fresh cancellation flag. onStopJob sets the flag, and the worker then skips
 * jobFinished.
 */
package digital.hafi.sitani;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class NoticeJobService extends JobService {
    private AtomicBoolean cancelled;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        String accountId = NoticeCenter.account(this);
        // Returning false ends the run at once when no account is stored or notifications are off.
        if (accountId.isEmpty() || !NoticeCenter.permitted(this)) return false;
        String cookie = CookieManager.getInstance().getCookie(UrlPolicy.ORIGIN + "/");
        cancelled = new AtomicBoolean(false);
        AtomicBoolean current = cancelled;
        new Thread(() -> {
            try {
                NoticeCenter.background(getApplicationContext(), accountId, cookie, current);
            } catch (Exception ignored) {
            }
            // jobFinished is posted to the main thread and skipped after a stop, since the
            // scheduler has already ended the run.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!current.get()) jobFinished(parameters, false);
            });
        }, "sitani-notifications").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean current = cancelled;
        if (current != null) current.set(true);
        return false;
    }
}
