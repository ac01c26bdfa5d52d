// Stand-in for Alibaba's feedback SDK FeedbackAPI (com.alibaba.sdk.android.feedback, a hosted
// feedback service, not available): keeps the app's details and opens a plain feedback dialog
// with them and a message field over the activity in front. The message is only logged, since
// there is no feedback service. The callbacks run off the UI thread: success once the dialog is
// shown, error when no activity is in front to show it.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

public class FeedbackAPI {
    private static final String TAG = "FeedbackAPI";
    private static JSONObject sAppExtInfo = new JSONObject();

    public static void setAppExtInfo(JSONObject extInfo) {
        sAppExtInfo = extInfo;
    }

    public static void openFeedbackActivity(Callable<?> success, Callable<?> error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = resumedActivity();
            if (activity == null) {
                callOffUiThread(error);
                return;
            }
            String details;
            try {
                details = sAppExtInfo.toString(2);
            } catch (JSONException e) {
                details = sAppExtInfo.toString();
            }
            TextView detailsView = new TextView(activity);
            detailsView.setText(details);
            EditText messageView = new EditText(activity);
            messageView.setHint("Message");
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(messageView);
            layout.addView(detailsView);
            new AlertDialog.Builder(activity)
                    .setTitle("Feedback")
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            Log.i(TAG, "feedback: " + messageView.getText() + " " + sAppExtInfo))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            callOffUiThread(success);
        });
    }

    private static void callOffUiThread(Callable<?> callback) {
        if (callback != null) {
            new Thread(() -> {
                try {
                    callback.call();
                } catch (Exception e) {
                    Log.e(TAG, "callback failed", e);
                }
            }).start();
        }
    }

    /** The resumed activity among those the process runs (ActivityThread keeps them), or null. */
    private static Activity resumedActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                Activity activity = (Activity) field.get(record);
                if (activity != null && activity.isResumed() && !activity.isFinishing()) {
                    return activity;
                }
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "no activity", e);
        }
        return null;
    }
}
