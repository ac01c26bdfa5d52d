/*
 * Home tab screen with a single start button that opens the size selection screen.
 */
package com.cyvatix.idphotohd.activity.tabbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.SizeActivity;

public class HomePageFragment extends Fragment implements View.OnClickListener {

    private Button mButtonStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // UI lookup runs before initEvent, because initEvent attaches the listener to the button
        // that initUI finds.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        this.initUI(view);
        this.initData();
        this.initEvent();
        return view;
    }

    private void initUI(View view) {
        // 初始化布局
        mButtonStart = view.findViewById(R.id.home_btn_start);
    }

    private void initData() {
    }

    private void initEvent() {
        // 初始化事件
        mButtonStart.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.home_btn_start) {
            // Uses the application context from MyApplication rather than the fragment's own
            // context to build the intent.
            startActivity(new Intent(MyApplication.mContext, SizeActivity.class));
        }
    }

}
