/*
 * A screen for editing a postal address. It builds a column of labelled input rows, fills them
 * from the last saved address, lets the user pick province, city and district from a three-level
 * picker built from the bundled "province.json" asset, checks the input and submits it. Rows are
 * found again by the string tags "0" to "4", so those tags are the shared keys between building,
 * filling and saving. The picker data is parsed on a worker thread started through a main-looper
 * Handler, and the result is posted back so the UI work stays on the main thread. When mUserIDType
 * is 0, an extra email row appears, and saving first gets a user ID for that email, then looks up
 * that user's address ID, then saves.
 */
package com.cyvatix.idphotohd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cyvatix.idphotohd.BaseActivity;
import com.cyvatix.idphotohd.R;
import com.cyvatix.idphotohd.activity.view.EditAddressItemView;
import com.cyvatix.idphotohd.util.DMKeyboardUtils;
import com.cyvatix.idphotohd.util.DTUtils;
import com.cyvatix.idphotohd.util.ReqManager;
import com.cyvatix.idphotohd.util.bean.GetJsonDataUtil;
import com.cyvatix.idphotohd.util.bean.JsonBean;
import com.cyvatix.idphotohd.util.userid.UserIDManager;
import com.cyvatix.pymanager.PYManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mLinearLayout;
    private Button mBtnSave;
    private ImageButton mBtnBack;

    /**
     * Address ID passed to editAddress. It stays "0" unless lastAddress reports an earlier
     * address, and the email save path sets it to "0" again when its lookup finds none.
     */
    private String mAddressID = "0";

    /**
     * Region parts are kept apart from row "2", whose text is only their joined display.
     * saveAction checks and sends these fields, not the text in that row. They stay empty until
     * the prefill or a picker choice sets them.
     */
    private String mProvince = "";
    private String mCity = "";
    private String mDistrict = "";

    /**
     * Three picker levels that must stay index-aligned: options2Items.get(p) holds the cities of
     * province p, and options3Items.get(p).get(c) holds the areas of city c in province p. The
     * worker thread fills them, and the main thread reads them after MSG_LOAD_SUCCESS.
     */
    private List<JsonBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * Worker thread that parses the JSON. handleMessage creates it only while it is null, so each
     * activity parses at most once.
     */
    private Thread thread;
    private static final int MSG_LOAD_DATA = 1;
    private static final int MSG_LOAD_SUCCESS = 2;
    private static final int MSG_LOAD_FAILED = 3;

    /**
     * Set only when MSG_LOAD_SUCCESS arrives. Until then, a tap on the region button sends
     * MSG_LOAD_DATA instead of opening the picker.
     */
    private boolean isLoaded = false;

    /**
     * Bound to the main looper, so messages posted from the worker thread run their toasts and
     * showPickerView on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        thread = new Thread(() -> initJsonData());
                        thread.start();
                    }
                    break;

                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    showPickerView();
                    break;

                case MSG_LOAD_FAILED:
                    Toast.makeText(EditAddressActivity.this, getString(R.string.id_load_city_failure), Toast.LENGTH_SHORT).show();
                    break;
                // Posted by both save paths when getting a user ID or saving the address fails. It
                // only shows the network-failure toast.
                case 39320:
                    Toast.makeText(EditAddressActivity.this, getString(R.string.id_network_failure), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops any queued messages, so a load result or toast posted after the activity is
            // gone is not handled.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);

        // initUI must run first, because initData adds its rows into mLinearLayout, which initUI
        // looks up.
        initUI();
        initData();
        initEvent();
    }

    private void initUI() {
        mBtnBack = findViewById(R.id.edit_address_button_back);
        mLinearLayout = findViewById(R.id.edit_address_linear_layout);
        mBtnSave = findViewById(R.id.edit_address_button_save);
    }

    private void initData() {
        // A type of 0 picks the layout with the extra email row "4". Rows "0" to "3" are the same
        // in both layouts.
        if (UserIDManager.getInstance().mUserIDType != 0) {
            initDataWithoutEmail();
        } else {
            initDataWithEmail();
        }
    }

    private void initDataWithoutEmail() {
        // Each entry is tag, title, hint and a visibility flag. Only the region row "2" has "1",
        // so only its side button and image show; onClick ignores every other tag anyway.
        String[][] array = new String[][]{
                {"0", getString(R.string.id_edit_address_recipient), getString(R.string.id_edit_address_recipient_tip), "0"},
                {"1", getString(R.string.id_edit_address_phone_num), getString(R.string.id_edit_address_phone_num_tip), "0"},
                {"2", getString(R.string.id_edit_address_region), getString(R.string.id_edit_address_region_tip), "1"},
                {"3", getString(R.string.id_edit_address_address), getString(R.string.id_edit_address_address_tip), "0"}
        };

        for (String[] strings : array) {
            EditAddressItemView itemView = new EditAddressItemView(EditAddressActivity.this);
            // The row and its button carry the same tag. findViewWithTag on the layout checks each
            // row before that row's children, so it returns the row itself, which the
            // EditAddressItemView casts rely on.
            itemView.setTag(strings[0]);
            itemView.mTextViewTitle.setText(strings[1]);
            itemView.mEditText.setHint(strings[2]);
            if (strings[3].equals("0")) {
                itemView.mButton.setVisibility(View.INVISIBLE);
                itemView.mImgView.setVisibility(View.INVISIBLE);
            } else {
                itemView.mButton.setVisibility(View.VISIBLE);
                itemView.mImgView.setVisibility(View.VISIBLE);
            }
            itemView.mButton.setTag(strings[0]);
            itemView.mButton.setOnClickListener(EditAddressActivity.this);

            mLinearLayout.addView(itemView);
        }

        // On success, the fields and rows are filled from the last address. The region text is a
        // plain join, e.g. "A" + "B" + "C" shows "ABC". On failure, all rows stay empty and
        // mAddressID stays "0".
        ReqManager.getInstance().lastAddress((success, pyAddressModel) -> {
            if (success) {
                mAddressID = pyAddressModel.addressID;
                mProvince = pyAddressModel.province;
                mCity = pyAddressModel.city;
                mDistrict = pyAddressModel.district;

                EditAddressItemView nameItemView = mLinearLayout.findViewWithTag("0");
                EditAddressItemView phoneItemView = mLinearLayout.findViewWithTag("1");
                EditAddressItemView regionItemView = mLinearLayout.findViewWithTag("2");
                EditAddressItemView addressItemView = mLinearLayout.findViewWithTag("3");

                nameItemView.mEditText.setText(pyAddressModel.userName);
                phoneItemView.mEditText.setText(pyAddressModel.phone);

                regionItemView.mEditText.setText(pyAddressModel.province + pyAddressModel.city + pyAddressModel.district);

                addressItemView.mEditText.setText(pyAddressModel.address);
            }
        });
    }

    /**
     * Same rows as initDataWithoutEmail, plus email row "4". Here only the side button is toggled
     * and the image view's visibility is left as it is.
     */
    private void initDataWithEmail() {
        String[][] array = new String[][]{
                {"0", getString(R.string.id_edit_address_recipient), getString(R.string.id_edit_address_recipient_tip), "0"},
                {"1", getString(R.string.id_edit_address_phone_num), getString(R.string.id_edit_address_phone_num_tip), "0"},
                {"2", getString(R.string.id_edit_address_region), getString(R.string.id_edit_address_region_tip), "1"},
                {"3", getString(R.string.id_edit_address_address), getString(R.string.id_edit_address_address_tip), "0"},
                {"4", getString(R.string.id_edit_address_email), getString(R.string.id_edit_address_email_tip), "0"}
        };

        for (String[] strings : array) {
            EditAddressItemView itemView = new EditAddressItemView(EditAddressActivity.this);
            itemView.setTag(strings[0]);
            itemView.mTextViewTitle.setText(strings[1]);
            itemView.mEditText.setHint(strings[2]);
            if (strings[3].equals("0")) {
                itemView.mButton.setVisibility(View.INVISIBLE);
            } else {
                itemView.mButton.setVisibility(View.VISIBLE);
            }
            itemView.mButton.setTag(strings[0]);
            itemView.mButton.setOnClickListener(EditAddressActivity.this);

            mLinearLayout.addView(itemView);
        }

        // The email row is filled from the cached email before the address request goes out.
        EditAddressItemView emailItemView = mLinearLayout.findViewWithTag("4");
        emailItemView.mEditText.setText(UserIDManager.getInstance().getEmailCacheInfo());

        ReqManager.getInstance().lastAddress((success, pyAddressModel) -> {
            if (success) {
                mAddressID = pyAddressModel.addressID;
                mProvince = pyAddressModel.province;
                mCity = pyAddressModel.city;
                mDistrict = pyAddressModel.district;

                EditAddressItemView nameItemView = mLinearLayout.findViewWithTag("0");
                EditAddressItemView phoneItemView = mLinearLayout.findViewWithTag("1");
                EditAddressItemView regionItemView = mLinearLayout.findViewWithTag("2");
                EditAddressItemView addressItemView = mLinearLayout.findViewWithTag("3");

                nameItemView.mEditText.setText(pyAddressModel.userName);
                phoneItemView.mEditText.setText(pyAddressModel.phone);

                regionItemView.mEditText.setText(pyAddressModel.province + pyAddressModel.city + pyAddressModel.district);

                addressItemView.mEditText.setText(pyAddressModel.address);
            }
        });
    }

    private void initEvent() {
        mBtnBack.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_address_button_back) {
            backAction();
        } else if (id == R.id.edit_address_button_item) {
            // Hides the soft keyboard before the picker opens or the data load starts.
            DMKeyboardUtils.hideSoftInput(EditAddressActivity.this);
            String tag = (String) v.getTag();
            if (tag.equals("2")) {
                // The first tap starts the load, and MSG_LOAD_SUCCESS then opens the picker
                // itself. Later taps reuse the lists already parsed.
                if (!isLoaded) {
                    mHandler.sendEmptyMessage(MSG_LOAD_DATA);
                } else {
                    showPickerView();
                }
            }
        } else if (id == R.id.edit_address_button_save) {
            saveAction();
        }
    }

    private void backAction() {
        this.finish();
    }

    /**
     * Checks run in order: name, phone (not empty and passing checkMobileNumber), region, address,
     * then email for type 0. The first failure shows a toast and returns, and nothing is sent.
     */
    private void saveAction() {
        EditAddressItemView nameItemView = mLinearLayout.findViewWithTag("0");
        EditAddressItemView phoneItemView = mLinearLayout.findViewWithTag("1");
        EditAddressItemView addressItemView = mLinearLayout.findViewWithTag("3");
        String userName = (nameItemView.mEditText.getText()).toString();
        String phoneNumber = (phoneItemView.mEditText.getText()).toString();
        String address = (addressItemView.mEditText.getText()).toString();

        if (userName.equals("")) {
            Toast.makeText(EditAddressActivity.this, getString(R.string.id_please_fill_name), Toast.LENGTH_SHORT).show();
            return;
        }
        if (phoneNumber.equals("")) {
            Toast.makeText(EditAddressActivity.this, getString(R.string.id_please_fill_phone), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (!DTUtils.checkMobileNumber(phoneNumber)) {
                Toast.makeText(EditAddressActivity.this, getString(R.string.id_wrong_phone), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Region is checked through the stored fields, so it counts only once the prefill or the
        // picker has set all three parts.
        if (mProvince.equals("") || mCity.equals("") || mDistrict.equals("")) {
            Toast.makeText(EditAddressActivity.this, getString(R.string.id_please_select_area), Toast.LENGTH_SHORT).show();
            return;
        }
        if (address.equals("")) {
            Toast.makeText(EditAddressActivity.this, getString(R.string.id_please_fill_address), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d("editAddress", "saveAction: " + userName + phoneNumber + mProvince + mCity + mDistrict + address);

        // Email path: checks the email, shows a spinner, then runs emailUserID, lastAddress and
        // editAddress as nested callbacks. Each step starts only after the one before it succeeds.
        if (UserIDManager.getInstance().mUserIDType == 0) {
            EditAddressItemView emailItemView = mLinearLayout.findViewWithTag("4");
            String email = (emailItemView.mEditText.getText()).toString();
            if (email.equals("")) {
                Toast.makeText(EditAddressActivity.this, getString(R.string.id_please_fill_email), Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (!DTUtils.checkEmailString(email)) {
                    Toast.makeText(EditAddressActivity.this, getString(R.string.id_wrong_email), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            KProgressHUD hud = KProgressHUD.create(EditAddressActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_please_wait))
                    .setDimAmount(0.5f);
            hud.show();

            UserIDManager.getInstance().emailUserID(email, new UserIDManager.EmailUserIDInterface() {
                @Override
                public void callback(boolean success, String userID) {
                    if (success) {
                        Log.e("UserIDManager", "emailUserID - " + userID);
                        // Sets the boolean "flag" in the private "address" preferences to false
                        // once the email's user ID is known.
                        SharedPreferences preferences = EditAddressActivity.this.getSharedPreferences("address", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("flag", false);
                        editor.apply();
                        // The email cache, the temporary user ID values and PYManager's user ID
                        // are all set before the nested lastAddress call, so that request is
                        // issued after the switch.
                        UserIDManager.getInstance().setEmailInfo(email);
                        UserIDManager.getInstance().mTempUserIDFlag = 1;
                        UserIDManager.getInstance().mTempUserID = userID;
                        PYManager.getInstance().mUserID = userID;
                        // mAddressID is replaced with the result of this lookup, not the value
                        // filled in at startup. It becomes "0" when nothing is found.
                        ReqManager.getInstance().lastAddress((addressFound, pyAddressModel) -> {
                            if (addressFound) {
                                mAddressID = pyAddressModel.addressID;
                            } else {
                                mAddressID = "0";
                            }
                            ReqManager.getInstance().editAddress(mAddressID, userName, mProvince, mCity, mDistrict, address, phoneNumber, (saved) -> {
                                // The spinner is dismissed whether the save succeeds or fails.
                                // Failure only shows a toast and leaves the screen open.
                                hud.dismiss();
                                if (saved) {
                                    // The caller gets RESULT_OK and an intent with an empty
                                    // bundle, so only the result code carries any information.
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    EditAddressActivity.this.finish();
                                } else {
                                    mHandler.sendEmptyMessage(39320);
                                }
                            });
                        });
                    } else {
                        Log.e("UserIDManager", "emailUserID - no");
                        hud.dismiss();
                        mHandler.sendEmptyMessage(39320);
                    }
                }
            });
        } else {
            KProgressHUD hud = KProgressHUD.create(EditAddressActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.id_please_wait))
                    .setDimAmount(0.5f);
            hud.show();

            // Non-email path: saves directly with the mAddressID taken from the startup prefill,
            // or "0" if there was none.
            ReqManager.getInstance().editAddress(mAddressID, userName, mProvince, mCity, mDistrict, address, phoneNumber, (success) -> {
                hud.dismiss();
                if (success) {

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    EditAddressActivity.this.finish();
                } else {
                    mHandler.sendEmptyMessage(39320);
                }
            });
        }
    }

    /**
     * Removes every space from each part before storing it, e.g. "A B" becomes "AB". The joined
     * result is then shown in row "2".
     */
    private void setAddress(String province, String city, String district) {
        mProvince = province.replaceAll(" ", "");
        mCity = city.replaceAll(" ", "");
        mDistrict = district.replaceAll(" ", "");

        EditAddressItemView regionItemView = mLinearLayout.findViewWithTag("2");
        regionItemView.mEditText.setText(mProvince + mCity + mDistrict);
    }

    /**
     * Builds a new picker on each call. The callback maps the chosen indexes back to names through
     * the three lists and falls back to "" when a level has no entries. setAddress then stores the
     * names.
     */
    private void showPickerView() {// 弹出选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(EditAddressActivity.this, (options1, options2, options3, v) -> {
            String province = (options1Items.size() > 0) ? options1Items.get(options1).getPickerViewText() : "";

            String city = (options2Items.size() > 0
                    && options2Items.get(options1).size() > 0)
                    ? options2Items.get(options1).get(options2) : "";

            // The outer guard is options2Items.size(), which matches options3Items.size(), because
            // both get one entry per province in the same loop.
            String district = (options2Items.size() > 0
                    && options3Items.get(options1).size() > 0
                    && options3Items.get(options1).get(options2).size() > 0)
                    ? options3Items.get(options1).get(options2).get(options3) : "";

            setAddress(province, city, district);

        }).setTitleText(getString(R.string.id_city_select)).setDividerColor(Color.BLACK).setTextColorCenter(Color.BLACK).setContentTextSize(20).build();

        // Hands over all three lists. Their index alignment lets the picker show the cities and
        // areas under the chosen province and city.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    /**
     * Builds the three lists from the asset with no filtering: every city and area is kept, one
     * entry per city. It then posts MSG_LOAD_SUCCESS.
     */
    private void initJsonData1() {

        String JsonData = new GetJsonDataUtil().getJson(EditAddressActivity.this, "province.json");//获取json文件数据

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

        //  添加省份数据
        options1Items = jsonBean;

        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                CityList.add(cityName);//添加城市

                ArrayList<String> city_AreaList = new ArrayList<>();//该城市的所有地区列表
                city_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());

                Province_AreaList.add(city_AreaList);//添加该省所有地区数据
            }

            options2Items.add(CityList);
            options3Items.add(Province_AreaList);
        }

        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Runs on the worker thread. It reads the asset, drops provinces, cities and areas whose names
     * match the listed ones, fills the three lists and posts MSG_LOAD_SUCCESS. If parsing fails,
     * that success message is still posted, after parseData has posted MSG_LOAD_FAILED.
     */
    private void initJsonData() {//解析数据

        String JsonData = new GetJsonDataUtil().getJson(EditAddressActivity.this, "province.json");//获取json文件数据

        ArrayList<JsonBean> provinces = parseData(JsonData);//用Gson 转成实体

        // 去掉港,澳,台
        for (int i = provinces.size() - 1; i > 0; i--) {
            // Walking from the end means remove(i) only shifts entries already visited. The loop
            // stops before index 0, so the first province is kept whatever its name.
            JsonBean provinceBean = provinces.get(i);
            if (provinceBean.getName().equals("台湾省") || provinceBean.getName().equals("澳门") || provinceBean.getName().equals("香港")) {
                provinces.remove(i);
            }
        }

        //  添加省份数据
        options1Items = provinces;

        for (int i = 0; i < provinces.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < provinces.get(i).getCityList().size(); c++) {//遍历该省份的所有城市

                String cityName = provinces.get(i).getCityList().get(c).getName();

                // A city with this name gets no picker entry. The check is repeated before adding
                // its area list so both levels skip it together.
                if (!cityName.equals("其他")) {
                    CityList.add(cityName);//添加城市
                }

                ArrayList<String> city_AreaList = new ArrayList<>();//该城市的所有地区列表
                city_AreaList.addAll(provinces.get(i).getCityList().get(c).getArea());

                // 去掉 其他、郊区、城区
                for (int j = city_AreaList.size() - 1; j > 0; j--) {
                    // Same backward removal for areas, and index 0 is again kept. The names must
                    // match exactly, including the two inner spaces.
                    String area = city_AreaList.get(j);
                    if (area.equals("其他") || area.equals("郊  区") || area.equals("城  区")) {
                        city_AreaList.remove(j);
                    }
                }

                // The areas of a left-out city are left out too, so the lists stay index-aligned.
                if (!cityName.equals("其他")) {
                    Province_AreaList.add(city_AreaList);//添加该省所有地区数据
                }
            }


            // One entry is appended per province in order, so index p here matches
            // options1Items.get(p). The lists are appended to and never cleared, which relies on
            // the single-run thread guard.
            options2Items.add(CityList);
            options3Items.add(Province_AreaList);
        }

        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Parses the text as a JSON array and turns each element into a JsonBean with Gson. Any
     * exception, such as bad JSON or a non-object element making optJSONObject return null, stops
     * the loop and posts MSG_LOAD_FAILED. The entries parsed before the error are still returned,
     * and the list is empty when the array itself could not be read.
     */
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

}
