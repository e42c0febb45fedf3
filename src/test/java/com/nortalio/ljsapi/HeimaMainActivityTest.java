/*
 * Drives the SDK through the HeimaMainActivity bridge under Robolectric: setUp builds a
 * CustomUnityPlayerActivity, attaches the bridge and waits for the init message, and each test
 * calls bridge methods by reflection as Unity would. Tests then check the messages AndroidHost
 * recorded for Unity, toasts, dialogs, started activities and windows. Answers arrive on OkHttp
 * threads and are posted to the main looper, so tests either wait for a condition or drain the
 * looper once the dispatcher is idle. tearDown logs out, hides the float window and clears the
 * billing flag, because GBSdkAPI and that flag are shared across tests.
 */
package com.nortalio.ljsapi;

import static host.AndroidHost.ACCOUNT;
import static host.AndroidHost.PASSWORD;
import static host.AndroidHost.unityGot;
import static host.AndroidHost.unityMessages;
import static host.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.google.play.billing.GooglePlayBilling;
import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.payment.NortalioPayActivity;
import com.lorravo.sdk.usersystem.NortalioLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.pridalor.platform.CustomUnityPlayerActivity;
import cn.pridalor.platform.R;
import cn.pridalor.util.HttpClientHolder;
import host.AndroidHost;

/** The SDK's calls, driven as Unity drives them: through HeimaMainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HeimaMainActivityTest {
    private final GBSdkAPI sdk = GBSdkAPI.getInstance();
    private CustomUnityPlayerActivity player;
    private HeimaMainActivity bridge;

    @Before
    public void setUp() throws Exception {
        AndroidHost.setUp();
        player = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        bridge = new HeimaMainActivity();
        bridge.setContext(player);
        // setUp never calls init itself; every test starts once the init message has reached
        // Unity.
        waitFor(() -> unityGot("_HeimaAPI.OnInit"));
    }

    @After
    public void tearDown() throws Exception {
        // Logging out first clears the shared login state before the next test.
        call("logout");
        bridge.onDestroy();
        sdk.hideFloatView(player);
        // The paid flag is static, so it is reset for the next test.
        setPaid(false);
    }

    /** Calls a bridge method by name, private ones too, as Unity does through JNI. */
    private void call(String name, Object... args) throws Exception {
        // Matches on name and argument count only, so private methods are found too; the first
        // declared match is invoked, and the boxed args must fit its parameter types.
        for (Method method : HeimaMainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void setPaid(boolean paid) throws Exception {
        // Reflection sets the private static flag that the pay test switches between a paid and an
        // unpaid purchase; null is the target because the field is static.
        Field field = GooglePlayBilling.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    private <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next intent the activity started, checks its target class, then builds that
        // activity from the same intent so it gets the extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String lastUnity() {
        List<String> messages = unityMessages();
        return messages.get(messages.size() - 1);
    }

    private NortalioLoginActivity fill(NortalioLoginActivity screen, int first, String firstText, int second, String secondText, int button) {
        ((EditText) screen.findViewById(first)).setText(firstText);
        ((EditText) screen.findViewById(second)).setText(secondText);
        // Both fields are filled before the click, so the screen reads them when it handles it;
        // the same screen is returned for further fills.
        screen.findViewById(button).performClick();
        return screen;
    }

    private NortalioLoginActivity login(String account, String password) throws Exception {
        call("login");
        return fill(started(player, NortalioLoginActivity.class), R.id.nortalio_account, account, R.id.nortalio_password, password, R.id.nortalio_login_button);
    }

    /**
     * An unreadable file gives an empty string, so a wait that scans the cache just sees no match
     * for it.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as starting a settings activity,
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request is running, then runs what their answers posted. */
    private void waitForServer() {
        // Both steps matter: the first waits until OkHttp has no running calls, the second runs
        // the answers they posted to the main looper.
        waitFor(() -> HttpClientHolder.getClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The float windows: the views added to the activity's WindowManager as overlays. */
    private List<View> windows() {
        // Copied so that filtering does not change the list the shadow keeps; only overlay-type
        // views count as float windows.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(player.getWindowManager())).getViews());
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    @Test
    public void initKeepsTheTokenAndAsksForTheOverlayPermission() throws Exception {
        // The token must be 36 hex digits and dashes, with code 0 and type INIT.
        assertTrue(lastUnity().matches("_HeimaAPI.OnInit: \\{\"accessToken\":\"[0-9a-f-]{36}\",\"code\":0.*\"type\":\"INIT\"}"));
        // Splitting on quotes puts the token at index 3: "_HeimaAPI.OnInit: {", "accessToken",
        // ":", then the token.
        assertEquals(lastUnity().split("\"")[3], bridge.accessToken);
        assertTrue(sdk.isInit());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The overlay-permission prompt appears after init; its positive button opens the system
        // overlay settings for this app's package.
        assertEquals("請開啟懸浮窗權限，以便使用會員中心", shadowOf(dialog).getMessage().toString());
        click(dialog);
        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:cn.pridalor.platform", settings.getDataString());

        // Init with an empty client id and secret is answered with code 1, which arrives through
        // OnError rather than OnInit.
        sdk.init(player, "", "", "LGS");
        waitFor(() -> lastUnity().startsWith("_HeimaAPI.OnError: {\"code\":1,\"message\":\"unknown client\""));
    }

    @Test
    public void initWithInMobiInitsBothAndWithoutAnIdOnlyTheSdk() {
        // An empty InMobi id still inits the SDK, giving the second message, but leaves InMobi
        // unstarted, so its preferences file is not created.
        sdk.initWithInMobi(player, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "LGS", "");
        waitFor(() -> unityMessages().size() == 2);
        File inMobiStore = new File(player.getDataDir(), "shared_prefs/com.im.keyValueStore.sdk_version_store.xml");
        assertFalse(inMobiStore.exists());
        sdk.initWithInMobi(player, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "LGS", "40069b2bc8df6af67eb3c6a3a44e0a0b");
        // With an id the SDK init gives a third message and InMobi's store file appears.
        waitFor(() -> unityMessages().size() == 3);
        waitFor(inMobiStore::exists);
    }

    @Test
    public void loginSavesTheAccountAndLogoutClearsIt() throws Exception {
        NortalioLoginActivity screen = login(ACCOUNT, PASSWORD);
        waitFor(() -> unityGot("_HeimaAPI.OnLogin"));
        assertTrue(lastUnity().contains("\"userId\":\"10001\""));
        assertEquals("10001", bridge.userId);
        assertTrue(screen.isFinishing());
        // A new login screen is prefilled with the saved account; after logout it starts empty.
        call("login");
        assertEquals(ACCOUNT, ((EditText) started(player, NortalioLoginActivity.class).findViewById(R.id.nortalio_account)).getText().toString());
        call("logout");
        assertTrue(lastUnity().startsWith("_HeimaAPI.OnLogout: {\"code\":0"));
        assertFalse(sdk.isLogin());
        call("login");
        assertEquals("", ((EditText) started(player, NortalioLoginActivity.class).findViewById(R.id.nortalio_account)).getText().toString());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        NortalioLoginActivity screen = login(ACCOUNT, "wrong");
        // A wrong password gives the server's message as a toast and leaves the screen open.
        waitForToast("wrong account or password");
        assertFalse(screen.isFinishing());
        // Lets the failed login's call finish so it cannot count as running during the next check.
        waitForServer();
        // An empty account is refused on the device: a toast, no running call and no login.
        screen = login("", PASSWORD);
        assertEquals("帳號或密碼不能為空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, HttpClientHolder.getClient().dispatcher().runningCallsCount());
        assertFalse(screen.isFinishing() || unityGot("_HeimaAPI.OnLogin") || sdk.isLogin());
    }

    @Test
    public void deniedPermissionWithDontAskAgainOffersTheSettings() {
        // False while CAMERA is not granted; the request goes to the system and is recorded on the
        // shadow.
        assertFalse(sdk.applySelfPermission(player, new String[]{Manifest.permission.CAMERA}, 1));
        assertEquals(Manifest.permission.CAMERA, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // A denial brings up the dialog that leads to the app settings.
        player.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CAMERA  被禁用，請手動授予", shadowOf(dialog).getMessage().toString());
        // Cleared so the next started intent checked is the one from the dialog.
        shadowOf(player).clearNextStartedActivities();
        click(dialog);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(sdk.applySelfPermission(player, new String[]{Manifest.permission.CAMERA}, 1));

        // A second player activity with request code 2 and RECORD_AUDIO gets the same dialog; it
        // is clicked before its text is read, and the settings intent is looked up on that
        // activity.
        CustomUnityPlayerActivity next = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        next.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("RECORD_AUDIO  被禁用，請手動授予", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(next).getNextStartedActivity().getAction());
    }

    @Test
    public void noticeScreenShowsTheNoticeFetchedAtInit() {
        // Lets the requests running after init finish, so the notice has been kept before
        // readNotice opens the screen.
        waitForServer();
        sdk.readNotice();
        TextView notice = started(player, NortalioLoginActivity.class).findViewById(R.id.nortalio_notice_text);
        assertEquals("Welcome (LGS)", notice.getText().toString());
    }

    @Test
    public void enterGameReachesTheServerAndPersonalInfoShowsIt() throws Exception {
        login(ACCOUNT, PASSWORD);
        waitFor(() -> sdk.isLogin());
        // The third argument, S7, is what the personal info later lists as server_id.
        call("EnterGame", "Hero", "r1", "S7", "10");
        waitForServer();
        sdk.getPersonalInfo();
        // Waits for a dialog whose text has server_id: S7, showing the server kept the EnterGame
        // value.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("server_id: S7"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("account: " + ACCOUNT));
        // A blank first or third argument is refused with its own toast.
        call("EnterGame", "", "r1", "S7", "10");
        assertEquals("角色名稱不能為空", ShadowToast.getTextOfLatestToast());
        call("EnterGame", "Hero", "r1", "", "10");
        assertEquals("伺服器ID不能為空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        login("player2", "secret2");
        waitFor(() -> sdk.isLogin());
        sdk.updatePassword();
        // The wrong old password is refused with the server's message and the screen stays open;
        // the right one closes it.
        NortalioLoginActivity screen = fill(started(player, NortalioLoginActivity.class), R.id.nortalio_old_password, "bad", R.id.nortalio_new_password, "new2", R.id.nortalio_update_button);
        waitForToast("old password is wrong");
        assertFalse(screen.isFinishing());
        fill(screen, R.id.nortalio_old_password, "secret2", R.id.nortalio_new_password, "new2", R.id.nortalio_update_button);
        waitForToast("password changed");
        assertTrue(screen.isFinishing());
        call("logout");
        // Logging in with the new password proves the change reached the server.
        login("player2", "new2");
        waitFor(() -> lastUnity().startsWith("_HeimaAPI.OnLogin"));
    }

    @Test
    public void floatWindowOpensTheBigOneAndClosesBack() {
        sdk.showFloatView(player);
        assertEquals(1, windows().size());
        assertEquals("會員", ((TextView) windows().get(0)).getText().toString());
        // Clicking the small window swaps in the big one, so there is still only one window.
        windows().get(0).performClick();
        assertEquals(1, windows().size());
        View big = windows().get(0);
        // The notice entry opens the same screen class used for login and notices; the fans entry
        // opens a view intent for the game's fans page.
        clickEntry(big, "公告");
        assertEquals(NortalioLoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        clickEntry(big, "粉絲專頁");
        assertEquals("http://127.0.0.1:18090/fans/LGS", shadowOf(player).getNextStartedActivity().getDataString());
        // Closing the big window brings back the small one; hideFloatView then removes it.
        clickEntry(big, "關閉");
        assertEquals("會員", ((TextView) windows().get(0)).getText().toString());
        sdk.hideFloatView(player);
        assertTrue(windows().isEmpty());
    }

    /** Clicks the entry of the big float window that shows text. */
    private static void clickEntry(View window, String text) {
        ViewGroup group = (ViewGroup) window;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().equals(text)) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void lifecycleShowsAndHidesTheFloatWindowAndDestroyStopsMessages() throws Exception {
        login(ACCOUNT, PASSWORD);
        waitFor(() -> sdk.isLogin());
        // Logged in but without overlay permission, onResume adds no window.
        bridge.onResume();
        assertTrue(windows().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        bridge.onResume();
        assertEquals(1, windows().size());
        // onPause and OnExit each remove the window again.
        bridge.onPause();
        assertTrue(windows().isEmpty());
        bridge.onResume();
        bridge.OnExit();
        assertTrue(windows().isEmpty());
        int before = unityMessages().size();
        // After onDestroy a logout sends no new Unity message.
        bridge.onDestroy();
        call("logout");
        assertEquals(before, unityMessages().size());
    }

    @Test
    public void paidPurchaseIsVerifiedAndReportedUnpaidOrUnreachableIsAnError() throws Exception {
        call("Pay", "300", "S7", "Hero", "10", "gem.300", "Gems", "G1", "ext");
        assertEquals("請先登入", ShadowToast.getTextOfLatestToast());
        login(ACCOUNT, PASSWORD);
        waitFor(() -> sdk.isLogin());
        setPaid(true);
        call("Pay", "300", "S7", "Hero", "10", "gem.300", "Gems", "G1", "ext");
        // The pay screen starts only after the order request's answer, so the test waits for its
        // intent.
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        NortalioPayActivity pay = started(player, NortalioPayActivity.class);
        waitFor(() -> unityGot("_HeimaAPI.OnPay"));
        // The order id is NO1 followed by digits and the amount is the 300 that was passed in.
        assertTrue(lastUnity().matches("_HeimaAPI.OnPay: \\{\"nortalioOrderId\":\"NO1\\d+\",\"amount\":\"300\",\"code\":0.*"));
        // Index 3 after splitting on quotes is the order id, as with the init token.
        String order = lastUnity().split("\"")[3];
        assertTrue(pay.isFinishing());
        // OnPay reports the purchase to AppsFlyer; the wait looks in its request cache for a
        // purchase event with this order id.
        call("OnPay");
        File appsFlyerCache = new File(player.getFilesDir(), "AFRequestCache");
        waitFor(() -> appsFlyerCache.list() != null && Arrays.stream(appsFlyerCache.listFiles()).anyMatch(f -> read(f).contains("af_purchase") && read(f).contains(order)));

        final Result[] again = new Result[1];
        // PayResult still holds the verified order's id, so verifying again is answered with the
        // server's already-paid message.
        sdk.verifyOrder(new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                again[0] = result;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitFor(() -> again[0] != null);
        assertEquals("order already paid", again[0].getMessage());

        // An unpaid purchase reports through OnError, carrying the shared PayResult and the unpaid
        // message.
        setPaid(false);
        call("Pay", "300", "S7", "Hero", "10", "gem.300", "Gems", "G2", "ext");
        waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        started(player, NortalioPayActivity.class);
        waitFor(() -> lastUnity().startsWith("_HeimaAPI.OnError: {\"nortalioOrderId\":\"NO1"));
        assertTrue(lastUnity().contains("未完成付款"));

        // With the server stopped the order request fails and OnError gets a plain string; setUp
        // is run again so tearDown's logout has a host.
        AndroidHost.stopServer();
        call("Pay", "300", "S7", "Hero", "10", "gem.300", "Gems", "G3", "ext");
        waitFor(() -> lastUnity().startsWith("_HeimaAPI.OnError: 返回异常"));
        AndroidHost.setUp();
    }

    @Test
    public void shareNeedsLoginAndReportsSuccessOrCancel() throws Exception {
        // Sharing before login is refused with code -1.
        call("FaceBookShare", "title", "content");
        assertTrue(lastUnity().startsWith("_HeimaAPI.OnError: {\"code\":-1,\"message\":\"请登录后再分享\""));
        login(ACCOUNT, PASSWORD);
        waitFor(() -> sdk.isLogin());
        for (boolean cancel : new boolean[]{false, true}) {
            call("FaceBookShare", "title", "content");
            // The Facebook share request is captured so a protocol result can be built from it.
            ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
            android.os.Bundle results = new android.os.Bundle();
            results.putString("postId", "post-1");
            // The result carries postId and, on the second pass, a cancellation error;
            // onActivityResult is called through call, like the other bridge methods.
            call("onActivityResult", request.requestCode, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(request.intent, results,
                    cancel ? new FacebookOperationCanceledException("cancelled") : null));
            // Success gives OnShare with the post id; cancel gives OnError with code -1, both
            // typed SHARE.
            assertEquals(cancel ? "_HeimaAPI.OnError: {\"code\":-1,\"message\":\"分享取消\",\"type\":\"SHARE\"}"
                    : "_HeimaAPI.OnShare: {\"postId\":\"post-1\",\"code\":0,\"message\":\"分享成功\",\"type\":\"SHARE\"}", lastUnity());
        }
    }
}
