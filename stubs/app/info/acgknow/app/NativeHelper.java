// Stand-in for the app's native helper. The shipped site URLs and AES key are hidden in native
// code; this stand-in takes each value from a Java system property instead, null when unset, so a
// run points the app at a site of its choosing (see stubs/host/info/acgknow/app/StubSite.java).
package info.acgknow.app;

import java.nio.charset.StandardCharsets;

public final class NativeHelper {
    private NativeHelper() {
    }

    public static String getPrimaryUrl() {
        return System.getProperty("app.primaryUrl");
    }

    public static String getFallbackUrl() {
        return System.getProperty("app.fallbackUrl");
    }

    public static String getVersionUrlPrimary() {
        return System.getProperty("app.versionUrlPrimary");
    }

    public static String getVersionUrlFallback() {
        return System.getProperty("app.versionUrlFallback");
    }

    public static String getAnnouncementUrl() {
        return System.getProperty("app.announcementUrl");
    }

    public static byte[] getKeyBytes() {
        String key = System.getProperty("app.key");
        return key == null ? null : key.getBytes(StandardCharsets.UTF_8);
    }
}
