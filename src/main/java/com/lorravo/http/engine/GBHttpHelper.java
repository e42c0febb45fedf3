/*
 * Sends the SDK's requests with OkHttp and gives each an Answer that parses the reply and runs
 * onAnswer or onError on the main looper. initRequest keeps the game code and, on success, the
 * access token; loginRequest keeps the user id. Later requests read these fields as they build
 * their parameters, and a field that is still null is left out of a form. fill and string copy
 * code and message into Result objects, and the single PayResult instance carries the order id
 * from the order request to verification.
 */
package com.lorravo.http.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorravo.sdk.callback.GBConstants;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.InitResult;
import com.lorravo.sdk.callback.LoginResult;
import com.lorravo.sdk.callback.PayResult;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.log.GBLog;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.sdk.util.ShareFileUtil;

import java.io.IOException;
import java.util.Map;

import cn.pridalor.util.HttpClientHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Talks to the SDK's server. Every answer is a JSON object with "code" (0 for success) and
 * "message"; the answers reach their callbacks on the main thread.
 */
public class GBHttpHelper {
    /**
     * Preferences key under which loginRequest saves the account of the last successful login.
     */
    public static final String ACCOUNT_KEY = "account";
    private static GBHttpHelper instance;
    /**
     * Set to true by initRequest on a code-0 answer; this class never sets it back.
     */
    public boolean isInit;
    public boolean isLogin;
    /** The purchase token that Google Play gave for the current order; verifyOrderRequest sends it. */
    public String purchaseToken;
    /**
     * Null until the INIT answer succeeds; the login, password, personal-info, order, verify and
     * server requests send it as access_token.
     */
    private String accessToken;
    /**
     * Kept as soon as initRequest is called, before its answer arrives; the fans and notice
     * requests build their URLs from it.
     */
    private String gameCode;
    /**
     * Null until a login succeeds; the password, personal-info and pay requests send it as
     * user_id.
     */
    private String userId;
    /**
     * Filled by getFansUrl's answer, so it stays null until that answer has run.
     */
    private String fansUrl;
    private String notice;
    /**
     * Bound to the main looper so that Answer can move every result off OkHttp's worker threads
     * onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized GBHttpHelper getInstance() {
        if (instance == null) {
            instance = new GBHttpHelper();
        }
        return instance;
    }

    public String getFansPageUrl() {
        return fansUrl;
    }

    public String getNotice() {
        return notice;
    }

    /** Client id, secret and game code give the access token; the INIT result goes to the callbacks. */
    public void initRequest(Activity activity, String clientId, String clientSecret, String gameCode) {
        this.gameCode = gameCode;
        post(HttpConstant.INIT_URL, new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                InitResult result = new InitResult();
                fill(result, json);
                // Only a code-0 answer keeps the token and marks init done; a failed answer still
                // reaches the listeners with its code, message and fail status.
                if (result.getCode() == 0) {
                    accessToken = string(json, "access_token");
                    isInit = true;
                    result.setAccessToken(accessToken);
                }
                GBSdkAPI.notifyChanged(result);
            }

            @Override
            void onError(Exception e) {
                GBSdkAPI.notifyChangeError(e);
            }
        }, form("client_id", clientId, "client_secret", clientSecret, "game_code", gameCode));
    }

    /** Keeps the fans page URL for the float window. */
    public void getFansUrl() {
        get(HttpUrl.get(HttpConstant.GET_FANS_URL_BASE + gameCode), new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                // A missing or JSON-null url leaves fansUrl null; failures only reach Answer's
                // default onError, which logs.
                fansUrl = string(json, "url");
            }
        });
    }

    /** Keeps the notice for the notice screen. */
    public void checkNewsRequest() {
        get(HttpUrl.get(HttpConstant.READ_INFO_URL).newBuilder()
                .addQueryParameter("game_code", gameCode).build(), new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                notice = string(json, "notice");
            }
        });
    }

    /** Account and password give the user id; on success the account is saved for the login screen. */
    public void loginRequest(final Activity activity, final String account, String password, final IGBCallback callback) {
        post(HttpConstant.COMMON_LOGIN_URL, new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                LoginResult result = new LoginResult();
                fill(result, json);
                if (result.getCode() == 0) {
                    userId = string(json, "user_id");
                    isLogin = true;
                    result.setUserId(userId);
                    // Saved only on success, so the stored account is the last one that actually
                    // logged in.
                    ShareFileUtil.putValue(activity, ACCOUNT_KEY, account);
                }
                callback.onResponse(result);
            }

            @Override
            void onError(Exception e) {
                callback.onError(e);
            }
        }, form("access_token", accessToken, "account", account, "password", password));
    }

    public void updatePasswordRequest(String oldPassword, String newPassword, final IGBCallback callback) {
        post(HttpConstant.UPDATE_PWD_URL, new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                Result result = new Result();
                fill(result, json);
                callback.onResponse(result);
            }

            @Override
            void onError(Exception e) {
                callback.onError(e);
            }
        }, form("access_token", accessToken, "user_id", userId, "old_password", oldPassword, "new_password", newPassword));
    }

    /** Fetches the logged-in user's info and shows it on the activity. */
    public void PersonalInfoRequest(final Activity activity) {
        get(HttpUrl.get(HttpConstant.PERSONAL_INFO_URL).newBuilder()
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("user_id", userId).build(), new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                // Unlike the other answers, a failure here is shown as a toast with the server's
                // message instead of being passed on.
                if (json.get("code").getAsInt() != 0) {
                    CustomerToast.showToast(activity, string(json, "message"));
                    return;
                }
                // Each member of data becomes a line; e.g. {"account":"a1","server_id":"S7"} gives
                // "account: a1" and "server_id: S7", and trim drops the last newline.
                StringBuilder info = new StringBuilder();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("data").entrySet()) {
                    info.append(entry.getKey()).append(": ").append(entry.getValue().getAsString()).append('\n');
                }
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceUtil.getStrByRes(activity, "nortalio_personal_info"))
                        .setMessage(info.toString().trim())
                        .setPositiveButton(ResourceUtil.getStrByRes(activity, "nortalio_close"), null)
                        .show();
            }

            @Override
            void onError(Exception e) {
                // Network failures and bad answers show the connection-error string from the app
                // resources.
                CustomerToast.showToast(activity, ResourceUtil.getStringId(activity, "nortalio_http_connect_error"));
            }
        });
    }

    /** Sends the pay bundle; the order id and amount go into PayResult.getInstance(). */
    public void getGooglePlayOrderIdRequest(Bundle bundle, final IGBCallback callback) {
        // Token and user id come first, then each listed pay field the bundle holds; a key missing
        // from the bundle gives null and is left out.
        FormBody.Builder form = form("access_token", accessToken, "user_id", userId);
        for (String key : new String[]{"amount", "serverId", "roleName", "roleLevel", "sku", "productName", "orderNumber", "payextinfo"}) {
            form(form, key, bundle.getString(key));
        }
        post(HttpConstant.BUSINESS_HOST_URL + "/pay/order", new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                // The shared instance is overwritten, not replaced, so the order id set here is
                // the one verifyOrderRequest sends unless something replaces it first.
                PayResult result = PayResult.getInstance();
                fill(result, json);
                // Set even when code is not 0; an answer without order_id then clears it to null.
                result.setNortalioOrderId(string(json, "order_id"));
                result.setAmount(string(json, "amount"));
                callback.onResponse(result);
            }

            @Override
            void onError(Exception e) {
                callback.onError(e);
            }
        }, form);
    }

    /** Verifies the current order with the purchase that Google Play gave; the answer fills PayResult. */
    public void verifyOrderRequest(final IGBCallback callback) {
        // The order id and purchaseToken are read here, when the form is built, so both must be
        // set before this call; the answer then fills this same instance.
        final PayResult result = PayResult.getInstance();
        post(HttpConstant.GOOGLEPURCHASE_PAY_URL, new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                fill(result, json);
                // fill does not touch the type, so PAY is set here for the callbacks.
                result.setType(GBConstants.GBCallbackType.PAY);
                if (result.getCode() == 0) {
                    // On failure the amount kept from the order request stays in place.
                    result.setAmount(string(json, "amount"));
                }
                callback.onResponse(result);
            }

            @Override
            void onError(Exception e) {
                callback.onError(e);
            }
        }, form("access_token", accessToken, "user_id", userId, "order_id", result.getNortalioOrderId(), "purchase_token", purchaseToken));
    }

    public void pushServerIdRequest(String serverId) {
        post(HttpConstant.BUSINESS_HOST_URL + "/role/server", new Answer() {
            @Override
            void onAnswer(JsonObject json) {
                GBLog.i("pushServerId:" + json);
            }
        }, form("access_token", accessToken, "user_id", userId, "server_id", serverId, "role_name", GBSdkAPI.getInstance().roleName));
    }

    /**
     * Status follows code: 0 gives "success", any other value, e.g. 1, gives "fail".
     */
    private static void fill(Result result, JsonObject json) {
        result.setCode(json.get("code").getAsInt());
        result.setMessage(string(json, "message"));
        result.setStatus(result.getCode() == 0 ? "success" : "fail");
    }

    /**
     * Absent keys and JSON nulls both give null; a number comes back as its text, e.g. 300 as
     * "300".
     */
    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /** params: name, value, name, value...; a null value is left out. */
    private static FormBody.Builder form(String... params) {
        return form(new FormBody.Builder(), params);
    }

    /**
     * params must hold an even count, since each name is read together with the value after it.
     */
    private static FormBody.Builder form(FormBody.Builder form, String... params) {
        for (int i = 0; i < params.length; i += 2) {
            // Example: ("a", "1", "b", null) adds only a=1.
            if (params[i + 1] != null) {
                form.add(params[i], params[i + 1]);
            }
        }
        return form;
    }

    /**
     * post and get only enqueue on the client from HttpClientHolder and return at once; the Answer
     * first runs on an OkHttp worker thread.
     */
    private void post(String url, Answer answer, FormBody.Builder form) {
        HttpClientHolder.getClient().newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(answer);
    }

    private void get(HttpUrl url, Answer answer) {
        HttpClientHolder.getClient().newCall(new Request.Builder().url(url).build()).enqueue(answer);
    }

    /** Turns an HTTP answer into its JSON object and hands it on on the main thread. */
    private abstract class Answer implements Callback {
        abstract void onAnswer(JsonObject json);

        void onError(Exception e) {
            GBLog.i("request failed: " + e);
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            // OkHttp calls this on a worker thread; posting moves onError to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(e);
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) {
            try {
                // Any status but 200, even another 2xx, counts as a failure; e.g. a 500 becomes an
                // IOException reading "HTTP 500 from" and the URL.
                if (response.code() != 200) {
                    throw new IOException("HTTP " + response.code() + " from " + call.request().url());
                }
                // A body that is not JSON or not an object throws here and is reported below like
                // a network failure.
                final JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                // onAnswer runs later from the looper, so exceptions it throws are not caught by
                // this try.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(json);
                    }
                });
            } catch (final Exception e) {
                // Other exceptions are wrapped to fit onFailure's IOException parameter.
                onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
            } finally {
                // Closes the response on every path, after a successful read as well as after an
                // error.
                response.close();
            }
        }
    }
}
