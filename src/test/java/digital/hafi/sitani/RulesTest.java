package digital.hafi.sitani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RulesTest {
    @Test
    public void urlPolicy() {
        assertTrue(UrlPolicy.isTrusted("HTTPS://Farm-Portal.Example:443/lahan"));
        assertFalse(UrlPolicy.isTrusted("https://farm-portal.example:8443/"));
        assertFalse(UrlPolicy.isTrusted("http://farm-portal.example/"));
        assertFalse(UrlPolicy.isTrusted(null));
        assertTrue(UrlPolicy.isExportUrl("blob:https://farm-portal.example/5f0c"));
        assertFalse(UrlPolicy.isExportUrl("blob:https://other.example/5f0c"));
        assertFalse(UrlPolicy.isExportUrl(null));
        assertTrue(UrlPolicy.isExternal("mailto:tani@example.com"));
        assertFalse(UrlPolicy.isExternal("intent://scan#Intent;end"));
        assertFalse(UrlPolicy.isExternal("file:///etc/hosts"));
        assertFalse(UrlPolicy.isExternal(null));
    }

    @Test
    public void exportSessionNamesAndTypes() {
        ExportSession csv = new ExportSession("e1", "../report", "Text/CSV; charset=utf-8", 0);
        assertEquals("text/csv", csv.mime);
        assertEquals("_report.csv", csv.filename);
        assertEquals("SiTani.json", new ExportSession("e1", "..", "application/json", 0).filename);
        String cut = new ExportSession("e1", "a".repeat(120), "text/plain", 0).filename;
        assertEquals("a".repeat(100) + ".txt", cut);
        assertThrows(IllegalArgumentException.class, () -> new ExportSession("e1", "x", "image/png", 0));
        assertThrows(IllegalArgumentException.class, () -> new ExportSession("e/1", "x", "text/plain", 0));
        assertThrows(IllegalArgumentException.class, () -> new ExportSession("e1", "x", "text/plain", ExportSession.MAX_BYTES + 1));
        assertArrayEquals(new byte[0], csv.finish(0));
    }

    @Test
    public void exportSessionChunks() {
        ExportSession session = new ExportSession("e1", "x", "text/plain", 4);
        String two = Base64.getEncoder().encodeToString(new byte[]{1, 2});
        assertThrows(IllegalArgumentException.class, () -> session.append(0, "@@@"));
        session.append(0, two);
        assertThrows(IllegalArgumentException.class, () -> session.append(0, two));
        assertThrows(IllegalArgumentException.class, () -> session.finish(1));
        String three = Base64.getEncoder().encodeToString(new byte[]{3, 4, 5});
        assertThrows(IllegalArgumentException.class, () -> session.append(1, three));
        session.append(1, two);
        assertArrayEquals(new byte[]{1, 2, 1, 2}, session.finish(2));
    }

    @Test
    public void noticeTrackerKeepsIdsThatReappear() {
        NoticeTracker tracker = new NoticeTracker(true, Collections.emptyList());
        NoticeTracker.Entry kept = new NoticeTracker.Entry("kept", "t", "m", false);
        List<NoticeTracker.Entry> batch = new ArrayList<>();
        for (int i = 0; i < 1499; i++) batch.add(new NoticeTracker.Entry("old" + i, "t", "m", true));
        batch.add(0, kept);
        tracker.accept(batch, true);
        tracker.accept(Collections.singletonList(kept), false);
        tracker.accept(Collections.singletonList(new NoticeTracker.Entry("new", "t", "m", true)), false);
        assertEquals(1500, tracker.ids().size());
        assertTrue(tracker.ids().contains("kept"));
        assertFalse(tracker.ids().contains("old0"));
        assertEquals(Collections.emptyList(), tracker.accept(Collections.singletonList(kept), false));
    }
}
