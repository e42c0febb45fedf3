package cn.pridalor.platform;

import com.lorravo.sdk.core.GBSdkAPI;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's Unity player activity, entered once the update check is done.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GBSdkAPI.getInstance().doSelfPermissionResult(this, requestCode, permissions, grantResults);
    }
}
