/*
 * Singleton front end of the SDK. init stores the host activity, sets up the HTTP helper and the
 * AppsFlyer wrapper, and checks float-window permission, and login, pay, share and account screens
 * rely on that state afterwards. Outcomes reach the game through a static listener list fed by
 * notifyChanged and notifyChangeError. onResume and onPause replace the stored activity and show
 * or hide the float window, and onActivityResult forwards to the Facebook callback manager.
 * Runtime permissions take two steps: applySelfPermission, then doSelfPermissionResult from the
 * activity's permission callback.
 */
package com.lorravo.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.callback.ShareResult;
import com.lorravo.sdk.data.GBAppsFlyer;
import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.inmobi.GBInMobi;
import com.lorravo.sdk.log.GBLog;
import com.lorravo.sdk.payment.NortalioPayActivity;
import com.lorravo.sdk.share.ShareContent;
import com.lorravo.sdk.usersystem.NortalioLoginActivity;
import com.lorravo.sdk.usersystem.floatwindow.FloatWindowManager;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.PermissionFloatWindowUtils;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.sdk.util.ShareFileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GBSdkAPI implements IGBSdkAPICore {
    private static GBSdkAPI instance;
    private Activity mActivity;
    private GBHttpHelper httpHelper;
    private GBAppsFlyer gbAppsFlyer;
    /**
     * Cached float-window permission from init or the last onResume; onPause and onResume read it
     * to decide whether to hide or show the float window.
     */
    private boolean checkResult;
    private ShareDialog mShareDialog;
    /**
     * Created lazily on the first share and reused afterwards; onActivityResult feeds it so share
     * callbacks fire.
     */
    private CallbackManager mCallBackManager;
    public static final int REQUEST_PERMISSION_STATE = 1;
    /**
     * Scratch list reused by applySelfPermission for the permissions still missing in the current
     * call.
     */
    private List<String> mPermissionList = new ArrayList<>();
    public String roleName; //用户角色名称
    public String serverId; //用户服务器ID
    /**
     * Full name of the first permission found denied without rationale; showPermissionDialog
     * builds its message from it.
     */
    private String myPermission; // 被禁用的权限

    /**
     * Static, so registered listeners are shared by every use of the class and receive every
     * broadcast.
     */
    private static ArrayList<IGBCallback> mListeners = new ArrayList<IGBCallback>();
    public AlertDialog mPermissionDialog;

    /**
     * 标注：0.把SDK所有功能模块都收编到此处
     * 1.其中包括：分析统计，call_back回调等等（所有SDK功能都依赖此类）
     */
    private GBSdkAPI() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance; the debug log runs on every
     * call.
     */
    public synchronized static GBSdkAPI getInstance() {
        if (instance == null) {
            instance = new GBSdkAPI();
        }
        Log.d("soft17_CH_log", "4.5_获得GBSdkAPI");
        return instance;
    }


    @Override
    public void registeredCallback(IGBCallback callback) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_registeredCallback");
        // Duplicates are not filtered, so a callback added twice gets each result twice, and
        // unregisteredCallback removes only one entry per call.
        mListeners.add(callback);
    }

    @Override
    public void unregisteredCallback(IGBCallback callback) {
        synchronized (mListeners) {
            Iterator<IGBCallback> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                IGBCallback temp = iterator.next();
                // Compares by identity, not equals, and stops at the first match.
                if (temp == callback) { //如果在观察者列表中存在，此观察者，则移除之。
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public boolean isInit() {
        // Returns false until init has created the helper, then the helper's own init flag.
        return httpHelper != null ? httpHelper.isInit : false;
    }

    @Override
    public void init(Activity activity, String clientId, String clientSecret, String gameCode) {
        GBLog.i("invoke:init");
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_init");
        // With a null activity the activity is stored but nothing else is set up.
        this.mActivity = activity;
        if (mActivity != null) {
            httpHelper = GBHttpHelper.getInstance();
            httpHelper.initRequest(mActivity, clientId, clientSecret, gameCode);
            httpHelper.getFansUrl();
            httpHelper.checkNewsRequest();
            gbAppsFlyer = GBAppsFlyer.getInstance(mActivity);
            gbAppsFlyer.init();
            // Kept in checkResult for the lifecycle hooks. When it is false, the user gets a
            // dialog that cannot be dismissed by back or outside touch.
            checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
            if (checkResult) {
                Log.d("soft17_CH_log", "4.5_浮标已授权，无需提示授权");
            }else {
                AlertDialog dialog = new AlertDialog.Builder(mActivity).setMessage(
                        ResourceUtil.getStrByRes(mActivity,
                                "nortalio_dialog_alert_window_please_open")).
                        setPositiveButton(ResourceUtil.getStrByRes(mActivity, "nortalio_dialog_alert_window_to_grant"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button starts the grant flow; the negative button
                                // only closes the dialog.
                                PermissionFloatWindowUtils.getInstance().grantShowFloatWindowPermission(mActivity);
                            }
                        }).setNegativeButton(ResourceUtil.getStrByRes(mActivity, "nortalio_dialog_alert_window_do_self"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setCancelable(false).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }
    /**
     * 初始化SDK，并在提供inMobiId时初始化InMobi统计
     *
     * @param activity     初始化接口，接受一个activity确保InMobiSDK可正常使用
     * @param clientId     客户端ID
     * @param clientSecret 客户端密钥
     * @param gameCode     游戏代号
     * @param inMobiId     InMobi接入需要用到的ID，为空时不初始化InMobi
     */

    public void initWithInMobi(Activity activity, String clientId, String clientSecret, String gameCode, String inMobiId) {
        init(activity, clientId, clientSecret, gameCode);
        // A null or empty id skips InMobi, but the regular init above has already run in both
        // cases.
        if (inMobiId != null && inMobiId.length() > 0) {
            GBInMobi.getInstance().init(activity, inMobiId);
        }
    }

    @Override
    public void login() {
        GBLog.i("invoke:login");
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_login");
        if (mActivity != null) {
            // Until the helper reports init success, a connection-error toast is shown instead of
            // the login screen.
            if (!httpHelper.isInit) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_http_connect_error"));
            } else {
                Intent intent = new Intent();
                intent.setClass(mActivity, NortalioLoginActivity.class);
                // The same activity is opened with "notice" by readNotice and "update_password" by
                // updatePassword, so this extra selects its mode.
                intent.putExtra("login_key", "login");
                mActivity.startActivity(intent);
            }
        }
    }

    // 动态申请权限
    @Override
    public boolean applySelfPermission(Activity activity, String[] permissions, int requestCode) {
        boolean per_result = false;
        // Cleared each call so that only this call's missing permissions are requested.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            } else {
                Log.d("soft17_CH_log", permissions[i] + " 权限已被授予");
            }
        }
        String[] perArray;
        // Returns true only when every permission is already granted. Otherwise only the missing
        // ones are requested under REQUEST_PERMISSION_STATE and false is returned. For example,
        // with three permissions where one is missing, only that one is requested, and the outcome
        // arrives later through doSelfPermissionResult.
        if (mPermissionList.isEmpty()) {
            Log.d("soft17_CH_log", "权限全部授予");
            per_result = true;
        } else {
            perArray = mPermissionList.toArray(new String[mPermissionList.size()]);
            ActivityCompat.requestPermissions(activity, perArray, REQUEST_PERMISSION_STATE);
            per_result = false;
        }
        return per_result;
    }

    /**
     * 必须在Activity回调中，调此方法 onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     * 判断是否经过全部授权
     */
    @Override
    public boolean doSelfPermissionResult(Activity activity, int requestCode, String[] permissions,
                                          int[] grantResults) {
        boolean result = true;
        // Stops at the first denied entry and returns false. The settings dialog is shown only
        // when the system would not show a rationale, which is the case once the user has chosen
        // not to be asked again.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            } else {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                if (!showRationale) {
                    myPermission = permissions[i];
                    showPermissionDialog(activity);
                }
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * 提示权限被禁用，可跳转到系统设置界面手动授予
     */

    private void showPermissionDialog(final Activity activity) {
        // An existing dialog is reused only while it is showing. Otherwise a new one is built from
        // the current myPermission, and show is called in both cases.
        if (mPermissionDialog == null || !mPermissionDialog.isShowing()) {
            mPermissionDialog = new AlertDialog.Builder(activity)
                    .setMessage(myPermission.substring(19) + "  被禁用，請手動授予")
                    .setPositiveButton("設置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();
                            /**跳轉到系統設置,開啟權限*/
                            Uri packageURI = Uri.parse("package:" + activity.getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            activity.startActivity(intent);
                            Toast.makeText(activity, "設置成功後，請重啟遊戲", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mPermissionDialog.dismiss();
                        }
                    })
                    .create();

        }
        mPermissionDialog.show();
    }

    public void logout() {
        GBLog.i("invoke:logout");
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_logout");
        // Nothing happens before an activity is stored. After that, logout clears the helper's
        // login flag so isLogin and pay treat the user as logged out, clears ShareFileUtil's
        // stored values, and broadcasts a LOGOUT result with code 0.
        if(mActivity!=null) {
            if (httpHelper != null) {
                httpHelper.isLogin = false;
            }
            ShareFileUtil.cleanValue(mActivity);
            Result result = new Result();
            result.setMessage("logout success");
            result.setStatus("success");
            result.setType(GBConstants.GBCallbackType.LOGOUT);
            result.setCode(0);
            notifyChanged(result);
        }
    }
    /**
     * Delivers the same Result object to each listener in registration order while holding the
     * list lock; the log line runs once per listener.
     */
    public static void notifyChanged(Result result) {
        synchronized (mListeners) {
            for (IGBCallback l : mListeners) {
                l.onResponse(result);
                Log.d("soft17_CH_log", "4.5_GBSdkAPI_result:" + result);
            }
        }
    }
    public static void notifyChangeError(Exception result) {
        synchronized (mListeners) {
            for (IGBCallback l : mListeners) {
                l.onError(result);
                Log.d("soft17_CH_log", "4.5_GBSdkAPI_error:" + result);
            }
        }
    }
    /**
     * @param bundle 自动获取订单号，跳转充值界面
     */
    @Override
    public void pay(final Bundle bundle) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_pay");
        if (mActivity != null) {
            if (!httpHelper.isLogin) {
                Log.d("soft17_CH_log", "4.5_httpHelper is not login");
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_first"));
            } else {
                // A one-off callback that is not added to mListeners. On code 0 it puts the order
                // id into the caller's bundle and opens NortalioPayActivity. Otherwise it shows a
                // toast and broadcasts the result typed as PAY, and request errors are broadcast
                // through notifyChangeError.
                IGBCallback callback = new IGBCallback() {
                    @Override
                    public void onResponse(Result result) {
                        // Reads the shared PayResult instance rather than the result argument
                        // passed in.
                        PayResult mResult = PayResult.getInstance();
                        if (mResult.getCode() == 0) {
                            Intent intent = new Intent();
                            bundle.putString("nortalio_orderId", mResult.getNortalioOrderId());
                            intent.putExtras(bundle);
                            intent.setClass(mActivity, NortalioPayActivity.class);
                            mActivity.startActivity(intent);
                        } else {
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                            mResult.setType(GBConstants.GBCallbackType.PAY);
                            notifyChanged(mResult);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                        notifyChangeError(e);
                    }
                };
                httpHelper.getGooglePlayOrderIdRequest(bundle, callback);
            }
        }
    }

    public void verifyOrder(IGBCallback igbCallback) {
        // Uses httpHelper directly, so init must have run first; the same applies to readNotice,
        // getPersonalInfo and updatePassword with mActivity.
        httpHelper.verifyOrderRequest(igbCallback);
    }

    public void readNotice() {
        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "notice");
        mActivity.startActivity(intent);
    }

    public void getPersonalInfo() {
        httpHelper.PersonalInfoRequest(mActivity);
    }

    public void updatePassword() {
        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "update_password");
        mActivity.startActivity(intent);
    }

    @Override
    public boolean isLogin() {
        return httpHelper != null ? httpHelper.isLogin : false;
    }

    @Override
    public void onPause(Activity mActivity) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_onPause");
        // Replaces the stored activity so later SDK calls use the one currently in front.
        this.mActivity = mActivity;
        AppEventsLogger.deactivateApp(mActivity);
        if (gbAppsFlyer != null) {
            gbAppsFlyer.onPause();
        }
        // The float window is removed only if the last check allowed it to be shown.
        if (checkResult) {
            hideFloatView(mActivity);
        }
    }

    @Override
    public void shareFaceBook(ShareContent shareContent) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_shareFaceBook");
        // One result per call, typed SHARE and shared by all three Facebook callbacks below.
        final ShareResult mResult = new ShareResult();
        mResult.setType(GBConstants.GBCallbackType.SHARE);
        // When not logged in, code -1 is broadcast at once and no dialog is created.
        if (!isLogin()) {
            mResult.setMessage("请登录后再分享");
            mResult.setCode(-1);
            notifyChanged(mResult);
        } else {
            if (mCallBackManager == null) {
                mCallBackManager = CallbackManager.Factory.create();
            }
            // A new dialog is made for each share, but it is registered on the reused callback
            // manager.
            mShareDialog = new ShareDialog(mActivity);
            mShareDialog.registerCallback(mCallBackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    mResult.setCode(0);
                    mResult.setMessage("分享成功");
                    mResult.setPostId(result.getPostId());
                    notifyChanged(mResult);
                }

                @Override
                public void onCancel() {
                    mResult.setCode(-1);
                    mResult.setMessage("分享取消");
                    notifyChanged(mResult);
                }

                @Override
                public void onError(FacebookException error) {
                    notifyChangeError(error);
                }
            });
            // If link content cannot be shown, nothing is displayed and no result is broadcast.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder();
                // Only non-empty fields are set; an empty URL or image URL is never parsed.
                if (!TextUtils.isEmpty(shareContent.getContentTitle())) {
                    linkContent.setContentTitle(shareContent.getContentTitle());
                }
                if (!TextUtils.isEmpty(shareContent.getContentDescription())) {
                    linkContent.setContentDescription(shareContent.getContentDescription());
                }
                if (!TextUtils.isEmpty(shareContent.getContentUrl())) {
                    linkContent.setContentUrl(Uri.parse(shareContent.getContentUrl()));
                }
                if (!TextUtils.isEmpty(shareContent.getImageUrl())) {
                    linkContent.setImageUrl(Uri.parse(shareContent.getImageUrl()));
                }
                mShareDialog.show(linkContent.build());
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mCallBackManager 只在分享时创建，可能为空
        if (mCallBackManager != null) {
            mCallBackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    public void hideFloatView(Activity activity) {
        // Removes both the small and the big window, while showFloatView creates only the small
        // one.
        FloatWindowManager.removeSmallWindow(activity);
        FloatWindowManager.removeBigWindow(activity);
    }
    public void showFloatView(Activity activity) {
        FloatWindowManager.createSmallWindow(activity);
    }

    @Override
    public void onResume(Activity mActivity) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_onResume");
        this.mActivity = mActivity;
        // Checked again on every resume, because the user may have granted the permission in
        // settings meanwhile. Analytics and the float window run only for a logged-in user, and
        // gbAppsFlyer requires init to have run.
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        if (isLogin()) {
            AppEventsLogger.activateApp(mActivity);
            gbAppsFlyer.onResume();
            if (checkResult) {
                showFloatView(mActivity);
            }
        }
    }

    @Override
    public void doSubmitPayInfo(GBStatisticsParames mStatisticsData) {
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_doSubmitPayInfo: " + mStatisticsData.toString());
        // Relies on gbAppsFlyer having been created by init.
        gbAppsFlyer.doTjPay(mStatisticsData);

    }
    @Override
    public void doEnterGame(GBStatisticsParames mStatisticsData) {
        GBLog.i("invoke:doEnterGame");
        Log.d("soft17_CH_log", "4.5_GBSdkAPI_doEnterGame");
        // Both values are stored in the public fields even when invalid. The role name is checked
        // first, and the server id is pushed only when both are non-empty. For example, with role
        // "A" and server id "", the server-id error toast is shown and no request is sent.
        roleName = mStatisticsData.getRoleName();
        serverId = mStatisticsData.getServerId();
        if (roleName == null || roleName.equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_role_name_error"));
        } else {
            if (serverId == null || serverId.equals("")) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_server_id_error"));
            } else {
                httpHelper.pushServerIdRequest(serverId);
            }
        }
    }

}
