package com.lorravo.sdk.util;

import android.content.Context;

/** Looks the app's resources up by name, since the SDK has no R of its own. */
public class ResourceUtil {
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static String getStrByRes(Context context, String name) {
        return context.getString(getStringId(context, name));
    }
}
