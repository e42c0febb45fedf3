/*
 * Bridges a Unity game to the GBSdkAPI SDK. setContext stores the host Activity, gets the SDK
 * singleton, registers mGbCallback and starts init, while the other methods pass login, payment,
 * statistics, sharing and lifecycle events to that SDK. Results arrive later in mGbCallback, which
 * forwards each one to the "_HeimaAPI" Unity object as OnInit, OnLogin, OnPay, OnLogout, OnShare
 * or OnError, and keeps the token, user id and latest login and pay results in fields. Most SDK
 * calls are skipped while gbSdkAPI is null, so setContext must run with a non-null Activity first.
 */
package com.nortalio.ljsapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.InitResult;
import com.lorravo.sdk.callback.LoginResult;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.data.GBStatisticsParames;
import com.lorravo.sdk.share.ShareContent;
import com.unity3d.player.UnityPlayer;

public class HeimaMainActivity {

	/**
	 * Set by the constructor as well as by instance(), so the most recently constructed object is
	 * the one instance() returns.
	 */
	private static HeimaMainActivity instance = null;
	GBSdkAPI gbSdkAPI;
	LoginResult mLoginResult;
	PayResult mPayResult;

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	TextView txtContent;
	private Activity activity = null;
	String accessToken = "";
	String userId = "";
	public HeimaMainActivity() {
		instance = this;
	}

	/**
	 * Creates the shared object on the first call and returns the same one after that.
	 */
	public static HeimaMainActivity instance() {
		if (instance == null) {
			instance = new HeimaMainActivity();
		}
		return instance;
	}

	/**
	 * Bound to the main looper so the Toast is shown on the UI thread; msg.obj is dereferenced and
	 * activity is used as the Toast context.
	 */
	private  Handler handler = new Handler(Looper.getMainLooper()) {
		public void dispatchMessage(Message msg) {
			Log.d("ss ", "dispatchMessage");
			String strMsg = msg.obj.toString();
			Toast.makeText(activity, strMsg, Toast.LENGTH_SHORT).show();

		}

	};

	IGBCallback mGbCallback = new IGBCallback() {
		@Override
		public void onResponse(Result result) {
			// In the INIT, LOGIN, PAY and SHARE cases, code 0 sends the result's text to the
			// matching Unity method, and any other code sends it to OnError.
			switch (result.getType()) {
			case INIT:
				InitResult initResult = (InitResult) result;
				if (initResult.getCode() == 0) {
					UnityPlayer.UnitySendMessage("_HeimaAPI",	"OnInit", initResult.toString());
					accessToken = initResult.getAccessToken();
				} else {
					UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", initResult.toString());
				}
				break;
			case LOGIN:
				LoginResult loginResult = (LoginResult) result;
				if (loginResult.getCode() == 0) {
					UnityPlayer.UnitySendMessage("_HeimaAPI",	"OnLogin", loginResult.toString());
					userId = loginResult.getUserId();

					mLoginResult = loginResult;

				} else {
					UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", loginResult.toString());
				}
				break;
			case PAY:
				// The result comes from PayResult.getInstance(), not from the passed result, so
				// this reports whatever that shared object holds.
				PayResult payResult = PayResult.getInstance();
				if (payResult.getCode() == 0) {

					mPayResult = payResult;

					UnityPlayer.UnitySendMessage("_HeimaAPI", "OnPay", payResult.toString());
				} else {
					UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", payResult.toString());
				}
				break;
			// Forwarded without checking the result code.
			case LOGOUT:
				UnityPlayer.UnitySendMessage("_HeimaAPI", "OnLogout", result.toString());
				break;
			case SHARE:
				if (result.getCode() == 0) {
					UnityPlayer.UnitySendMessage("_HeimaAPI",	"OnShare", result.toString());
				} else {
					UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", result.toString());
				}
				break;
			// Other result types are dropped without a message to Unity.
			default:
				break;
			}

		}

		@Override
		public void onError(Exception error) {
			// Prints the stack trace, then sends OnError with the exception message appended to a
			// fixed prefix.
			error.printStackTrace();
			UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", "返回异常" + error.getMessage());
		}
	};

	public void setContext(Activity act) {
		// A null Activity sends OnError and leaves gbSdkAPI unset, so the guarded methods do
		// nothing. The callback is registered before init so the INIT result can reach it.
		activity = act;
        if (activity != null) {
        	try {
        		gbSdkAPI = GBSdkAPI.getInstance();
                gbSdkAPI.registeredCallback(mGbCallback);
                init();
			} catch (Exception e) {
				UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", "setContext " + e.getMessage());
			}
        } else {
            UnityPlayer.UnitySendMessage("_HeimaAPI", "OnError", "setContext is null");
        }

	}

	private void init(){
		if (gbSdkAPI != null) {
			gbSdkAPI.init(activity, CLIENT_ID, CLIENT_SECRET,"LGS");
		}
	}
	private void login() {
		if (gbSdkAPI != null) {
			gbSdkAPI.login();
		}
	}

	private void logout(){
		if(gbSdkAPI != null){
			gbSdkAPI.logout();
		}
	}

	/**
	 * The result arrives later through the PAY case of mGbCallback, or through its onError when the
	 * order request fails. The debug_mode flag is always false.
	 */
	private void Pay(String GB_AMOUNT, String GB_SERVERID, String GB_ROLENAME, String GB_ROLELEVEL, String GB_GOOGLE_SKUID, String GB_PRODUCT_NAME, String GB_ORDERNUMBER, String GB_PAY_EXTINFO) {
		if (gbSdkAPI != null) {
            Bundle bundle = new Bundle();
            bundle.putString("amount",GB_AMOUNT);
            bundle.putString("serverId", GB_SERVERID);
            bundle.putString("roleName",GB_ROLENAME);
            bundle.putString("roleLevel",GB_ROLELEVEL);
            bundle.putBoolean("debug_mode", false);
            bundle.putString("sku", GB_GOOGLE_SKUID);						//google's goodsid
            bundle.putString("productName", GB_PRODUCT_NAME);				//product name
            bundle.putString("orderNumber", GB_ORDERNUMBER);				//order id
            bundle.putString("payextinfo", GB_PAY_EXTINFO);						//appendix
            gbSdkAPI.pay(bundle);
        }
	}
	private  void OnPay(){
		if (gbSdkAPI != null) {
            GBStatisticsParames params = new GBStatisticsParames();
            // Reads mPayResult, which is set only by a successful PAY callback, so this needs a
            // completed payment first.
            params.setPayOrderNumber(mPayResult.getNortalioOrderId());
            params.setPayAmount(mPayResult.getAmount());
            params.setPaymentType("Google pay");      //Payment type
            params.setCurrencyType("TWD");    //Currency
            params.setProductNum(1);     //Quantity
            gbSdkAPI.doSubmitPayInfo(params);
        }
	}
	
	/**
	 * Builds role statistics from the four strings as given and reports entry into the game.
	 */
	private void EnterGame(String RoleName, String RoleId, String ServerId, String RoleLevel){
		if (gbSdkAPI != null) {
			GBStatisticsParames params = new GBStatisticsParames();
			params.setRoleName(RoleName);
			params.setRoleId(RoleId);
			params.setServerId(ServerId);
			params.setRoleLevel(RoleLevel);

			gbSdkAPI.doEnterGame(params);

		}
	}
	
	private void FaceBookShare(String title, String content){
		ShareContent shareContent = new ShareContent();
        shareContent.setContentTitle(title);
        shareContent.setContentDescription(content);
        // Calls gbSdkAPI without a null check, so it depends on setContext having succeeded.
        gbSdkAPI.shareFaceBook(shareContent);
	}
	public void OnExit(){
		// The floating view is hidden only while the SDK reports a logged-in user.
		if (gbSdkAPI != null && gbSdkAPI.isLogin())
		{	gbSdkAPI.hideFloatView(activity);
		}
	}
/////////////生命周期/////////////
    //退出Activity
	protected void onDestroy() {
		if(gbSdkAPI!=null){
				// Removes the same callback registered in setContext, so later results no longer
				// reach Unity.
				gbSdkAPI.unregisteredCallback(mGbCallback);
		} 
		
	}
    //回到Activity
	protected void onResume() {
		if(gbSdkAPI!=null){
			// This class is not an Activity, so the host Activity has to call this method and the
			// other lifecycle methods from its own matching callbacks.
			gbSdkAPI.onResume(activity);
		}

	}
	//离开Activity
	protected void onPause() {
		if(gbSdkAPI!=null){
			gbSdkAPI.onPause(activity);
		}

	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (gbSdkAPI != null) {
			// Passes the request code, result code and data to the SDK unchanged.
			gbSdkAPI.onActivityResult(requestCode, resultCode, data);
		}
	}

}
