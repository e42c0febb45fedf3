/*
 * Shows a dialog with no title and a transparent background, built from the bl_loading layout with
 * a single text view whose message callers set through the chainable setLoadingText.
 */
package cn.pridalor.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private TextView loadingText;


    /**
     * touchOutside decides whether a tap outside dismisses the dialog. The key listener returns
     * false, so key events, including back, keep their default handling.
     */
    public LoadingDialog(Context context, boolean touchOutside) {
        super(context);
        //去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //背景透明
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.bl_loading);
        loadingText = findViewById(R.id.tv_loading_dialog);
        setCanceledOnTouchOutside(touchOutside);
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Returns this so a call can be chained, for example with show().
     */
    public LoadingDialog setLoadingText(String loadingTip) {
        loadingText.setText(loadingTip);
        return this;
    }
}
