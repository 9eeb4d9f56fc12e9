package app.util;

/**
 * Compares the version the server offers with the installed one. Versions are dotted numbers,
 * compared part by part as numbers ("1.10" is newer than "1.9").
 */
public final class SignatureMatcher {
    private final String newVersion;
    private final String installedVersion;

    public SignatureMatcher(String newVersion, String installedVersion) {
        this.newVersion = newVersion;
        this.installedVersion = installedVersion;
    }

    /**
     * True when newVersion is newer than installedVersion. A missing installed version (the app is
     * not installed) or a missing new version is not an update.
     */
    public static boolean matches(String newVersion, String installedVersion) {
        if (newVersion == null || newVersion.isEmpty() || installedVersion == null || installedVersion.isEmpty()) {
            return false;
        }
        return compare(newVersion, installedVersion) > 0;
    }

    /**
     * True when version a is the same as or newer than version b.
     */
    public static boolean isAtLeast(String a, String b) {
        return compare(a, b) >= 0;
    }

    // Missing parts count as 0, so "1.2" and "1.2.0" are the same version.
    private static int compare(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length ? leadingNumber(left[i]) : 0;
            long r = i < right.length ? leadingNumber(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    // The digits a part starts with: "3-beta" gives 3, a part without digits gives 0.
    private static long leadingNumber(String part) {
        long value = 0;
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }

    public boolean needsUpdate() {
        return matches(this.newVersion, this.installedVersion);
    }

    public String getNewVersion() {
        return this.newVersion;
    }
}
