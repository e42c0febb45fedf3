/*
 * Stores, reads and wipes string values in one private shared-preferences file, and writes use
 * apply, so the later reads in the process see them at once while the disk write happens in the
 * background.
 */
package com.lorravo.sdk.util;

import android.content.Context;

/** The SDK's saved login values, kept in its own shared preferences. */
public class ShareFileUtil {
    private static final String FILE = "nortalio_sdk";

    public static void putValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void cleanValue(Context context) {
        // Removes every key in the file, not just one.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
