/*
 * Shows one of three size lists, chosen by the integer "type" extra, and hands the tapped size on
 * to the camera screen. initData sets the title and binds the list held by ProjectManager. A tap
 * stores the chosen SizeItem on the ImageManager singleton, then starts CameraActivity for a
 * result. Taps stay blocked until a delayed handler message turns them back on. When the camera
 * returns any data, this screen also finishes with RESULT_OK, so the outcome moves one step
 * further back.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.model.SizeItem;
import com.cyvatix.idphotohd.activity.model.SizeTypeAdapter;
import com.cyvatix.idphotohd.util.ImageManager;
import com.cyvatix.idphotohd.util.ProjectManager;

import java.util.ArrayList;
import java.util.List;

public class SizeTypeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton mBtnBack;
    private TextView mTextViewTitle;
    private ListView mListView;

    /**
     * Replaced in initData by one of the ProjectManager lists, so the adapter and the tap handler
     * work on that same list object.
     */
    private List<SizeItem> mDataList = new ArrayList<>();

    /**
     * Handler on the main looper that only reacts to message 256, which is sent 2000 ms after each
     * accepted tap; it sets mClickEnable back to true to lift the tap lock.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 256) {
                mClickEnable = true;
            }
        }
    };

    /**
     * Guards onItemClick against repeated taps; it stays false from an accepted tap until the
     * delayed message arrives.
     */
    private boolean mClickEnable;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Dropping pending messages keeps the delayed re-enable from running after the
            // activity has been destroyed.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_type);

        // initUI must run first because initData writes into the title view and list view that it
        // looks up.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.size_type_button_back);
        mTextViewTitle = findViewById(R.id.size_type_text_view_title);
        mListView = findViewById(R.id.size_type_list_view);
    }

    private void initData() {
        mClickEnable = true;

        Bundle extras = getIntent().getExtras();
        // Values 0, 1 and 2 select the matching title and ProjectManager list; any other value
        // keeps the empty list set when the field was initialised.
        int type = extras.getInt("type");

        if (type == 0) {
            mTextViewTitle.setText(getString(R.string.id_size_title0));
            mDataList = ProjectManager.getInstance().mSizeList0;
        }
        else if (type == 1) {
            mTextViewTitle.setText(getString(R.string.id_size_title1));
            mDataList = ProjectManager.getInstance().mSizeList1;
        }
        else if (type == 2) {
            mTextViewTitle.setText(getString(R.string.id_size_title2));
            mDataList = ProjectManager.getInstance().mSizeList2;
        }

        SizeTypeAdapter adapter = new SizeTypeAdapter(this, R.layout.item_size_sub_type, mDataList);
        mListView.setAdapter(adapter);
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.size_type_button_back) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mClickEnable) {
            // Cleared before the camera starts, so a second tap within the next 2000 ms does
            // nothing; for example, a double tap launches CameraActivity only once.
            mClickEnable = false;

            Bundle extras = getIntent().getExtras();
            int type = extras.getInt("type");

            SizeItem sizeItem = null;
            if (type == 0) {
                sizeItem = mDataList.get(position);
            }
            else if (type == 1) {
                sizeItem = mDataList.get(position);
            }
            else {
                sizeItem = mDataList.get(position);
            }

            // The chosen size reaches the camera screen through this singleton field, not through
            // the intent extras.
            ImageManager.getInstance().mSizeItem = sizeItem;
            Intent intent = new Intent(SizeTypeActivity.this, CameraActivity.class);
            startActivityForResult(intent, 1177);

            mHandler.sendEmptyMessageDelayed(256, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null data intent for request 1177 closes this screen; whatever result code
        // the camera sent, the screen reports RESULT_OK with an empty bundle.
        if (data != null) {
            if (requestCode == 1177) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
