/*
 * Builds one of three screens from the SDK's named resources, picked by the intent extra. The
 * login and password screens share initForm, which checks both fields, sends the request through
 * GBHttpHelper and lets FormCallback act on the answer; the notice screen only shows the text that
 * GBHttpHelper.checkNewsRequest kept earlier.
 */
package com.lorravo.sdk.usersystem;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorravo.http.engine.GBHttpHelper;
import com.lorravo.sdk.callback.IGBCallback;
import com.lorravo.sdk.callback.Result;
import com.lorravo.sdk.core.GBSdkAPI;
import com.lorravo.sdk.util.CustomerToast;
import com.lorravo.sdk.util.ResourceUtil;
import com.lorravo.sdk.util.ShareFileUtil;

/**
 * The SDK's user screens; the extra "login_key" picks one: "login", "notice" or
 * "update_password".
 */
public class NortalioLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or unknown key falls through to the login form.
        String key = getIntent().getStringExtra("login_key");
        if ("notice".equals(key)) {
            // Shows whatever notice the helper holds now; this screen does not fetch one itself.
            setContentView(ResourceUtil.getResId(this, "nortalio_notice", "layout"));
            ((TextView) view("nortalio_notice_text")).setText(GBHttpHelper.getInstance().getNotice());
        } else if ("update_password".equals(key)) {
            // For a password change the first field is the old password and the second the new
            // one, matching updatePasswordRequest's argument order.
            initForm("nortalio_update_password", "nortalio_old_password", "nortalio_new_password", "nortalio_update_button", false);
        } else {
            initForm("nortalio_login", "nortalio_account", "nortalio_password", "nortalio_login_button", true);
        }
    }

    /** Two fields and a button; both fields must be filled before a request is sent. */
    private void initForm(String layout, String firstField, String secondField, String button, final boolean login) {
        setContentView(ResourceUtil.getResId(this, layout, "layout"));
        final EditText first = (EditText) view(firstField);
        final EditText second = (EditText) view(secondField);
        if (login) {
            // Prefills the account saved by the last successful login, if any.
            first.setText(ShareFileUtil.getValue(this, GBHttpHelper.ACCOUNT_KEY));
        }
        view(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first field is trimmed; the second is checked and sent exactly as
                // typed, so a value of only spaces passes the empty check.
                String firstText = first.getText().toString().trim();
                String secondText = second.getText().toString();
                if (firstText.isEmpty() || secondText.isEmpty()) {
                    CustomerToast.showToast(NortalioLoginActivity.this, ResourceUtil.getStringId(NortalioLoginActivity.this, "nortalio_input_empty"));
                } else if (login) {
                    // The activity is passed so that a successful login can save the account in
                    // its preferences.
                    GBHttpHelper.getInstance().loginRequest(NortalioLoginActivity.this, firstText, secondText, new FormCallback(true));
                } else {
                    GBHttpHelper.getInstance().updatePasswordRequest(firstText, secondText, new FormCallback(false));
                }
            }
        });
    }

    private View view(String name) {
        return findViewById(ResourceUtil.getResId(this, name, "id"));
    }

    /** Success closes the screen (a login also reaches the SDK's callbacks); a refusal shows the server's message. */
    private class FormCallback implements IGBCallback {
        private final boolean login;

        FormCallback(boolean login) {
            this.login = login;
        }

        @Override
        public void onResponse(Result result) {
            // Only a successful login reaches the SDK's callbacks; a successful password change
            // and every refusal show the server's message instead.
            if (result.getCode() == 0 && login) {
                GBSdkAPI.notifyChanged(result);
            } else {
                CustomerToast.showToast(NortalioLoginActivity.this, result.getMessage());
            }
            // Success closes the screen; a refusal keeps it open for another try.
            if (result.getCode() == 0) {
                finish();
            }
        }

        @Override
        public void onError(Exception e) {
            // A network or parse failure shows a fixed message and leaves the form open.
            CustomerToast.showToast(NortalioLoginActivity.this, ResourceUtil.getStringId(NortalioLoginActivity.this, "nortalio_http_connect_error"));
        }
    }
}
