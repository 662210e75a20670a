/*
 * Holds the process-wide state for login through the WeChat OpenSDK. A single lazily created
 * instance keeps the IWXAPI handle, the app id, the login flag, the user id and the stored profile
 * JSON. initSDK has to run first: it records the calling adapter and registers the app with the
 * SDK on the main thread. userLogin checks the installed app, then either sends a SendAuth request
 * or reuses a saved refresh token. An authorization code arrives through loginResult, and both
 * paths end in getAccessToken, which exchanges them through UserWrapper and fills the shared
 * fields.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elravik.Util.SdkHttpListener;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Hashtable;

import org.json.JSONObject;

public class WxpayWrapper {
    private static final String LOG_TAG = "WxpayWrapper";

    private static final String CHANNEL = "wxpay";

    private static final String PLUGIN_VERSION = "2.1.4_5.1.0";
    private static final String SDK_VERSION = "5.1.0";

    private static WxpayWrapper mInstance = null;
    private static final String PLUGIN_ID = "387";

    private UserWxpay mUserAdapter = null;
    private IAPOnlineWxpay mIAPAdapter = null;
    /**
     * Static, so initSDK and setAppId write one value shared by every caller.
     */
    private static String appId;
    private boolean mDebug = false;
    private Context mContext = null;
    private boolean isLogined = false;
    private boolean isInited = false;
    private IWXAPI api;
    private String sUid = "";
    private String userInfo = "";

    /**
     * Created on the first call and then returned to every adapter, so fields such as api and
     * isLogined are shared between the user and IAP adapters.
     */
    public static WxpayWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new WxpayWrapper();
        }
        return mInstance;
    }

    public boolean initSDK(Context context, Hashtable<String, String> cpInfo, Object adapter,
            ILoginCallback listener) {

        // The adapter is recorded before the isInited check, so an adapter that calls second (for
        // example the IAP one after the user one) is still remembered although the SDK is not set
        // up again.
        if (adapter instanceof InterfaceUser) {
            mUserAdapter = (UserWxpay) adapter;
        } else if (adapter instanceof InterfaceIAP) {
            mIAPAdapter = (IAPOnlineWxpay) adapter;
        }

        // Repeat calls return true at once, without posting another init task or calling their
        // listener.
        if (isInited) {
            return isInited;
        }
        isInited = true; // Prevent multiple calls
        mContext = context;
        mDebug = PluginHelper.getDebugModeStatus();
        // isInited is already true when this returns, before the posted task has created api, so
        // the return value means init was started, not finished.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LoginFileWrapper.getInstance().setContext(mContext);
                appId = cpInfo.get("WXAppId");
                LogD("appID=" + appId);
                // The third argument of createWXAPI enables the SDK's signature check; registerApp
                // then registers the app id with the installed app.
                api = WXAPIFactory.createWXAPI(mContext, appId, true);
                api.registerApp(appId);
                isInited = true;
                listener.onSuccessed(0, "init success");
            }
        });
        return isInited;
    }

    public void userLogin(final ILoginCallback listener) {

        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Stored so a later loginResult call, which has no listener parameter of its own,
                // can report to the same caller.
                loginListener = listener;
                // Both the missing-app and outdated-app cases report code 5; only the message text
                // tells them apart.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(mContext, "请先安装微信客户端", Toast.LENGTH_LONG).show();
                    listener.onFailed(5, "wx app is not installed");
                } else if (api.getWXAppSupportAPI() < Build.OPENID_SUPPORTED_SDK_INT) {
                    Toast.makeText(mContext, "当前微信版本不支持，请先升级微信客户端", Toast.LENGTH_LONG).show();
                    listener.onFailed(5,
                            "isWXAppSupportAPI=false;getWXAppSupportAPI=" + api.getWXAppSupportAPI());
                } else {
                    String refreshToken = LoginFileWrapper.getInstance().getFileContent();
                    LogD("###refreshToken=" + (refreshToken == null ? "null" : "<hidden>"));
                    // With no saved refresh token a fresh snsapi_userinfo authorization is
                    // requested; otherwise the saved token is exchanged directly without a new
                    // authorization request.
                    if (refreshToken == null) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo";
                        api.sendReq(req);
                    } else {
                        getAccessToken(null, refreshToken, listener);
                    }
                }
            }
        });
    }

    private ILoginCallback loginListener;

    public void loginResult(int type, String code) {
        // Type 0 carries an authorization code and starts the exchange, 1 is reported as cancel
        // with code 6, and any other value fails with code 5.
        if (type == 0) {
            getAccessToken(code, null, loginListener);
            LogD("我的登入成功了23333333333333333");
        } else if (type == 1) {
            loginListener.onFailed(6, "login cancel");
        } else {
            isLogined = false;
            loginListener.onFailed(5, "login fail");
        }
    }

    public void getAccessToken(String code, String refreshToken, final ILoginCallback listener) {
        // Both callers in this class pass exactly one of code and refreshToken; for example a
        // refresh sends plugin_id=387, channel=wxpay and refresh_token.
        Hashtable<String, String> codeInfo = new Hashtable<String, String>();
        codeInfo.put("plugin_id", getPluginId());
        codeInfo.put("channel", CHANNEL);
        if (code != null) {
            codeInfo.put("code", code);
        }
        if (refreshToken != null) {
            codeInfo.put("refresh_token", refreshToken);
        }

        // Only the key names are logged, so the code and token values are not written out.
        LogD("getAccessTokenParams:" + codeInfo.keySet());
        UserWrapper.getAccessToken(mContext, codeInfo, new SdkHttpListener() {

            @Override
            public void onResponse(String response) {
                LogD("getAccessToken response received");
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.optString("status");
                    // optString returns an empty string for a missing key, so a response without
                    // status takes the failure branch.
                    if (status != null && status.equals("ok")) {
                        isLogined = true;
                        // The profile, uid and login flag are stored before the listener fires, so
                        // the callback can already read them; the new refresh token is saved
                        // afterwards for the next userLogin.
                        setUserInfo(jsonObj.getJSONObject("data").getJSONObject("user_info").toString());
                        sUid = jsonObj.getJSONObject("common").optString("uid");
                        // Because optString yields an empty string when ext is absent, the message
                        // passed with success code 2 is empty rather than null.
                        String ext = jsonObj.optString("ext");
                        if (ext == null) {
                            ext = "";
                        }
                        listener.onSuccessed(2, ext);
                        LoginFileWrapper.getInstance().saveToFile(jsonObj.getJSONObject("data").getString("refresh_token"));
                    } else {
                        isLogined = false;
                        String errorNo = jsonObj.getJSONObject("data").optString("error_no");
                        String error = jsonObj.getJSONObject("data").optString("error");
                        // stored refresh token is no longer valid: clear it and request a new authorization
                        if ("wxpay40030".equals(errorNo)) {
                            // The listener is not called on this path; the outcome of the new
                            // authorization comes back through loginResult and the stored
                            // loginListener.
                            LoginFileWrapper.getInstance().saveToFile("");
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo";
                            api.sendReq(req);
                        } else {
                            listener.onFailed(5, "error_no=" + errorNo + "error=" + error);
                        }
                    }
                } catch (Exception e) {
                    // Any parse error, including a missing data or common object, clears the login
                    // flag and reports code 5.
                    LogE("getAccessToken response error", e);
                    isLogined = false;
                    listener.onFailed(5, "getAccessToken error");
                }
            }

            @Override
            public void onError() {
                isLogined = false;
                listener.onFailed(5, "getAccessToken onError");
            }
        });
    }

    public void logout() {
        // Overwrites the saved token with an empty string, then reports code 7 through the user
        // adapter that initSDK recorded.
        LoginFileWrapper.getInstance().saveToFile("");
        isLogined = false;
        mUserAdapter.actionResult(7, "logout success");
    }

    public String getPluginVersion() {
        return PLUGIN_VERSION;
    }

    public String getSDKVersion() {

        return SDK_VERSION;
    }

    public String getPluginId() {
        return PLUGIN_ID;
    }

    public String getUserID() {
        return sUid;
    }

    public boolean isLogined() {
        return isLogined;
    }

    public boolean isInited() {
        return isInited;
    }

    protected void setActivityCallback() {
        // Registers lifecycle handlers that all have empty bodies, so none of the activity events
        // trigger any work here.
        PluginWrapper.setActivityCallback(new IActivityCallback() {

            @Override
            public void onStop() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onRestart() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onNewIntent(Intent intent) {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
            }
        });
    }

    protected void LogE(String msg, Exception e) {
        if (e == null) {
            PluginHelper.LogE(LOG_TAG, msg);
        } else {
            PluginHelper.LogE(LOG_TAG, msg, e);
        }
    }

    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }

    public void setAppId(String appId) {
        WxpayWrapper.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Unset until the task posted by initSDK, or a setApi call, assigns it.
     */
    public IWXAPI getApi() {
        return api;
    }

    public void setApi(IWXAPI api) {
        this.api = api;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
