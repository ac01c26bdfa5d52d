/*
 * Builds a small modal dialog with an optional title, message, text field and up to two buttons,
 * using chained calls. builder() must come first: it inflates the layout, hides every part and
 * creates the Dialog, and the later setters write into those views. Each content setter also
 * records that its part is used, and show() runs setLayout to reveal only those parts before
 * displaying. Both buttons pass the field's current text to their listener and then dismiss the
 * dialog.
 */
package com.cyvatix.idphotohd.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

public class DMAlertFillDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTextViewTitle, mTextViewDesc;
    private EditText mEditTextFill;
    private Button mBtnCancel, mBtnDone;
    private ImageView mImgLine;
    private Display mDisplay;

    /**
     * These flags are read only by setLayout, when show is called.
     */
    private boolean mShowTitle = false;
    private boolean mShowDesc = false;
    private boolean mShowFill = false;
    private boolean mShowBtnCancel = false;
    private boolean mShowBtnDone = false;

    public DMAlertFillDialog(Context context) {
        mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The display is kept so builder can size the dialog to the screen width.
        mDisplay = windowManager.getDefaultDisplay();
    }

    public DMAlertFillDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dm_alert_fill_dialog, null);

        mTextViewTitle = view.findViewById(R.id.dm_alert_fill_dialog_title);
        mTextViewTitle.setVisibility(View.GONE);
        mTextViewDesc = view.findViewById(R.id.dm_alert_fill_dialog_desc);
        mTextViewDesc.setVisibility(View.GONE);
        mEditTextFill = view.findViewById(R.id.dm_alert_fill_dialog_edit_text);
        mEditTextFill.setVisibility(View.GONE);

        mBtnCancel = view.findViewById(R.id.dm_alert_fill_dialog_cancle);
        mBtnCancel.setVisibility(View.GONE);
        mBtnDone = view.findViewById(R.id.dm_alert_fill_dialog_done);
        mBtnDone.setVisibility(View.GONE);
        mImgLine = view.findViewById(R.id.dm_alert_fill_dialog_line);
        mImgLine.setVisibility(View.GONE);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);

        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // Example: on a 1080 px wide display the width becomes 864.
        params.width = (int) (mDisplay.getWidth() * 0.8);

        return this;
    }

    /**
     * Usable only after builder(), since the views exist from then on.
     */
    public DMAlertFillDialog setTitle(String title) {
        mShowTitle = true;
        mTextViewTitle.setText(title);
        return this;
    }

    public DMAlertFillDialog setDesc(String desc) {
        mShowDesc = true;
        mTextViewDesc.setText(desc);
        return this;
    }

    public DMAlertFillDialog setEditTextFillHint(String hint) {
        mShowFill = true;
        mEditTextFill.setHint(hint);
        return this;
    }
    /**
     * Setting either the text or the hint makes the field visible.
     */
    public DMAlertFillDialog setEditTextFillText(String fillText) {
        mShowFill = true;
        mEditTextFill.setText(fillText);
        return this;
    }

    public DMAlertFillDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public DMAlertFillDialog setDoneButton(String text, final DialogClickButtonListener listener) {
        mShowBtnDone = true;
        // An empty label falls back to the default text.
        if ("".equals(text)) {
            mBtnDone.setText("确定");
        } else {
            mBtnDone.setText(text);
        }
        mBtnDone.setOnClickListener(v -> {
            if (listener != null) {
                listener.callback(v, mEditTextFill.getText().toString());
            }
            mDialog.dismiss();
        });
        return this;
    }

    public DMAlertFillDialog setCancelButton(String text, final DialogClickButtonListener listener) {
        mShowBtnCancel = true;
        if ("".equals(text)) {
            mBtnCancel.setText("取消");
        } else {
            mBtnCancel.setText(text);
        }
        mBtnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.callback(v, mEditTextFill.getText().toString());
            }
            mDialog.dismiss();
        });
        return this;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }
    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mDialog.setOnKeyListener(listener);
    }
    public void setCanceledOnTouchOutside(boolean flag) {
        mDialog.setCanceledOnTouchOutside(flag);
    }

    private void setLayout() {
        // With neither a title nor a text field, a default title is shown.
        if (!mShowTitle && !mShowFill) {
            mTextViewTitle.setText("提示");
            mTextViewTitle.setVisibility(View.VISIBLE);
        }

        if (mShowTitle) {
            mTextViewTitle.setVisibility(View.VISIBLE);
        }

        if (mShowDesc) {
            mTextViewDesc.setVisibility(View.VISIBLE);
        }

        if (mShowFill) {
            mEditTextFill.setVisibility(View.VISIBLE);
        }

        // With no button set, a default done button that only dismisses is shown, so the dialog
        // never appears without a button.
        if (!mShowBtnDone && !mShowBtnCancel) {
            mBtnDone.setText("确定");
            mBtnDone.setVisibility(View.VISIBLE);
            mBtnDone.setOnClickListener(v -> {
                mDialog.dismiss();
            });
        }

        // The divider appears only when both buttons are shown.
        if (mShowBtnDone && mShowBtnCancel) {
            mBtnDone.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.VISIBLE);
            mImgLine.setVisibility(View.VISIBLE);
        }

        if (mShowBtnDone && !mShowBtnCancel) {
            mBtnDone.setVisibility(View.VISIBLE);
        }

        if (!mShowBtnDone && mShowBtnCancel) {
            mBtnCancel.setVisibility(View.VISIBLE);
        }

    }

    public void show() {
        // Layout is settled at show time, so the setters may be called in any order before it.
        setLayout();
        mDialog.show();
    }

    /**
     * Gets the clicked button and the text field's content at click time.
     */
    public interface DialogClickButtonListener {
        void callback(View view, String fillText);
    }
}
