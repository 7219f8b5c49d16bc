package digital.hafi.sitani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private WebView web;
    private MainActivity.Page page;
    private ContentResolver resolver;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityTest.web(activity);
        page = (MainActivity.Page) shadowOf(web).getJavascriptInterface("SiTaniAndroid");
        resolver = activity.getContentResolver();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aPortalDownloadIsSavedIntoDownloads() throws Exception {
        String blob = "blob:" + UrlPolicy.ORIGIN + "/5f0c";
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "agent", "attachment; filename=panen.csv", "text/csv", 9);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(JSONObject.quote(blob)));

        assertTrue(page.exportBegin("e1", "../laporan panen", "Text/CSV; charset=utf-8", 13));
        assertTrue(page.exportAppend("e1", 0, base64("lahan,kg\n")));
        assertTrue(page.exportAppend("e1", 1, base64("A,7\n")));
        assertTrue(page.exportFinish("e1", 2));
        assertEquals("Berkas _laporan panen.csv tersimpan di Unduhan.", toast());
        assertFalse("the session is dropped", page.exportFinish("e1", 2));
        ContentValues saved = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("_laporan panen.csv", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/csv", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        try (InputStream input = resolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))) {
            assertArrayEquals("lahan,kg\nA,7\n".getBytes(StandardCharsets.UTF_8), input.readAllBytes());
        }

        shadowOf(web).getDownloadListener().onDownloadStart("https://other.example/x.csv", "agent", null, "text/csv", 9);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(JSONObject.quote(blob)));
    }

    @Test
    public void refusedStepsAreShownAndSaveNothing() {
        assertFalse(page.exportBegin("e1", "foto", "image/png", 4));
        assertEquals("Format berkas belum didukung. Gunakan PDF, CSV, JSON atau TXT.", toast());
        assertTrue(page.exportBegin("e2", "data", "text/plain", 6));
        assertFalse(page.exportAppend("e2", 1, base64("abc")));
        assertEquals("Urutan transfer berkas tidak valid.", toast());
        assertTrue(page.exportAppend("e2", 0, base64("abc")));
        assertFalse(page.exportFinish("e2", 1));
        assertEquals("Transfer berkas belum lengkap.", toast());
        assertFalse(page.exportAppend("unknown", 0, base64("abc")));
        assertEquals("Transfer berkas tidak ditemukan.", toast());
        assertTrue(shadowOf(resolver).getInsertStatements().isEmpty());
    }
}
