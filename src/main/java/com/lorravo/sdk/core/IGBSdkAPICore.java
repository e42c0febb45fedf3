/*
 * Declares the calls a game makes into the SDK: callback registration, init and login, runtime
 * permissions, Google Play pay, Facebook share, lifecycle forwarding and statistics reports.
 */
package com.lorravo.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.share.ShareContent;

/** The SDK's public calls; GBSdkAPI implements them. */
public interface IGBSdkAPICore {
    void registeredCallback(IGBCallback callback);

    void unregisteredCallback(IGBCallback callback);

    boolean isInit();

    /**
     * Same arguments as GBHttpHelper.initRequest, which exchanges them for the access token.
     */
    void init(Activity activity, String clientId, String clientSecret, String gameCode);

    void login();

    boolean applySelfPermission(Activity activity, String[] permissions, int requestCode);

    /**
     * Takes the arguments of Activity.onRequestPermissionsResult; CustomUnityPlayerActivity
     * forwards them here after the Unity player has handled them.
     */
    boolean doSelfPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void pay(Bundle bundle);

    boolean isLogin();

    void onPause(Activity activity);

    void shareFaceBook(ShareContent shareContent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume(Activity activity);

    void doSubmitPayInfo(GBStatisticsParames statisticsData);

    void doEnterGame(GBStatisticsParames statisticsData);
}
