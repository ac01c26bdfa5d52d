// Stand-in for Android-AlertView (com.bigkoo:alertview, not served): a dialog (a bottom sheet for
// ActionSheet, centred for Alert) with a title, a message, a button per entry and a cancel button.
// A tap on an entry reports its position and closes the dialog; cancel only closes it.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {
    public enum Style {
        ActionSheet,
        Alert
    }

    private final Dialog mDialog;

    private AlertView(Builder builder) {
        Context context = builder.mContext;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        addText(layout, builder.mTitle, 18);
        addText(layout, builder.mMessage, 14);
        if (builder.mOthers != null) {
            for (int i = 0; i < builder.mOthers.length; i++) {
                final int position = i;
                addButton(layout, builder.mOthers[i]).setOnClickListener(v -> {
                    mDialog.dismiss();
                    if (builder.mListener != null) {
                        builder.mListener.onItemClick(this, position);
                    }
                });
            }
        }
        if (builder.mCancelText != null) {
            // Cancel here only closes the dialog and the listener is not called, whereas
            // Android-AlertView reports a cancel tap to the item listener with position -1.
            addButton(layout, builder.mCancelText).setOnClickListener(v -> mDialog.dismiss());
        }
        mDialog.setContentView(layout);
        if (builder.mStyle == Style.ActionSheet) {
            mDialog.getWindow().setGravity(Gravity.BOTTOM);
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static void addText(LinearLayout layout, String text, int size) {
        if (text != null) {
            TextView textView = new TextView(layout.getContext());
            textView.setText(text);
            textView.setTextSize(size);
            textView.setGravity(Gravity.CENTER);
            layout.addView(textView);
        }
    }

    private static Button addButton(LinearLayout layout, String text) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        button.setAllCaps(false);
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void show() {
        mDialog.show();
    }

    public static class Builder {
        private Context mContext;
        private Style mStyle = Style.Alert;
        private String mTitle;
        private String mMessage;
        private String mCancelText;
        private String[] mOthers;
        private OnItemClickListener mListener;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setStyle(Style style) {
            mStyle = style;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            mCancelText = cancelText;
            return this;
        }

        public Builder setOthers(String[] others) {
            mOthers = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            mListener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
