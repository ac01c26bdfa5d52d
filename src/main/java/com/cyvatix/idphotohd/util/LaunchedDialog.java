/*
 * Shows a dialog with a title, a description holding two tappable links, an optional image and one
 * or two buttons. Every tap is passed on to a LaunchedDialogListener. Setters store texts, an
 * image and the button count and return the dialog for chaining. onCreate fills in default texts
 * and builds the views. refreshView copies the stored values into the views, both at creation and
 * on every show(), so values set between shows appear. Touches outside the dialog and all key
 * presses, Back included, do not close it.
 */
package com.cyvatix.idphotohd.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatix.idphotohd.R;

public class LaunchedDialog extends Dialog {

    private String mStrTitle;
    private String mStrDesc;
    private String mStrDone;
    private String mStrCancel;
    /**
     * -1 means no image, and the image view is hidden.
     */
    private int mImgResId = -1;
    /**
     * When true, the cancel button and its divider line are hidden, leaving only the done button.
     */
    private boolean mSingleBtnFlag = false;

    private TextView mTextViewTitle;
    private TextView mTextViewDesc;
    private Button mBtnDone;
    private Button mBtnCancel;
    private ImageView mImgView;
    private View mViewLine;

    /**
     * May stay null; each callback checks it before calling.
     */
    public LaunchedDialogListener mListener;

    public interface LaunchedDialogListener{
        void clickActionDone();
        void clickActionCancel();
        void clickActionPrivacy();
        void clickActionUser();
    }

    public LaunchedDialog(Context context) {
        super(context, R.style.LaunchedDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launched_dialog);
        // Together with the key listener below, this leaves the buttons as the only way the user
        // can act on the dialog.
        setCanceledOnTouchOutside(false);

        initView();

        refreshView();
    }

    private void initView(){
        mTextViewTitle = findViewById(R.id.launched_dialog_title);
        mTextViewDesc = findViewById(R.id.launched_dialog_desc);
        mBtnDone = findViewById(R.id.launched_dialog_done);
        mBtnCancel = findViewById(R.id.launched_dialog_cancle);
        mImgView = findViewById(R.id.launched_dialog_image);
        mViewLine = findViewById(R.id.launched_dialog_line);

        // The texts a caller set before show() stay; the others take the defaults.
        if (mStrTitle == null) mStrTitle = getContext().getString(R.string.launched_dialog_title);
        // The description has no setter and always comes from this resource. The span offsets
        // below are fixed positions in it, so it must be at least 31 characters long or setSpan
        // throws.
        mStrDesc = getContext().getString(R.string.launched_dialog_desc);
        if (mStrDone == null) mStrDone = getContext().getString(R.string.launched_dialog_done);
        if (mStrCancel == null) mStrCancel = getContext().getString(R.string.launched_dialog_cancle);

        SpannableStringBuilder descText = new SpannableStringBuilder();
        descText.append(mStrDesc);

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mListener != null) mListener.clickActionPrivacy();
            }
        };

        ClickableSpan clickableSpanUser = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mListener != null) mListener.clickActionUser();
            }
        };

        // End offsets are exclusive: characters 18 to 23 open the privacy link, character 24 is
        // not a link, and 25 to 30 open the user link.
        descText.setSpan(clickableSpanPrivacy, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descText.setSpan(clickableSpanUser, 25, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod, taps on the clickable spans are not sent to their onClick.
        mTextViewDesc.setMovementMethod(LinkMovementMethod.getInstance());
        mTextViewDesc.setText(descText);

        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.clickActionDone();
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.clickActionCancel();
            }
        });
        // Returning true consumes every key, Back included, so the dialog is never cancelled from
        // the keyboard.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return true;
            }
        });
    }

    private void refreshView(){
        mTextViewTitle.setText(mStrTitle);
        mBtnDone.setText(mStrDone);
        mBtnCancel.setText(mStrCancel);
        if (mImgResId != -1) {
            mImgView.setImageResource(mImgResId);
            mImgView.setVisibility(View.VISIBLE);
        } else {
            mImgView.setVisibility(View.GONE);
        }
        if (mSingleBtnFlag) {
            mViewLine.setVisibility(View.GONE);
            mBtnCancel.setVisibility(View.GONE);
        } else {
            mViewLine.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        // On the first show, super.show() runs onCreate, which creates the views. refreshView must
        // come after it, or it would touch null views.
        super.show();
        refreshView();
    }

    public LaunchedDialog setListener(LaunchedDialogListener listener) {
        this.mListener = listener;
        return this;
    }

    public String getStrTitle() {
        return mStrTitle;
    }

    /**
     * Like the other setters, this takes effect at the next show(); calling it while the dialog is
     * visible does not update the views.
     */
    public LaunchedDialog setStrTitle(String strTitle) {
        this.mStrTitle = strTitle;
        return this;
    }

    public String getStrDone() {
        return mStrDone;
    }

    public LaunchedDialog setStrDone(String strDone) {
        this.mStrDone = strDone;
        return this;
    }

    public String getStrCancel() {
        return mStrCancel;
    }

    public LaunchedDialog setStrCancel(String strCancel) {
        this.mStrCancel = strCancel;
        return this;
    }

    public int getImgResId() {
        return mImgResId;
    }

    public LaunchedDialog setImgResId(int imgResId) {
        this.mImgResId = imgResId;
        return this;
    }

    public boolean getSingleBtnFlag() {
        return mSingleBtnFlag;
    }

    public LaunchedDialog setSingleBtnFlag(boolean singleBtnFlag) {
        this.mSingleBtnFlag = singleBtnFlag;
        return this;
    }
}
