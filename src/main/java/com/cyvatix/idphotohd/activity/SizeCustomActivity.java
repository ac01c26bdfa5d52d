/*
 * Shows the custom-size screen, which SizeActivity opens for a category tag of 3 or more.
 * initEvent attaches a listener only to the back button, and its click finishes the activity,
 * returning to the previous screen.
 */
package com.cyvatix.idphotohd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;

public class SizeCustomActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;
    private Button mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_custom);
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.size_custom_button_back);
        mBtnNext = findViewById(R.id.size_custom_button_next);
    }

    private void initData() {

    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.size_custom_button_back) {
            finish();
        }
        if (view.getId() == R.id.size_custom_button_next) {
        }
    }
}
