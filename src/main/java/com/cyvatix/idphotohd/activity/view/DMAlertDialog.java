/*
 * Gives callers a plain alert built on DMAlertFillDialog. Each setter forwards to the wrapped
 * dialog and returns this for chaining, and each button listener is adapted from the fill dialog's
 * two-argument callback to a View.OnClickListener. The wrapped dialog is made in the constructor
 * and kept for the wrapper's lifetime.
 */
package com.cyvatix.idphotohd.activity.view;

import android.content.Context;
import android.view.View;

import com.cyvatix.idphotohd.util.DMAlertFillDialog;

/**
 * Chained alert with an optional title, message and up to two buttons: DMAlertFillDialog without
 * its text field. builder() must run first; show() then applies visibility.
 */
public class DMAlertDialog {
    private final DMAlertFillDialog mDialog;

    public DMAlertDialog(Context context) {
        mDialog = new DMAlertFillDialog(context);
    }

    public DMAlertDialog builder() {
        mDialog.builder();
        return this;
    }

    public DMAlertDialog setTitle(String title) {
        mDialog.setTitle(title);
        return this;
    }

    public DMAlertDialog setMsg(String msg) {
        // The message goes into the fill dialog's description text.
        mDialog.setDesc(msg);
        return this;
    }

    public DMAlertDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    /** The dialog closes after the listener runs. */
    public DMAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        // The fill dialog also hands over the text of its field; it is ignored here. A null
        // listener is allowed and simply runs nothing.
        mDialog.setDoneButton(text, (v, fillText) -> {
            if (listener != null) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public DMAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        // Same adaptation as the positive button, bound to the fill dialog's cancel button.
        mDialog.setCancelButton(text, (v, fillText) -> {
            if (listener != null) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public void show() {
        mDialog.show();
    }
}
