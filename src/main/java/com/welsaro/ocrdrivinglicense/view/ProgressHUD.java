/*
 * A dialog styled as a spinner with one line of text. Callers use the static show, which builds,
 * fills and displays the dialog in one step and returns it so it can be dismissed later.
 */
package com.welsaro.ocrdrivinglicense.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.welsaro.ocrdrivinglicense.R;

/**
 * 进度环对话框: 转圈并显示一行提示
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 显示进度环
     *
     * @param context        上下文
     * @param message        提示文字
     * @param cancelable     能否按返回键取消
     * @param cancelListener 取消监听, 可为null
     * @return 已显示的进度环
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        // The layout must contain a TextView with id spinner_message, because the next line casts
        // the result of that lookup and sets its text.
        dialog.setContentView(R.layout.progress_hud);
        ((TextView) dialog.findViewById(R.id.spinner_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
