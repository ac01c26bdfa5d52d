/*
 * Base for the app's activities: every resource lookup goes through DMAdaptScreenUtils.adaptWidth
 * with a width of 414, and onCreate locks portrait, asks for dark status-bar icons on API 23 and
 * later, and hides the action bar.
 */
package com.cyvatix.idphotohd;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvatix.idphotohd.util.DMAdaptScreenUtils;

import java.util.Objects;

public class BaseActivity extends AppCompatActivity {

    @Override
    public Resources getResources() {
        return DMAdaptScreenUtils.adaptWidth(super.getResources(), 414);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
    }

}
