/*
 * Decides which notices are new by remembering their ids in insertion order. Nothing is reported
 * until the tracker has been initialized, so the first list after an account change only fills the
 * history.
 */
package digital.hafi.sitani;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class NoticeTracker {
    public static final class Entry {
        public final String id;
        public final String title;
        public final String message;
        public final boolean read;

        public Entry(String id, String title, String message, boolean read) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.read = read;
        }
    }

    private final LinkedHashSet<String> seen;
    private boolean initialized;

    public NoticeTracker(boolean initialized, Collection<String> seen) {
        this.initialized = initialized;
        this.seen = new LinkedHashSet<>(seen);
    }

    public List<Entry> accept(List<Entry> entries, boolean baseline) {
        ArrayList<Entry> fresh = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.id == null || entry.id.isEmpty()) continue;
            // An entry is new only if it is unread, not yet seen, and this is neither the first
            // pass nor a baseline.
            if (initialized && !baseline && !seen.contains(entry.id) && !entry.read) fresh.add(entry);
            // Removing the id and adding it again moves it to the newest end, so ids that keep
            // appearing are not evicted.
            seen.remove(entry.id);
            seen.add(entry.id);
        }
        // Drop the oldest ids once the history grows too large.
        while (seen.size() > 1500) seen.remove(seen.iterator().next());
        initialized = true;
        return fresh;
    }

    public List<String> ids() {
        return new ArrayList<>(seen);
    }
}
