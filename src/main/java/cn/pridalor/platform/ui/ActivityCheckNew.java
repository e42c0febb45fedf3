/*
 * Shows a loading screen while AppUpdater checks for updates, then hands control to
 * CustomUnityPlayerActivity. onCreate sets the layout, subscribes to two EventBus topics, and only
 * then passes this activity to AppUpdater and starts the check, so messages published during the
 * check already have listeners. Text messages update the loading label, and the finish flag
 * launches the player activity and closes this one.
 */
package cn.pridalor.platform.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.pridalor.platform.AppUpdater;
import cn.pridalor.platform.CustomUnityPlayerActivity;
import cn.pridalor.platform.R;
import cn.pridalor.util.event.EventBus;
import cn.pridalor.util.event.MessageListener;

public class ActivityCheckNew extends Activity {
    TextView loadingText;

    private void registerUpdateCallbacks() {
        loadingText = findViewById(R.id.tv_checkNew_loading);
        EventBus.subscribe("UPDATE_START_LOADING_TXT", new MessageListener() {
            @Override
            public void onMessage(Object msg) {
                // Concatenating with "" turns any payload into a string; a null payload shows as
                // "null".
                setLoadingText("" + msg);
            }
        });

        EventBus.subscribe("SET_UPDATE_FINISH_FLAG", new MessageListener() {
            @Override
            public void onMessage(Object msg) {
                enterUnityPlayer();
            }
        });
    }

    private void setLoadingText(final String text) {
        // Listeners can be called off the main thread, so the view change is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingText != null) loadingText.setText(text);
            }
        });
    }

    private void enterUnityPlayer() {
        startActivity(new Intent(this, CustomUnityPlayerActivity.class));
        finish();
        // Passing 0 for both animations makes the switch to the player activity happen without a
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_new);

        registerUpdateCallbacks();

        AppUpdater.getInstance().setActivity(this);
        AppUpdater.getInstance().checkUpdate();
    }
}
