/*
 * Shows a short toast from any thread by posting it to the activity's UI thread; the resource-id
 * overload looks the string up first and delegates.
 */
package com.lorravo.sdk.util;

import android.app.Activity;
import android.widget.Toast;

/** Shows a short toast on the main thread. */
public class CustomerToast {
    public static void showToast(Activity activity, int resId) {
        showToast(activity, activity.getString(resId));
    }

    public static void showToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
