/*
 * Decides whether a release version is newer than the installed app by comparing the versions part
 * by part as numbers.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Compares release versions with the version of this app.
 */
public class VersionUtil {

    /**
     * True when version is newer than the app's own versionName. Versions compare part by part
     * as numbers ("1.10.2" is newer than "1.9"); characters other than digits separate parts, and
     * missing parts count as 0. A null version, or an app with no versionName, is never newer.
     */
    public static boolean isNewVersion(Context context, String version) {
        if (version == null) {
            return false;
        }
        String current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (current == null) {
            return false;
        }
        return compare(version, current) > 0;
    }

    private static int compare(String a, String b) {
        // Non-digits at either end are cut off and runs of them split the rest, so "v1.10.2-beta"
        // gives [1, 10, 2].
        String[] pa = a.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        String[] pb = b.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); ++i) {
            // Leading zeros are dropped, so "007" equals "7" and "0" becomes "", the same as a
            // missing part.
            String na = i < pa.length ? pa[i].replaceFirst("^0+", "") : "";
            String nb = i < pb.length ? pb[i].replaceFirst("^0+", "") : "";
            // Digits only and no leading zeros: the longer number is the larger one.
            int c = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
            // The first differing part decides: "1.10" against "1.9" compares lengths 2 - 1 > 0,
            // so it is newer.
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
