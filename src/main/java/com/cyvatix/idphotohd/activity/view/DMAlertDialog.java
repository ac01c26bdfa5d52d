package com.cyvatix.idphotohd.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

/**
 * Chained alert with an optional title, message and up to two buttons, in the manner of
 * DMAlertFillDialog (it uses the same layout, with the text field left hidden). builder() must
 * run first; show() then applies visibility.
 */
public class DMAlertDialog {
    private Context mContext;
    private Dialog mDialog;
    private TextView mTextViewTitle, mTextViewMsg;
    private Button mBtnNegative, mBtnPositive;
    private ImageView mImgLine;
    private Display mDisplay;

    private boolean mShowTitle = false;
    private boolean mShowMsg = false;
    private boolean mShowNegative = false;
    private boolean mShowPositive = false;

    public DMAlertDialog(Context context) {
        mContext = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();
    }

    public DMAlertDialog builder() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dm_alert_fill_dialog, null);

        mTextViewTitle = (TextView) view.findViewById(R.id.dm_alert_fill_dialog_title);
        mTextViewTitle.setVisibility(View.GONE);
        mTextViewMsg = (TextView) view.findViewById(R.id.dm_alert_fill_dialog_desc);
        mTextViewMsg.setVisibility(View.GONE);
        view.findViewById(R.id.dm_alert_fill_dialog_edit_text).setVisibility(View.GONE);

        mBtnNegative = (Button) view.findViewById(R.id.dm_alert_fill_dialog_cancle);
        mBtnNegative.setVisibility(View.GONE);
        mBtnPositive = (Button) view.findViewById(R.id.dm_alert_fill_dialog_done);
        mBtnPositive.setVisibility(View.GONE);
        mImgLine = (ImageView) view.findViewById(R.id.dm_alert_fill_dialog_line);
        mImgLine.setVisibility(View.GONE);

        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);

        WindowManager.LayoutParams p = mDialog.getWindow().getAttributes();
        p.width = (int) (mDisplay.getWidth() * 0.8);

        return this;
    }

    public DMAlertDialog setTitle(String title) {
        mShowTitle = true;
        mTextViewTitle.setText(title);
        return this;
    }

    public DMAlertDialog setMsg(String msg) {
        mShowMsg = true;
        mTextViewMsg.setText(msg);
        return this;
    }

    public DMAlertDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    /** The dialog closes after the listener runs. */
    public DMAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mShowPositive = true;
        mBtnPositive.setText("".equals(text) ? "确定" : text);
        mBtnPositive.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        });
        return this;
    }

    public DMAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mShowNegative = true;
        mBtnNegative.setText("".equals(text) ? "取消" : text);
        mBtnNegative.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        });
        return this;
    }

    /**
     * Defaults: the title 提示 when none was set; with no buttons, a 确定 button that only
     * dismisses. The divider shows only with both buttons.
     */
    private void setLayout() {
        if (!mShowTitle) {
            mTextViewTitle.setText("提示");
        }
        mTextViewTitle.setVisibility(View.VISIBLE);

        if (mShowMsg) {
            mTextViewMsg.setVisibility(View.VISIBLE);
        }

        if (!mShowPositive && !mShowNegative) {
            mBtnPositive.setText("确定");
            mBtnPositive.setVisibility(View.VISIBLE);
            mBtnPositive.setOnClickListener(v -> mDialog.dismiss());
        }
        if (mShowPositive) {
            mBtnPositive.setVisibility(View.VISIBLE);
        }
        if (mShowNegative) {
            mBtnNegative.setVisibility(View.VISIBLE);
        }
        if (mShowPositive && mShowNegative) {
            mImgLine.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        setLayout();
        mDialog.show();
    }
}
