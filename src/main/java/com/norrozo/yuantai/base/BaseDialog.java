/*
 * Builds an AlertDialog with a title, a message, a negative button and a positive button through
 * one static factory. The caller still has to call show.
 */
package com.norrozo.yuantai.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框: a title, a message and two buttons.
 */
public class BaseDialog extends AlertDialog {

    protected BaseDialog(Context context) {
        super(context);
    }

    public static BaseDialog getDialog(Context context, String title, String message,
                                       String negativeText, DialogInterface.OnClickListener negativeListener,
                                       String positiveText, DialogInterface.OnClickListener positiveListener) {
        BaseDialog dialog = new BaseDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A null listener still adds the button; tapping it just closes the dialog.
        dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
        dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
        return dialog;
    }
}
