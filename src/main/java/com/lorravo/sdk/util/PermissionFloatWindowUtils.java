package com.lorravo.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** The overlay permission that the float window needs. */
public class PermissionFloatWindowUtils {
    private static final PermissionFloatWindowUtils INSTANCE = new PermissionFloatWindowUtils();

    public static PermissionFloatWindowUtils getInstance() {
        return INSTANCE;
    }

    public boolean checkCanShowFloatWindow(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /** Opens the system screen where the user grants this app the overlay permission. */
    public void grantShowFloatWindowPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
