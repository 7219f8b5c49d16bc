/*
 * Classifies URL strings for navigation. Exact-host HTTPS addresses are accepted as internal, blob
 * URLs are accepted when built on one of those, and http, https, mailto and tel links count as
 * external.
 */
package digital.hafi.sitani;

import java.net.URI;

public final class UrlPolicy {
    public static final String ORIGIN = "https://farm-portal.example";

    private UrlPolicy() {}

    /**
     * Accepts only https with this exact host, the default port or 443, and no user info. Any
     * malformed or unparsable input gives false.
     */
    public static boolean isTrusted(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && "farm-portal.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null;
        } catch (Exception error) {
            return false;
        }
    }

    public static boolean isExportUrl(String value) {
        // "blob:" is stripped and the rest must pass isTrusted.
        return isTrusted(value)
                || value != null && value.startsWith("blob:") && isTrusted(value.substring(5));
    }

    /**
     * A null or malformed value makes the URI constructor throw, and the catch returns false.
     */
    public static boolean isExternal(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                return uri.getHost() != null && uri.getRawUserInfo() == null;
            }
            return "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme);
        } catch (Exception error) {
            return false;
        }
    }
}
