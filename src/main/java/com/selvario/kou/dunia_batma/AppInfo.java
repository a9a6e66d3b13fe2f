/*
 * Static helpers that look up the application's display name, either from a given string resource
 * or from the application label.
 */
package com.selvario.kou.dunia_batma;

import android.content.Context;

/**
 * The app's name, used where there is nothing better to share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the application's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string resId, or the application's label when resId is not a resource. */
    public static String getAppName(Context context, int resId) {
        // An id of zero or below falls back to the label that the PackageManager reports.
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
