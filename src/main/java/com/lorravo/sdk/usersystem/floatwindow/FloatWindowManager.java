/*
 * Keeps at most one small and one big window in static fields and swaps them on tap: the small
 * window's tap removes it and opens the big one, and the big window's close entry does the
 * reverse. The big window's entries call GBSdkAPI for the info, notice and password screens and
 * open the fans page URL that GBHttpHelper kept. Each window is added through its activity's
 * WindowManager with shared overlay params, and that manager is stored so removal goes through the
 * same one.
 */
package com.lorravo.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.util.ResourceUtil;

/**
 * The user centre's float windows over the game: a small one with a word on it, and the big one
 * that a tap on the small one opens in its place.
 */
public class FloatWindowManager {
    /**
     * Non-null while the window is shown; the create methods return early on a non-null value, so
     * a repeated call adds nothing.
     */
    private static View smallWindow;
    private static View bigWindow;
    /**
     * Manager each window was added to; the remove methods use it rather than the activity they
     * are given.
     */
    private static WindowManager smallWindowManager;
    private static WindowManager bigWindowManager;

    public static void createSmallWindow(final Activity activity) {
        if (smallWindow != null) {
            return;
        }
        TextView view = entry(activity, "nortalio_float_small", new Runnable() {
            @Override
            public void run() {
                // Remove first, then create, so the small and big windows are not both on screen.
                removeSmallWindow(activity);
                createBigWindow(activity);
            }
        });
        view.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
        smallWindowManager = activity.getWindowManager();
        smallWindowManager.addView(view, params());
        smallWindow = view;
    }

    public static void removeSmallWindow(Activity activity) {
        if (smallWindow != null) {
            // Does nothing when no small window is shown, so repeated calls have no effect.
            smallWindowManager.removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void createBigWindow(final Activity activity) {
        if (bigWindow != null) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
        layout.addView(entry(activity, "nortalio_personal_info", new Runnable() {
            @Override
            public void run() {
                GBSdkAPI.getInstance().getPersonalInfo();
            }
        }));
        layout.addView(entry(activity, "nortalio_notice", new Runnable() {
            @Override
            public void run() {
                GBSdkAPI.getInstance().readNotice();
            }
        }));
        layout.addView(entry(activity, "nortalio_update_password", new Runnable() {
            @Override
            public void run() {
                GBSdkAPI.getInstance().updatePassword();
            }
        }));
        layout.addView(entry(activity, "nortalio_fans_page", new Runnable() {
            @Override
            public void run() {
                // Opens the URL that GBHttpHelper.getFansUrl stored, with an ACTION_VIEW intent
                // that the system resolves.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GBHttpHelper.getInstance().getFansPageUrl())));
            }
        }));
        layout.addView(entry(activity, "nortalio_close", new Runnable() {
            @Override
            public void run() {
                // The reverse of the small window's tap: the big window goes and the small one
                // comes back.
                removeBigWindow(activity);
                createSmallWindow(activity);
            }
        }));
        bigWindowManager = activity.getWindowManager();
        bigWindowManager.addView(layout, params());
        bigWindow = layout;
    }

    public static void removeBigWindow(Activity activity) {
        if (bigWindow != null) {
            bigWindowManager.removeView(bigWindow);
            bigWindow = null;
        }
    }

    private static TextView entry(Activity activity, String name, final Runnable action) {
        TextView view = new TextView(activity);
        view.setText(ResourceUtil.getStrByRes(activity, name));
        view.setTextColor(Color.WHITE);
        // Padding is in pixels, so the entry's touch area changes size with screen density.
        view.setPadding(24, 16, 24, 16);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        return view;
    }

    /**
     * Wrap-content overlay pinned to the top-left corner; FLAG_NOT_FOCUSABLE keeps key input with
     * the game and lets touches outside the window pass through to it, and TRANSLUCENT allows a
     * transparent pixel format.
     */
    private static WindowManager.LayoutParams params() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }
}
