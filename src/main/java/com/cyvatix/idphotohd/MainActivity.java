/*
 * Main screen with a three-tab bar (home, order, mine) that swaps fragments in main_linear_layout.
 * On the first launch it only starts HelpActivity for request 1280 and builds the UI when that
 * returns; later launches build it directly. Building the UI is followed by an agreement dialog
 * kept in the "user" preferences, and acceptance leads to a READ_PHONE_STATE request that
 * initialises project data. It also reacts to payment-check results by driving the order fragment,
 * and turns a double back press into a trip to the home screen.
 */
package com.cyvatix.idphotohd;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.cyvatix.idphotohd.activity.HelpActivity;
import com.cyvatix.idphotohd.activity.WebActivity;
import com.cyvatix.idphotohd.activity.tabbar.HomePageFragment;
import com.cyvatix.idphotohd.activity.tabbar.MinePageFragment;
import com.cyvatix.idphotohd.activity.tabbar.OrderPageFragment;
import com.cyvatix.idphotohd.activity.view.DMTabBarView;
import com.cyvatix.idphotohd.util.LaunchedDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private FragmentManager mFragmentManager;
    /**
     * Reused for each tab switch; onClick begins a fresh transaction on every click and commits it
     * at the end.
     */
    private FragmentTransaction mTransaction;

    private DMTabBarView mTabBarViewHome;
    private DMTabBarView mTabBarViewOrder;
    private DMTabBarView mTabBarViewMine;
    /**
     * Tab fragments are created lazily; null means the fragment has not yet been added, which
     * hideAllFragment and onClick rely on.
     */
    private HomePageFragment mFragmentHome;
    private OrderPageFragment mFragmentOrder;
    private MinePageFragment mFragmentMine;
    private TableLayout mTableLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // helpFlag is written as soon as HelpActivity starts, not when it returns, so a later
        // launch skips the guide even if it was not completed.
        SharedPreferences sharedPreferencesHelp = getSharedPreferences("helpFlag", MODE_PRIVATE);
        boolean helpShown = sharedPreferencesHelp.getBoolean("helpFlag", false);
        if (!helpShown) {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            startActivityForResult(intent, 1280);
            SharedPreferences.Editor editor = sharedPreferencesHelp.edit();
            // 用putBoolean()方法保存值
            editor.putBoolean("helpFlag", true);
            //提交当前数据
            editor.apply();

        } else {
            // initUI must run before the dialog and before any tab click, since it sets
            // mFragmentManager and the tab views that onClick uses.
            initUI();
            initEvent();
            initDialog();
        }
    }

    private void initEvent() {

    }

    private void initUI() {
        mFragmentManager = getSupportFragmentManager();
        mTableLayout = findViewById(R.id.main_table_layout);
        // Stretching all columns splits the row width evenly among the three tab cells.
        mTableLayout.setStretchAllColumns(true);
        initTabBar();
    }

    private void initTabBar() {
        TableRow tableRow = new TableRow(getApplicationContext());

        mTabBarViewHome = new DMTabBarView(MainActivity.this);
        mTabBarViewHome.mTextView.setText(getString(R.string.id_tab_bar_home));
        mTabBarViewHome.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorRoot));
        mTabBarViewHome.mImageView.setImageResource(R.drawable.main_home_click);
        // Tags "0", "1" and "2" are what onClick compares against; the listener is on mButton, so
        // the clicked view is the button carrying the tag.
        mTabBarViewHome.mButton.setTag("0");
        mTabBarViewHome.mButton.setOnClickListener(this);

        mTabBarViewOrder = new DMTabBarView(MainActivity.this);
        mTabBarViewOrder.mTextView.setText(getString(R.string.id_tab_bar_order));
        mTabBarViewOrder.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorTabBar));
        mTabBarViewOrder.mImageView.setImageResource(R.drawable.main_order);
        mTabBarViewOrder.mButton.setTag("1");
        mTabBarViewOrder.mButton.setOnClickListener(this);

        mTabBarViewMine = new DMTabBarView(MainActivity.this);
        mTabBarViewMine.mTextView.setText(getString(R.string.id_tab_bar_mine));
        mTabBarViewMine.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorTabBar));
        mTabBarViewMine.mImageView.setImageResource(R.drawable.main_mine);
        mTabBarViewMine.mButton.setTag("2");
        mTabBarViewMine.mButton.setOnClickListener(this);

        tableRow.addView(mTabBarViewHome);
        tableRow.addView(mTabBarViewOrder);
        tableRow.addView(mTabBarViewMine);

        mTableLayout.addView(tableRow);

        // Home starts selected and is shown with replace; it is created here, so onClick's home
        // branch always takes the show path afterwards.
        mTabBarViewHome.mButton.setSelected(true);
        mFragmentHome = new HomePageFragment();
        mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.main_linear_layout, mFragmentHome);
        mTransaction.commit();

    }


    /**
     * Only READ_PHONE_STATE is requested. Project data is initialised only when it is granted, and
     * a denial is just logged.
     */
    private void reqData() {
        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions
                .requestEach(Manifest.permission.READ_PHONE_STATE)
                .subscribe(permission -> {
                    // requestEach emits one Permission per requested name, so this check matches
                    // the single result.
                    if (permission.name.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (permission.granted) {
                            // `permission.name` is granted !
                            MyApplication.getInstance().initProData(null);
                        } else {
                            // Denied permission
                            Log.e("xxx", "permission imei id no");
                        }
                    }
                });
    }

    private void initDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);
        // One editor is shared by all the dialog callbacks; each writes "isUser" and applies it.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        boolean agreementAccepted = sharedPreferences.getBoolean("isUser", false);
        // The dialog is shown on every launch until the user accepts; once "isUser" is true, the
        // permission request starts straight away.
        if (!agreementAccepted) {
            final LaunchedDialog dialog = new LaunchedDialog(this);
            dialog.setSingleBtnFlag(false).setListener(new LaunchedDialog.LaunchedDialogListener() {
                @Override
                public void clickActionDone() {
                    dialog.dismiss();
                    editor.putBoolean("isUser", true);
                    editor.apply();
                    // Permissions are requested only after acceptance, so this screen never
                    // initialises project data before the agreement is accepted.
                    reqData();
                }

                @Override
                public void clickActionCancel() {
                    editor.putBoolean("isUser", false);
                    editor.apply();
                    Toast.makeText(MainActivity.this, getString(R.string.launched_dialog_cancle_desc), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void clickActionUser() {
                    // Both links open WebActivity and differ only in the "type" extra.
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("type", "agreement");
                    startActivity(intent);
                }

                @Override
                public void clickActionPrivacy() {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("type", "privacy");
                    startActivity(intent);
                }
            }).show();
        } else {
            reqData();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click hides each created fragment and resets all tab styles, then selects one tab.
        // Example: a first tap on Order hides Home and creates and adds the order fragment; a
        // later tap on Home hides Order and shows the existing Home.
        mTransaction = mFragmentManager.beginTransaction();
        hideAllFragment(mTransaction);
        noSelected();

        if (v.getTag().equals("0")) {
            mTabBarViewHome.mButton.setSelected(true);
            mTabBarViewHome.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorRoot));
            mTabBarViewHome.mImageView.setImageResource(R.drawable.main_home_click);
            // add is used only the first time a fragment is needed; afterwards show reuses the
            // same instance, so its state survives tab switches.
            if (mFragmentHome == null) {
                mFragmentHome = new HomePageFragment();
                mTransaction.add(R.id.main_linear_layout, mFragmentHome);
            } else {
                mTransaction.show(mFragmentHome);
            }
        } else if (v.getTag().equals("1")) {
            mTabBarViewOrder.mButton.setSelected(true);
            mTabBarViewOrder.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorRoot));
            mTabBarViewOrder.mImageView.setImageResource(R.drawable.main_order_click);
            if (mFragmentOrder == null) {
                mFragmentOrder = new OrderPageFragment();
                mTransaction.add(R.id.main_linear_layout, mFragmentOrder);
            } else {
                mTransaction.show(mFragmentOrder);
            }
        } else if (v.getTag().equals("2")) {
            mTabBarViewMine.mButton.setSelected(true);
            mTabBarViewMine.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorRoot));
            mTabBarViewMine.mImageView.setImageResource(R.drawable.main_mine_click);
            if (mFragmentMine == null) {
                mFragmentMine = new MinePageFragment();
                mTransaction.add(R.id.main_linear_layout, mFragmentMine);
            } else {
                mTransaction.show(mFragmentMine);
            }
        }

        mTransaction.commit();

    }

    /**
     * Resets every tab to its plain icon and colorTabBar text; onClick then repaints only the
     * chosen tab with colorRoot and its _click icon.
     */
    private void noSelected() {
        mTabBarViewHome.mButton.setSelected(false);
        mTabBarViewOrder.mButton.setSelected(false);
        mTabBarViewMine.mButton.setSelected(false);

        mTabBarViewHome.mImageView.setImageResource(R.drawable.main_home);
        mTabBarViewOrder.mImageView.setImageResource(R.drawable.main_order);
        mTabBarViewMine.mImageView.setImageResource(R.drawable.main_mine);

        mTabBarViewHome.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorTabBar));
        mTabBarViewOrder.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorTabBar));
        mTabBarViewMine.mTextView.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorTabBar));

    }

    /**
     * Only fragments already created are hidden, so a tab never opened adds nothing to the
     * transaction.
     */
    private void hideAllFragment(FragmentTransaction transaction) {

        if (mFragmentHome != null) {
            transaction.hide(mFragmentHome);
        }

        if (mFragmentOrder != null) {
            transaction.hide(mFragmentOrder);
        }

        if (mFragmentMine != null) {
            transaction.hide(mFragmentMine);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are dispatched on requestCode alone; resultCode and data are not checked.
        switch (requestCode) {
            // Cases 1000 and 1001 assume the order fragment exists, meaning the order tab was
            // opened earlier; they differ only in the message code posted to its handler after the
            // checking HUD is shown.
            case 1000:
                mFragmentOrder.mCheckHUD = KProgressHUD.create(MainActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f);
                mFragmentOrder.mCheckHUD.show();
                mFragmentOrder.mHandler.sendEmptyMessage(291);
                break;
            case 1001:
                mFragmentOrder.mCheckHUD = KProgressHUD.create(MainActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.id_pay_check))
                        .setDimAmount(0.5f);
                mFragmentOrder.mCheckHUD.show();
                mFragmentOrder.mHandler.sendEmptyMessage(18);
                break;
            // Completes the first-launch path from onCreate: after HelpActivity returns, the UI,
            // events and agreement dialog are set up just as on later launches.
            case 1280:{
                initUI();
                initEvent();
                initDialog();
            }
        }
    }

    /**
     * Time of the last back press that showed the exit hint; 0 until the first press.
     */
    private long mExitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is always consumed here and routed through exit, so the default back handling
            // never closes the activity.
            case KeyEvent.KEYCODE_BACK:
                exit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Two presses within 2000 ms go home: a press at t shows the hint and stores t, another at
        // t+1500 takes the else branch, and one at t+2500 instead shows the hint again and
        // restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {        // System.currentTimeMillis()无论何时调用，肯定大于2000
            Toast.makeText(this, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u684c\u9762", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            //回到Home页面，程序仍在后台运行
            Intent home = new Intent(Intent.ACTION_MAIN);

            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

}
