/*
 * Collects a file that arrives as numbered Base64 chunks. The constructor checks the id and the
 * declared size, reduces the MIME type to one of four accepted types and builds a cleaned filename
 * with a matching extension. append must then be called with indexes 0, 1, 2 and so on, and finish
 * returns the bytes only when the count and the total both match.
 */
package digital.hafi.sitani;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;

public final class ExportSession {
    public static final int MAX_BYTES = 20 * 1024 * 1024;
    public final String id;
    public final String filename;
    public final String mime;
    private final int expected;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int sequence;

    public ExportSession(String id, String filename, String mime, int expected) {
        if (id == null || !id.matches("[a-zA-Z0-9_-]{1,80}") || expected < 0 || expected > MAX_BYTES) {
            throw new IllegalArgumentException("Ukuran atau identitas berkas tidak valid.");
        }
        this.id = id;
        this.expected = expected;
        // Anything after ';' is dropped and the case is folded, so "Text/CSV; charset=utf-8"
        // becomes "text/csv" and the extension chosen below is ".csv".
        String base = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!base.matches("application/(pdf|json)|text/(csv|plain)")) {
            throw new IllegalArgumentException("Format berkas belum didukung. Gunakan PDF, CSV, JSON atau TXT.");
        }
        this.mime = base;
        String extension = base.equals("application/pdf") ? ".pdf"
                : base.equals("application/json") ? ".json"
                : base.equals("text/csv") ? ".csv" : ".txt";
        // For example, "../report" becomes ".._report" and then "_report" once the leading dots
        // are stripped; with text/csv it ends as "_report.csv". The extension is added after the
        // 100-character cut, so a name can reach 105 characters.
        String safe = filename == null ? "SiTani" : filename.replaceAll("[^a-zA-Z0-9._ -]", "_").replaceAll("^[. ]+", "").trim();
        if (safe.isEmpty()) safe = "SiTani";
        if (safe.length() > 100) safe = safe.substring(0, 100);
        if (!safe.toLowerCase(Locale.ROOT).endsWith(extension)) safe += extension;
        this.filename = safe;
    }

    public void append(int index, String encoded) {
        // A rejected call writes nothing and leaves sequence unchanged, so the same index can be
        // sent again. 65536 encoded characters decode to at most 49152 bytes.
        if (index != sequence || encoded == null || encoded.length() > 65536) {
            throw new IllegalArgumentException("Urutan transfer berkas tidak valid.");
        }
        byte[] chunk;
        try {
            chunk = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Isi berkas tidak valid.");
        }
        // expected is at most MAX_BYTES, so this sum cannot overflow.
        if (bytes.size() + chunk.length > expected) {
            throw new IllegalArgumentException("Ukuran berkas melebihi batas.");
        }
        bytes.write(chunk, 0, chunk.length);
        sequence++;
    }

    public byte[] finish(int chunks) {
        // A zero-byte file is completed with finish(0) and no append calls.
        if (chunks != sequence || bytes.size() != expected) {
            throw new IllegalArgumentException("Transfer berkas belum lengkap.");
        }
        return bytes.toByteArray();
    }
}
