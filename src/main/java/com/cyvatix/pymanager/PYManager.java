/*
 * Talks to one HTTP API for goods, orders, addresses and payment pages through a single shared
 * instance whose public fields hold the host, app and user identity. Every request method builds
 * its parameters from those fields and its arguments. It joins chosen values with a millisecond
 * time stamp and mSignID into an MD5 "sign", posts them as a form with the shared OkHttpClient and
 * returns at once. The answer arrives on an OkHttp worker thread, where getResponseBody reads it,
 * parseResponse turns it into a model with Gson, Base64 and XOR steps unpack some fields, and the
 * listener hears success or failure. Set the fields before calling, because each request reads
 * them as it is built.
 */
package com.cyvatix.pymanager;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * One instance per process, made lazily by getInstance. Because mAppVersion is filled in during
 * construction, the first getInstance call must come after the process has an Application, or
 * construction throws NullPointerException from getApplicationByReflect.
 */
public class PYManager {

    private static final String TAG = "PYManager";
    /**
     * Upper-case hex digits indexed by a nibble value 0 to 15. bytes2HexString uses them, and
     * encryptMD5ToString then lower-cases the result, so every sign and key derived here is
     * lower-case hex.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * When true, each call logs its failure with a stack trace and the full response body under
     * TAG, and pyFreeOrder also logs its plain info string.
     */
    public boolean mShowLog = false;

    /**
     * Each endpoint URL is this value with a path appended by plain concatenation, so it should
     * not end in a slash; the goods URL, for example, is this value followed by
     * /product/query_ext.
     */
    public String mUrlHost = "http://api.example/index.php";
    /**
     * mAppID and mUserID go into every request as appid and uid, and into every sign except
     * pyFreeOrder's, which carries them inside its info string instead; they are read at the
     * moment each request is built.
     */
    public String mAppID = "";
    public String mUserID = "";
    /**
     * Sent as the Referer header by pyLoadRequest on channel 1001 only, on the first load and on
     * every navigation the view reloads itself.
     */
    public String mPayReferer = "";
    /**
     * mStoreName and mOpetype travel as StoreName and opetype in the four-argument and
     * six-argument pyPlaceOrder, outside the signed values, so changing them never changes the
     * sign.
     */
    public String mStoreName = "";
    public String mOpetype = "";

    /**
     * Computed once when the singleton is built, from the running app's package info, and only
     * sent and signed by pyQueryGoods; it is null when the package has no info and empty on a
     * blank package name or a failed lookup.
     */
    private String mAppVersion = getAppVersionName();
    /**
     * Shared key material: appended last to every sign before hashing, and, as its lower-case MD5
     * hex, the XOR key for phone numbers and for pyFreeOrder's info; the request methods never put
     * it in a form field.
     */
    private String mSignID = "YOUR_SIGN_ID";

    /**
     * Endpoint paths appended to mUrlHost. The CBuy paths serve the three- and four-argument
     * pyPlaceOrder and pyQueryOrderDetailCBuy; the buy paths serve the six-argument pyPlaceOrder,
     * pyQueryOrderDetailBuy, pyFreeOrder, pyRepay and pyOrderList.
     */
    private static final String mUrlNameGoods = "/product/query_ext";
    private static final String mUrlNameCBuy = "/cbuy/Cbuy";
    private static final String mUrlNameCBuyQuery = "/cbuy/queryOrder";
    private static final String mUrlNameEA = "/user/saveAddress";
    private static final String mUrlNameQA = "/user/queryAddressList";
    private static final String mUrlNameMBuy = "/buy/Mbuy";
    private static final String mUrlNameMBuyQuery = "/buy/queryOrder";
    private static final String mUrlNameMBuyFree = "/buy/Mbuyfree";
    private static final String mUrlNameMBuyRepay = "/buy/Mbuysec";
    private static final String mUrlNameMBuyOrderList = "/buy/queryOrderList";

    /**
     * One client for all requests, so they share its connection pool and dispatcher; each enqueue
     * runs asynchronously and its callback runs on a dispatcher thread.
     */
    private OkHttpClient mClient = new OkHttpClient();

    private static volatile PYManager instance;

    private PYManager() {
    }

    /**
     * Synchronized so concurrent first calls still create exactly one instance; later calls return
     * the same object, so a field set by one caller is seen by all.
     */
    public static synchronized PYManager getInstance() {
        if (instance == null) {
            instance = new PYManager();
        }
        return instance;
    }

    /**
     * Receives true with the goods list after a successful answer, or false with null after a
     * network error, a success flag of false, or any exception while parsing or decoding.
     */
    public interface PYQueryGoodsCallbackListener {
        void callback(boolean success, ArrayList<PYGoodsItem> datas);
    }

    /**
     * Signs uid, appid, version, time and mSignID in that order. With uid "7", appid "a", version
     * "1.0", time "1000" and key "k", the hashed string is "7a1.01000k". The form fields may come
     * in any order, but the sign order must match what the server recomputes.
     */
    public void pyQueryGoods(final PYQueryGoodsCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String version = mAppVersion;
        // The same time string goes into the sign and into reqTimeStamp, so both must come from
        // this one variable.
        String time = String.valueOf(System.currentTimeMillis());
        String secret = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(version);
        signArray.add(time);
        signArray.add(secret);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameGoods;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("version", version);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        // enqueue returns immediately, and exactly one of onFailure or onResponse later runs on an
        // OkHttp thread, so a listener must move any UI work to the main thread itself.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyQueryGoods - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Unlike the other calls, this one parses with Gson directly inside a catch-all,
                // so a null body, a missing field or bad Base64 all end as callback(false, null)
                // instead of escaping the callback.
                try {
                    String responseBodyString = getResponseBody(response);
                    if (mShowLog) {
                        Log.i(TAG, "pyQueryGoods - onResponse: " + responseBodyString);
                    }
                    Gson gson = new Gson();
                    PYGoodsData retData = gson.fromJson(responseBodyString, PYGoodsData.class);
                    if (retData.success) {
                        // Here abc acts as a flag: when it is "1", the text fields arrive
                        // Base64-encoded and are decoded in place; any other value passes the
                        // items through untouched.
                        if (retData.abc.equals("1")) {
                            for (PYGoodsItem temp : retData.data) {
                                temp.name_cn = base64Decode(temp.name_cn);
                                temp.name_en = base64Decode(temp.name_en);
                                temp.desc_cn = base64Decode(temp.desc_cn);
                                temp.desc_en = base64Decode(temp.desc_en);
                                temp.ppdtype = base64Decode(temp.ppdtype);
                                // ppd is packed twice, as Base64 over an XOR keyed with
                                // retData.val. It is Base64-decoded first and then XORed with the
                                // same key, which undoes the XOR because XOR is its own inverse.
                                String ppdBase64 = base64Decode(temp.ppd);
                                temp.ppd = xorEncode(retData.val, ppdBase64);
                            }
                        }
                        if (listener != null) {
                            listener.callback(true, retData.data);
                        }
                    } else {
                        if (listener != null) {
                            listener.callback(false, null);
                        }
                    }
                } catch (Exception e) {
                    if (mShowLog) {
                        Log.i(TAG, "pyQueryGoods - Exception");
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Channel selectors for pyPlaceOrder, pyRepay and pyLoadRequest. The request methods send
     * "1001" for PYChannelType1001 and "1002" for any other int, while pyLoadRequest configures
     * nothing for values other than these two.
     */
    public static final int PYChannelType1001 = 0;
    public static final int PYChannelType1002 = 1;

    /**
     * Order status filters; pyOrderList sends the int as its decimal string in the status field
     * and signs it, so 3 goes out as "3".
     */
    public static final int PYOrderStatus0 = 0;
    public static final int PYOrderStatus1 = 1;
    public static final int PYOrderStatus2 = 2;
    public static final int PYOrderStatus3 = 3;
    public static final int PYOrderStatus4 = 4;
    public static final int PYOrderStatus5 = 5;
    public static final int PYOrderStatus6 = 6;
    public static final int PYOrderStatus7 = 7;

    /**
     * Gets true with the parsed model, its jumpurl already unpacked when the answer said encrypt
     * "1", or false with null.
     */
    public interface PYPlaceOrderCallbackListener {
        void callback(boolean success, PYPlaceOrderModel data);
    }

    /**
     * Requests a purchase of productID on the CBuy path; the sign covers uid, appid, productID,
     * channel, time and mSignID in that order.
     */
    public void pyPlaceOrder(int channelType, String productID, final PYPlaceOrderCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        // Only PYChannelType1001 maps to "1001"; every other value, not just PYChannelType1002,
        // becomes "1002".
        String channel = channelType == PYChannelType1001 ? "1001" : "1002";
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(productID);
        signArray.add(channel);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameCBuy;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("product_id", productID);
        builder.add("channel", channel);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                // parseResponse yields null both for a null body and for one that is not the
                // expected JSON, so this one null check covers unreadable and malformed answers
                // alike.
                PYPlaceOrderModel retData = parseResponse(gson, responseBodyString, PYPlaceOrderModel.class);
                if (retData != null && retData.success) {
                    // When encrypt is "1", jumpurl is Base64 over an XOR keyed with abc, so it is
                    // decoded and then XORed back; writing "1".equals first also treats a missing
                    // encrypt as not packed.
                    if ("1".equals(retData.encrypt)) {
                        String jumpurlBase64 = base64Decode(retData.jumpurl);
                        retData.jumpurl = xorEncode(retData.abc, jumpurlBase64);
                    }
                    if (listener != null) {
                        listener.callback(true, retData);
                    }
                } else {
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Same request as the three-argument form plus opetype, lang and StoreName. These three ride
     * in the form but not in the sign, so both overloads produce the same sign for the same order
     * inputs.
     */
    public void pyPlaceOrder(int channelType, String productID, String lang, final PYPlaceOrderCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        String channel = channelType == PYChannelType1001 ? "1001" : "1002";
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(productID);
        signArray.add(channel);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameCBuy;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("product_id", productID);
        builder.add("channel", channel);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);
        builder.add("opetype", mOpetype);
        builder.add("lang", lang);
        builder.add("StoreName", mStoreName);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYPlaceOrderModel retData = parseResponse(gson, responseBodyString, PYPlaceOrderModel.class);
                if (retData != null && retData.success) {
                    if ("1".equals(retData.encrypt)) {
                        String jumpurlBase64 = base64Decode(retData.jumpurl);
                        retData.jumpurl = xorEncode(retData.abc, jumpurlBase64);
                    }
                    if (listener != null) {
                        listener.callback(true, retData);
                    }
                } else {
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    public interface PYQueryOrderDetailCallbackListener {
        void callback(boolean success, PYOrderDetailModel data);
    }

    /**
     * Queries one order on the CBuy path; needdata is "1" when hasGameData is true, and it is
     * signed between orderID and the time.
     */
    public void pyQueryOrderDetailCBuy(String orderID, boolean hasGameData, final PYQueryOrderDetailCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String needData = hasGameData ? "1" : "0";
        String time = String.valueOf(System.currentTimeMillis());
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(orderID);
        signArray.add(needData);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameCBuyQuery;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("order_id", orderID);
        builder.add("needdata", needData);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyQueryOrderDetailCBuy - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyQueryOrderDetailCBuy - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                // The listener gets the whole model on success; a failed or unparseable answer
                // gives false with null.
                PYOrderDetailModel retData = parseResponse(gson, responseBodyString, PYOrderDetailModel.class);
                if (listener != null) {
                    if (retData != null && retData.success) {
                        listener.callback(true, retData);
                    } else {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    public interface PYEditAddressCallbackListener {
        void callback(boolean success, String addressID);
    }

    /**
     * Saves an address. Name, area, detail and code go as Base64 text, and phone goes as Base64
     * over an XOR keyed with the MD5 hex of mSignID. The sign covers these encoded values, not the
     * plain ones. All five text arguments must be non-null, since base64Encode and xorEncode call
     * methods on them.
     */
    public void pyEditAddress(String addressID, String userName, String provinceCityDistrict, String addressDetail, String phone, String code, final PYEditAddressCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        String signID = mSignID;

        String userNameEnc = base64Encode(userName);
        String provinceCityDistrictEnc = base64Encode(provinceCityDistrict);
        String addressDetailEnc = base64Encode(addressDetail);
        String codeEnc = base64Encode(code);

        // The XOR key is the 32-character lower-case MD5 hex of mSignID, the same key
        // pyAddressList derives to unpack phone numbers, so both must compute it this way.
        String headerID = encryptMD5ToString(signID);
        String phoneEnc = pyDataEncode(headerID, phone);

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(addressID);
        signArray.add(userNameEnc);
        signArray.add(provinceCityDistrictEnc);
        signArray.add(addressDetailEnc);
        signArray.add(codeEnc);
        signArray.add(phoneEnc);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameEA;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("addressid", addressID);
        builder.add("name", userNameEnc);
        builder.add("area", provinceCityDistrictEnc);
        builder.add("address", addressDetailEnc);
        builder.add("code", codeEnc);
        builder.add("phone", phoneEnc);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyPlaceOrder - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYEditAddressData retData = parseResponse(gson, responseBodyString, PYEditAddressData.class);
                if (listener != null) {
                    if (retData != null && retData.success) {
                        // Success hands back the id the server reports for the saved address.
                        listener.callback(true, retData.addressID);
                    } else {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    public interface PYAddressListCallbackListener {
        void callback(boolean success, ArrayList<PYAddressModel> data);
    }

    /**
     * Lists saved addresses; only uid, appid, time and mSignID are signed.
     */
    public void pyAddressList(final PYAddressListCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameQA;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyAddressList - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyAddressList - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYAddressData retData = parseResponse(gson, responseBodyString, PYAddressData.class);
                if (retData != null && retData.success) {
                    // Derives the same phone key as pyEditAddress once, before the loop, and
                    // reuses it for every item.
                    String headerID = encryptMD5ToString(mSignID);
                    for (PYAddressModel temp : retData.data) {
                        // Phone is unpacked in the reverse order of pyDataEncode, Base64 first and
                        // then XOR. The other fields are plain Base64 and are decoded in place,
                        // and an empty or null field becomes "".
                        String phoneBase64 = base64Decode(temp.phone);
                        temp.phone = xorEncode(headerID, phoneBase64);
                        temp.userName = base64Decode(temp.userName);
                        temp.province = base64Decode(temp.province);
                        temp.city = base64Decode(temp.city);
                        temp.district = base64Decode(temp.district);
                        temp.address = base64Decode(temp.address);
                    }
                    if (listener != null) {
                        listener.callback(true, retData.data);
                    }
                } else {
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Places an order on the buy path with an optional delivery address. data is optional and
     * unsigned, and it is sent only when it is non-empty.
     */
    public void pyPlaceOrder(int channelType, String productID, boolean isExpress, String addressID, String data, final PYPlaceOrderCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        String channel = channelType == PYChannelType1001 ? "1001" : "1002";
        String signID = mSignID;
        String ifExpress = isExpress ? "1" : "0";
        // This must run before the sign array is built. If it ran afterwards, the sign would cover
        // the caller's address id while the form sent "0".
        if (ifExpress.equals("0")) {
            addressID = "0";
        }

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(productID);
        signArray.add(channel);
        signArray.add(ifExpress);
        signArray.add(addressID);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameMBuy;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("product_id", productID);
        builder.add("channel", channel);
        builder.add("isexpress", ifExpress);
        builder.add("addressid", addressID);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);
        builder.add("opetype", mOpetype);
        builder.add("StoreName", mStoreName);
        // data is Base64-encoded and then percent-encoded here, and FormBody.add percent-encodes
        // the value again when the form is written.
        if (data != null && !data.equals("")) {
            String dataEnc = base64Encode(data);
            String dataUrlEnc = urlEncode(dataEnc);
            builder.add("data", dataUrlEnc);
        }

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyRepay - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyRepay - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYPlaceOrderModel retData = parseResponse(gson, responseBodyString, PYPlaceOrderModel.class);
                if (retData != null && retData.success) {
                    if ("1".equals(retData.encrypt)) {
                        String jumpurlBase64 = base64Decode(retData.jumpurl);
                        retData.jumpurl = xorEncode(retData.abc, jumpurlBase64);
                    }
                    if (listener != null) {
                        listener.callback(true, retData);
                    }
                } else {
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Same request shape and sign order as pyQueryOrderDetailCBuy, but on the buy query path.
     */
    public void pyQueryOrderDetailBuy(String orderID, boolean hasGameData, final PYQueryOrderDetailCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String needData = hasGameData ? "1" : "0";
        String time = String.valueOf(System.currentTimeMillis());
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(orderID);
        signArray.add(needData);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameMBuyQuery;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("order_id", orderID);
        builder.add("needdata", needData);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyQueryOrderDetailBuy - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyQueryOrderDetailBuy - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYOrderDetailModel retData = parseResponse(gson, responseBodyString, PYOrderDetailModel.class);
                if (listener != null) {
                    if (retData != null && retData.success) {
                        listener.callback(true, retData);
                    } else {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    public interface PYOrderListCallbackListener {
        void callback(boolean success, PYOrderListData data);
    }

    /**
     * Pages through orders. The sign order is uid, appid, status, needdata, pageIndex, pageSize,
     * showall, time and mSignID, which differs from the alphabetical order of the form fields;
     * only the sign order affects the hash. pageIndex 2 with pageSize 20 sends "2" and "20".
     */
    public void pyOrderList(int orderStatus, boolean hasGameData, boolean isAllOrders, int pageIndex, int pageSize, final PYOrderListCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String status = String.valueOf(orderStatus);
        String needData = hasGameData ? "1" : "0";
        String showAll = isAllOrders ? "1" : "0";
        String index = String.valueOf(pageIndex);
        String size = String.valueOf(pageSize);
        String time = String.valueOf(System.currentTimeMillis());
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(status);
        signArray.add(needData);
        signArray.add(index);
        signArray.add(size);
        signArray.add(showAll);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameMBuyOrderList;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", appid);
        builder.add("needdata", needData);
        builder.add("pageIndex", index);
        builder.add("pageSize", size);
        builder.add("reqTimeStamp", time);
        builder.add("showall", showAll);
        builder.add("sign", sign);
        builder.add("status", status);
        builder.add("uid", uid);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyOrderList - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyOrderList - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYOrderListData retData = parseResponse(gson, responseBodyString, PYOrderListData.class);

                // Items are unpacked only when a listener is set, since the loop sits inside this
                // check.
                if (listener != null) {
                    if (retData != null && retData.success) {
                        for (PYOrderListModel temp : retData.data) {
                            // Each item's data comes back as percent-encoded Base64. It is
                            // URL-decoded first and then Base64-decoded, and a missing or empty
                            // value becomes "", so callers never see null there.
                            if (temp.data != null && !temp.data.equals("")) {
                                String dataUrl = temp.data;
                                dataUrl = urlDecode(dataUrl);
                                dataUrl = base64Decode(dataUrl);
                                temp.data = dataUrl;
                            } else {
                                temp.data = "";
                            }
                        }
                        listener.callback(true, retData);
                    } else {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Pays an existing order again through the chosen channel; the sign covers uid, appid,
     * orderID, channel, time and mSignID.
     */
    public void pyRepay(int channelType, String orderID, final PYPlaceOrderCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());
        String channel = channelType == PYChannelType1001 ? "1001" : "1002";
        String signID = mSignID;

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(orderID);
        signArray.add(channel);
        signArray.add(time);
        signArray.add(signID);
        String sign = reqSign(signArray);

        String urlRoot = mUrlHost;
        String urlName = mUrlNameMBuyRepay;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("uid", uid);
        builder.add("appid", appid);
        builder.add("order_id", orderID);
        builder.add("channel", channel);
        builder.add("reqTimeStamp", time);
        builder.add("sign", sign);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyRepay - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyRepay - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYPlaceOrderModel retData = parseResponse(gson, responseBodyString, PYPlaceOrderModel.class);
                if (retData != null && retData.success) {
                    // The explicit null check gives the same result as the "1".equals form used in
                    // the other order calls.
                    if (retData.encrypt != null && retData.encrypt.equals("1")) {
                        String jumpurlBase64 = base64Decode(retData.jumpurl);
                        retData.jumpurl = xorEncode(retData.abc, jumpurlBase64);
                    }
                    if (listener != null) {
                        listener.callback(true, retData);
                    }
                } else {
                    if (listener != null) {
                        listener.callback(false, null);
                    }
                }
            }
        });
    }

    /**
     * Unlike the other listeners, this one is passed a failed answer that still parsed, together
     * with false, so the caller can read its fields; the model is null only on a network or parse
     * failure.
     */
    public interface PYOrderFreeCallbackListener {
        void callback(boolean success, PYOrderFreeModel data);
    }

    /**
     * Sends no sign field. Instead, uid, appid, productID and time are joined with ";" into one
     * info string, which is XORed with the MD5 hex of mSignID and then Base64-encoded. With uid
     * "7", appid "a", productID "p" and time "1000", the plain info is "7;a;p;1000". data must be
     * non-null because base64Encode calls getBytes on it.
     */
    public void pyFreeOrder(String productID, String data, final PYOrderFreeCallbackListener listener) {
        String uid = mUserID;
        String appid = mAppID;
        String time = String.valueOf(System.currentTimeMillis());

        ArrayList<String> signArray = new ArrayList<String>();
        signArray.add(uid);
        signArray.add(appid);
        signArray.add(productID);
        signArray.add(time);
        StringBuilder infoBuffer = new StringBuilder();
        for (String temp : signArray) {
            infoBuffer.append(temp);
            infoBuffer.append(";");
        }
        // Drops the trailing separator left by the loop; with four entries there are always four
        // separators, so the length check always passes here.
        if (infoBuffer.length() > 1) {
            infoBuffer.deleteCharAt(infoBuffer.length() - 1);
        }
        String infoStr = infoBuffer.toString();

        String keyID = mSignID;
        String keyMD5 = encryptMD5ToString(keyID);
        String infoEnc = pyDataEncode(keyMD5, infoStr);

        // data is Base64-encoded, then percent-encoded, and FormBody adds its own encoding on top
        // when the form is written.
        String dataBase64 = base64Encode(data);
        String dataEnc = urlEncode(dataBase64);

        if (mShowLog) {
            Log.i(TAG, "pyFreeOrder: infoStr - " + infoBuffer);
            Log.i(TAG, "pyFreeOrder: info - " + infoEnc);
            Log.i(TAG, "pyFreeOrder: tempDataStr - " + dataEnc);
        }

        String urlRoot = mUrlHost;
        String urlName = mUrlNameMBuyFree;
        String urlApi = urlRoot + urlName;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("info", infoEnc);
        builder.add("data", dataEnc);

        FormBody requestBody = builder.build();
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(urlApi);
        reqBuilder.post(requestBody);
        Request request = reqBuilder.build();

        Call call = mClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mShowLog) {
                    Log.i(TAG, "pyFreeOrder - onFailure");
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.callback(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String responseBodyString = getResponseBody(response);
                if (mShowLog) {
                    Log.i(TAG, "pyFreeOrder - onResponse: " + responseBodyString);
                }
                Gson gson = new Gson();
                PYOrderFreeModel retData = parseResponse(gson, responseBodyString, PYOrderFreeModel.class);
                if (listener != null) {
                    if (retData != null && retData.success) {
                        listener.callback(true, retData);
                    } else {
                        listener.callback(false, retData);
                    }
                }
            }
        });
    }

    /**
     * Reports true when a pay link was handed to another app, and false when no app could take it
     * or the page failed to load; it can fire more than once for one WebView.
     */
    public interface PYLoadRequestCallbackListener {
        void callback(boolean success);
    }

    /**
     * Builds a WebView not attached to any layout, configures it for the channel and starts
     * loading url; the caller shows or keeps the returned view. Any channelType other than the two
     * constants returns a blank view and never calls the listener.
     */
    public WebView pyLoadRequest(final Activity activity, final int requestCode, int channelType, String url, final PYLoadRequestCallbackListener listener) {
        WebView webView = new WebView(activity);
        if (channelType == PYChannelType1001) {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDefaultTextEncodingName("UTF-8");
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            WebChromeClient webChromeClient = new WebChromeClient();
            webView.setWebChromeClient(webChromeClient);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("weixin://")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // No pay app takes the link: a failed load.
                            if (listener != null) {
                                listener.callback(false);
                            }
                            return true;
                        }
                        if (listener != null) {
                            // true here means the other app was started, not that a payment
                            // completed.
                            listener.callback(true);
                        }
                        return true;
                    }
                    // Loaded here, with the pay page's Referer, and so not loaded again by the view.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", mPayReferer);
                    view.loadUrl(url, headers);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    // Each error reported to this overload sends false, even after an earlier
                    // true.
                    if (listener != null) {
                        listener.callback(false);
                    }
                }
            };
            webView.setWebViewClient(webViewClient);

            // The first load carries the Referer too; later navigations get it through
            // shouldOverrideUrlLoading above.
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", mPayReferer);
            webView.loadUrl(url, headers);
        } else if (channelType == PYChannelType1002) {
            // This channel enables DOM storage and file access but not automatic window opening,
            // and it sends no Referer on any load.
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadsImagesAutomatically(true);

            WebChromeClient webChromeClient = new WebChromeClient();
            webView.setWebChromeClient(webChromeClient);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only links starting with this exact prefix are handed off; other schemes and
                    // pages fall through to the default handling.
                    if (url.startsWith("alipays://platformapi/startApp")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            // No pay app takes the link: a failed load.
                            if (listener != null) {
                                listener.callback(false);
                            }
                            return true;
                        }
                        if (listener != null) {
                            listener.callback(true);
                        }
                        return true;
                    }
                    // Returning the default lets the view load ordinary pages itself, with no
                    // extra headers.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (listener != null) {
                        listener.callback(false);
                    }
                }
            };
            webView.setWebViewClient(webViewClient);

            webView.loadUrl(url);
        }
        return webView;
    }

    //工具类

    private String reqSign(ArrayList<String> arrayList) {
        // Plain concatenation with no separator, so both sides must use the same values in the
        // same order; "ab" followed by "c" signs the same as "a" followed by "bc". A null entry
        // appends "null", and a list of only empty strings hashes to "" because encryptMD5ToString
        // returns "" for empty input.
        StringBuilder signBuffer = new StringBuilder();
        for (String temp : arrayList) {
            signBuffer.append(temp);
        }
        return encryptMD5ToString(signBuffer.toString());
    }

    private static String encryptMD5ToString(final String data) {
        // Empty or null text gives "" rather than a hash; getBytes uses the platform charset,
        // which is UTF-8 on Android.
        if (data == null || data.length() == 0) return "";
        return encryptMD5ToString(data.getBytes()).toLowerCase();
    }

    private static String encryptMD5ToString(final byte[] data) {
        return bytes2HexString(encryptMD5(data));
    }

    private static byte[] encryptMD5(final byte[] data) {
        return hashTemplate(data);
    }

    /**
     * Returns the 16-byte MD5 digest, or null for null or empty input and when MD5 is unavailable;
     * bytes2HexString turns that null into "".
     */
    private static byte[] hashTemplate(final byte[] data) {
        if (data == null || data.length <= 0) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String bytes2HexString(final byte[] bytes) {
        if (bytes == null) return "";
        int len = bytes.length;
        if (len <= 0) return "";
        // Two hex characters per byte, so a 16-byte digest becomes 32 characters.
        char[] ret = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            // The mask is needed because bytes are signed: for 0xFF, bytes[i] >> 4 is -1, and -1 &
            // 0x0f gives 15, so the byte prints as "FF".
            ret[j++] = HEX_DIGITS[bytes[i] >> 4 & 0x0f];
            ret[j++] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(ret);
    }

    /**
     * Cycles the key over the content bytes, so applying it twice with the same key restores the
     * bytes; key "ab" over "xyz" XORs x with a, y with b and z with a again. Empty content gives
     * "", an empty key makes the modulo divide by zero and throw ArithmeticException, and both
     * directions use the platform charset.
     */
    private static String xorEncode(String key, String content) {
        if (content.length() == 0) {
            return "";
        }
        byte[] contentBytes = content.getBytes();
        byte[] keyBytes = key.getBytes();
        int len = contentBytes.length;
        int keyLength = keyBytes.length;
        byte[] bytesRet = new byte[len];
        for (int i = 0; i < contentBytes.length; i++) {
            bytesRet[i] = (byte) (contentBytes[i] ^ keyBytes[i % keyLength]);
        }
        return new String(bytesRet);
    }

    /**
     * Version name of the running app's own package, found through getApplicationByReflect.
     */
    private static String getAppVersionName() {
        return getAppVersionName(getApplicationByReflect().getPackageName());
    }

    private static String getAppVersionName(final String packageName) {
        // A blank or null package gives ""; missing package info gives null, and an unknown
        // package gives "" after printing the stack trace.
        if (isSpace(packageName)) return "";
        try {
            PackageManager pm = getApplicationByReflect().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi == null ? null : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the current Application through reflection on android.app.ActivityThread. Any
     * reflection failure or a null application ends in a NullPointerException, which propagates
     * out of the PYManager constructor.
     */
    private static Application getApplicationByReflect() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null) {
                throw new NullPointerException("u should init first");
            }
            return (Application) app;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        throw new NullPointerException("u should init first");
    }

    /**
     * Null, empty and all-whitespace strings all count as blank.
     */
    private static boolean isSpace(final String s) {
        if (s == null) return true;
        for (int i = 0, len = s.length(); i < len; ++i) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty input gives "", and spaces become "+". UTF-8 is always supported, so the
     * AssertionError marks a case that cannot arise.
     */
    public static String urlEncode(final String data) {
        if (data == null || data.length() == 0) return "";
        String result;
        try {
            result = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    /**
     * Mirror of urlEncode: "+" decodes to a space, and a malformed percent escape makes URLDecoder
     * throw IllegalArgumentException.
     */
    public static String urlDecode(final String data) {
        if (data == null || data.length() == 0) return "";
        String result;
        try {
            result = URLDecoder.decode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return result;
    }

    /**
     * NO_WRAP keeps the output on one line so it fits in a form field and a sign string. Empty
     * content gives "", and null content throws NullPointerException from getBytes.
     */
    private static String base64Encode(final String content) {
        byte[] bytes = content.getBytes();
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        byte[] encoded = Base64.encode(bytes, Base64.NO_WRAP);
        String result = new String(encoded, StandardCharsets.UTF_8);
        return result;
    }

    /**
     * Null or empty input gives "". Input that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException, and the decoded bytes are read as UTF-8.
     */
    private static String base64Decode(final String content) {
        if (content == null || content.length() == 0) {
            return "";
        }
        byte[] decoded = Base64.decode(content, Base64.NO_WRAP);
        String result = new String(decoded, StandardCharsets.UTF_8);
        return result;
    }

    // XOR with the key first, then Base64-encode the result
    private String pyDataEncode(String headerID, String info) {
        String xorInfo = xorEncode(headerID, info);
        String base64Info = base64Encode(xorInfo);
        return base64Info;
    }

    /**
     * Inverse of pyDataEncode: Base64 is undone first, then the XOR is applied with the same key.
     */
    private String pyDataDecode(String headerID, String info) {
        String xorInfo = base64Decode(info);
        String plainInfo = xorEncode(headerID, xorInfo);
        return plainInfo;
    }

    /**
     * The whole body as text, the response closed after it; null when the body can't be read
     * whole, which the callers parse as a failed answer.
     */
    private static String getResponseBody(Response response) {
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        // The try-with-resources closes the response, releasing its connection whether the read
        // succeeds or throws.
        try (response) {
            // Pulls the whole body into the source's buffer before reading. The charset comes from
            // Content-Type and falls back to UTF-8 when the header is absent or names an
            // unsupported charset.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            MediaType contentType = responseBody.contentType();
            Charset charset = StandardCharsets.UTF_8;
            if (contentType != null) {
                try {
                    charset = contentType.charset(StandardCharsets.UTF_8);
                } catch (UnsupportedCharsetException e) {
                    e.printStackTrace();
                }
            }
            // Reads from a copy of the buffer, leaving the source's buffered bytes in place.
            return buffer.clone().readString(charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** An answer that is not the expected JSON, such as an error page, parses as null. */
    private static <T> T parseResponse(Gson gson, String body, Class<T> type) {
        try {
            // Gson also returns null for a null or empty body, so callers treat every unusable
            // answer the same way.
            return gson.fromJson(body, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

}
