/*
 * Adapts the shared WxpayWrapper singleton to the InterfaceUser plugin contract. The constructor
 * sends the developer parameters from PluginHelper to the wrapper's initSDK on the main thread and
 * registers this object as the user adapter. Later queries for id, login state and versions just
 * read the wrapper's fields. Init, login and logout outcomes come back through ILoginCallback or
 * the wrapper, and actionResult forwards them to UserWrapper.onActionResult with this object as
 * source. getUserInfo reshapes the profile JSON that the wrapper stored after a token exchange
 * into the keys this method returns.
 */
package com.elravik.framework;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.Build;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWxpay implements InterfaceUser {
    private static final String LOG_TAG = "UserWxpay";
    private Context mContext = null;
    /**
     * Set to this instance in the constructor and handed to the wrapper, which uses it to call
     * actionResult back; also the source reported to UserWrapper.
     */
    private UserWxpay mAdapter = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    public UserWxpay(Context context) {
        mContext = context;
        mAdapter = this;
        Hashtable<String, String> devInfo = PluginHelper.getParamsInfo();
        // Init is posted to the main thread, so its outcome arrives later through actionResult
        // with 0 or 1 rather than from the constructor.
        configDeveloperInfo(devInfo);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public String getPluginId() {
        LogD("getPluginId() invoked!");
        return WxpayWrapper.getInstance().getPluginId();
    }

    @Override
    public String getPluginVersion() {

        LogD("getPluginVersion() invoked!");
        return WxpayWrapper.getInstance().getPluginVersion();
    }

    @Override
    public String getSDKVersion() {
        LogD("getSDKVersion() invoked!");
        return WxpayWrapper.getInstance().getSDKVersion();
    }

    @Override
    public String getUserID() {
        LogD("getUserID() invoked!");
        return WxpayWrapper.getInstance().getUserID();
    }

    @Override
    public boolean isLogined() {
        LogD("isLogined() invoked!");
        return WxpayWrapper.getInstance().isLogined();
    }

    @Override
    public boolean isSupportFunction(String fName) {
        LogD("isSupportFunction(" + fName + ") invoked!");
        boolean ret = false;

        // getMethods lists every public method, including those inherited from Object and the
        // interface, and the match ignores parameters; for example "logout" yields true and the
        // private "configDeveloperInfo" yields false.
        Method[] methods = UserWxpay.class.getMethods();

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(fName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public void login() {
        LogD("login() invoked!");
        // Both outcomes pass the wrapper's code through unchanged: 2 after a successful token
        // exchange, 6 on cancel, 5 on other failures.
        WxpayWrapper.getInstance().userLogin(new ILoginCallback() {
            @Override
            public void onSuccessed(int code, String msg) {
                actionResult(code, msg);
            }

            @Override
            public void onFailed(int code, String msg) {
                actionResult(code, msg);
            }
        });
    }

    @Override
    public void setDebugMode(final boolean debug) {
        LogD("setDebugMode(" + debug + ") invoked! it is not used.");
    }

    public void logout() {
        LogD("logout() invoked!");
        // The wrapper's logout clears the saved refresh token and reports code 7 back through this
        // adapter's actionResult.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                WxpayWrapper.getInstance().logout();
            }
        });
    }

    public String getUserInfo() {
        LogD("getUserInfo() invoked!");
        try {
            JSONObject jsonObjRet = new JSONObject();
            // The wrapper's profile string starts empty and is filled only by a successful token
            // exchange or setUserInfo; while it is empty the reply carries result -1 and no
            // profile fields.
            if (TextUtils.isEmpty(WxpayWrapper.getInstance().getUserInfo())) {
                jsonObjRet.put("result", -1);
                jsonObjRet.put("msg", "获取用户信息失败");
            } else {
                JSONObject jsonObj = new JSONObject(WxpayWrapper.getInstance().getUserInfo());
                jsonObjRet.put("result", 0);
                jsonObjRet.put("msg", "获取用户信息成功");
                // uid comes from openid, and nickname is written under two key spellings; the opt
                // calls give an empty string or 0 for absent fields instead of throwing.
                jsonObjRet.put("uid", jsonObj.optString("openid"));
                jsonObjRet.put("nickname", jsonObj.optString("nickname"));
                jsonObjRet.put("nickName", jsonObj.optString("nickname"));
                jsonObjRet.put("avatarUrl", jsonObj.optString("headimgurl"));
                jsonObjRet.put("sex", jsonObj.optInt("sex"));
                jsonObjRet.put("city", jsonObj.optString("city"));
                jsonObjRet.put("language", jsonObj.optString("language"));
                // Unlike the opt calls, getJSONArray throws JSONException when privilege is absent
                // or not an array, which ends in the catch and a null return; one entry gives
                // isVip 1, an empty array 0.
                jsonObjRet.put("isVip", jsonObj.getJSONArray("privilege").length() > 0 ? 1 : 0);
                jsonObjRet.put("province", jsonObj.optString("province"));
                jsonObjRet.put("country", jsonObj.optString("country"));
                jsonObjRet.put("privilege", jsonObj.optJSONArray("privilege"));
                jsonObjRet.put("unionid", jsonObj.optString("unionid"));
            }

            LogD(jsonObjRet.toString());
            return jsonObjRet.toString();
        } catch (JSONException e) {
            LogE("getUserInfo exception", e);
        }

        // Reached only after a JSONException, so callers get null instead of a JSON reply.
        return null;
    }

    public int isWXAppInstalled() {
        int iWXAppInstalled = 0;
        // Returns 1 only when the app is installed and its supported API level is at least
        // OPENID_SUPPORTED_SDK_INT, the same two checks userLogin makes before sending an auth
        // request; otherwise 0.
        if (WxpayWrapper.getInstance().getApi().isWXAppInstalled()
                && WxpayWrapper.getInstance().getApi().getWXAppSupportAPI() >= Build.OPENID_SUPPORTED_SDK_INT) {
            iWXAppInstalled = 1;
        }
        LogD("是否已安装微信 0-未安装 1-已安装:" + iWXAppInstalled);

        return iWXAppInstalled;
    }

    public int getWXAppSupportAPI() {

        return WxpayWrapper.getInstance().getApi().getWXAppSupportAPI();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // init results are reported as 0 (success) / 1 (failure)
                ILoginCallback listener = new ILoginCallback() {
                    @Override
                    public void onSuccessed(int code, String msg) {
                        actionResult(0, msg);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        actionResult(1, msg);
                    }
                };
                // Passing mAdapter lets the wrapper remember this adapter for later logout
                // reporting; the listener receives the wrapper's own main-thread init result.
                boolean ret = WxpayWrapper.getInstance().initSDK(mContext, cpInfo, mAdapter, listener);
                if (!ret) {
                    actionResult(1, "initSDK false");
                }
            }
        });
    }

    public void actionResult(int ret, String msg) {
        LogD("actionResult( " + ret + ", " + msg + ") invoked!");
        // Every outcome, whatever produced it, goes through here so the framework sees this
        // adapter as its origin.
        UserWrapper.onActionResult(mAdapter, ret, msg);
    }

    protected void LogE(String msg, Exception e) {
        // A null exception selects the two-argument log call, so no throwable is passed.
        if (e == null) {
            PluginHelper.LogE(LOG_TAG, msg);
        } else {
            PluginHelper.LogE(LOG_TAG, msg, e);
        }
    }

    protected void LogD(String msg) {
        // A failure inside the debug log is caught and routed to LogE instead of propagating from
        // here.
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }
}
