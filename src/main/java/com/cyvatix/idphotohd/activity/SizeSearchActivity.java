/*
 * Shows the size search screen, which SizeActivity opens from its search button. The back button
 * is the only view given a listener, and tapping it finishes the activity, returning to the
 * previous screen.
 */
package com.cyvatix.idphotohd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;

public class SizeSearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mBtnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_search);
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.size_search_button_back);
    }

    private void initData() {

    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.size_search_button_back) {
            finish();
        }
    }
}
