/*
 * Runs an in-app purchase through an order server and the WeChat open SDK's payment request. The
 * constructor starts SDK initialisation on the main thread, and its outcome is reported through
 * payResult as code 5 or 6. payForProduct checks that init finished and the network is reachable,
 * then asks the server for an order. On an "ok" reply it builds a PayReq from the returned prepay
 * fields and sends it. Failures are reported through the static payResult, which targets the most
 * recently constructed instance.
 */
package com.elravik.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elravik.Util.SdkHttpListener;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.reflect.Method;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineWxpay implements InterfaceIAP {
	private static final String LOG_TAG = "IAPOnlineWxpay";
	
	private static final int PAYRESULT_EXIT = 30001;
	/**
	 * Static so that payResult can report without an instance; each constructor overwrites it, so
	 * only the newest instance receives results.
	 */
	private static IAPOnlineWxpay mAdapter = null;
	
	private String notifyUrl = "http://pay.elravik.com/v5/WxpayPayNotice/payNotice/";
	private Context mContext = null;
	private boolean mDebug=false;
	/**
	 * Empty until a successful order reply; each later reply overwrites it, together with
	 * mChannelProductId.
	 */
	private String mOrderId = "";
	private String mChannelProductId = "";
	
	public IAPOnlineWxpay(Context context) {
		mContext = context;
		mAdapter = this;
		
		mDebug = PluginHelper.getDebugModeStatus();
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}

	@Override
	public String getOrderId() {
		return mOrderId;
	}
	
	@Override
	public void payForProduct(Hashtable<String, String> productInfo) {
		LogD("payForProduct(" + productInfo.toString() + ")invoked!");
		
		// The readiness checks and the order request run on the main thread.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Reports code 1 when init has not finished and code 3 when the network is
				// unreachable.
				if (!WxpayWrapper.getInstance().isInited()) {
					payResult(1, "init fail");
					return;
				}
				
				if (!PluginHelper.networkReachable(mContext))
				{
					payResult(3,"Network not available!" );
					return;
				}
		    	getPayOrderId(productInfo);
			}
		});
	}
	private void getPayOrderId(Hashtable<String, String> productInfo){
		String roleID = "";
		// The wrapper's user id wins when it is non-empty; otherwise Role_Id comes from
		// productInfo and may itself be null.
		if(TextUtils.isEmpty(WxpayWrapper.getInstance().getUserID())){
			roleID = productInfo.get("Role_Id");
		}else{
			roleID = WxpayWrapper.getInstance().getUserID();
		}
		Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(productInfo, roleID);
    	// A null order map reports code 4 and sends no request.
    	if(orderInfo==null){
    		payResult(4,"something is null");
    	}else{
    		orderInfo.put("plugin_id", getPluginId());
    		orderInfo.put("notify_url", IAPWrapper.replaceNotifyURL(mAdapter.getClass(), notifyUrl));  
    		// Falls back to Product_Name when Product_Desc is absent.
    		String productDesc = productInfo.get("Product_Desc")==null?productInfo.get("Product_Name"):productInfo.get("Product_Desc");
    		orderInfo.put("product_desc", productDesc);
    		LogD("orderInfo:"+orderInfo.toString());
    		IAPWrapper.getPayOrderId( mContext,
    			orderInfo,
                new SdkHttpListener() {
                	@Override
                	public void onResponse(String msg) {
                		LogD(msg);
                		try {
                			JSONObject jsonObject = new JSONObject(msg);
                			String status = jsonObject.getString("status");
                			// Success needs top-level status "ok" and also order_expand.status
                			// "ok". A missing key throws JSONException, which ends as code 1, as
                			// does a non-ok status.
                			if(status != null && status.equals("ok")){
                				JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                				mOrderId = dataJsonObj.getString("order_id");
                				mChannelProductId = dataJsonObj.getString("channel_product_id");
                				JSONObject expandJson = dataJsonObj.getJSONObject("order_expand");
                				if("ok".equals(expandJson.get("status"))){
                					payInSDK(expandJson.getJSONObject("result"));
                				}else{
                					payResult(1, "prepay fail");
                				}
                			}else{
                				payResult(1, msg);
                			}
                		} catch (JSONException e) {
                			LogE("getPayOrderId response error", e);
                			payResult(1, "getPayOrderId onResponse error");
                		}
                	}
                    @Override
                    public void onError() {
                        // A transport failure is reported as code 3, like the offline case.
                        payResult(3, "onError");
                    }
                }
            );
    	}
	}
	private void payInSDK(JSONObject prepayResult){
		try {
			LogD("pay params:"+prepayResult.toString());
			// The request is built and sent on the main thread; a missing prepay field is caught
			// inside and reported as code 1 before anything is sent.
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					try {
						PayReq req = new PayReq();
						req.appId = prepayResult.getString("appid");
						req.partnerId = prepayResult.getString("partnerid");
						req.prepayId = prepayResult.getString("prepayid");
						req.nonceStr = prepayResult.getString("noncestr");
						req.timeStamp = prepayResult.getString("timestamp");
						req.packageValue = prepayResult.getString("package");
						req.sign = prepayResult.getString("sign");
						req.extData = "app data";
						/**
						 * 向微信支付SDK请求支付
						 */
						WxpayWrapper.getInstance().getApi().sendReq(req);
					} catch (JSONException e) {
						LogE("get prepay info exception", e);
						payResult(1, "get prepay info exception");
					}

				}
			});
		} catch (Exception e) {
			LogE("payInSDK error", e);
			payResult(1, "payInSDK error");
		}
	}
				
	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ILoginCallback listener = new ILoginCallback(){
					@Override
					public void onFailed(int code, String msg) {
						payResult(6, msg);
					}
					@Override
					public void onSuccessed(int code, String msg) {
						payResult(5, msg);
					}
				};
				// A false return from initSDK reports 6 at once; otherwise the listener reports 5
				// or 6 when initialisation finishes.
				if(!WxpayWrapper.getInstance().initSDK(mContext,
						cpInfo, mAdapter, listener)){
					payResult(6, "initSDK false");
				}
			}
		});
	}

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

	/**
	 * Matches by name only, across all public methods including inherited ones.
	 */
	public boolean isFunctionSupported(String functionName) {
		LogD("isFunctionSupported(" + functionName + ") invoked!");
		boolean ret = false;
		Method[] methods = IAPOnlineWxpay.class.getMethods();
		for(int i=0; i<methods.length; i++){
			if(methods[i].getName().equals(functionName)){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}
	
	protected static void LogE(String msg, Exception e) {
        if(null == e) {
        	PluginHelper.LogE(LOG_TAG, msg);
        } else {
        	PluginHelper.LogE(LOG_TAG, msg, e);
        }
	}
	
	protected static void LogD(String msg) {
		try{
			PluginHelper.LogD(LOG_TAG, msg);
		}catch(Exception e){
			LogE("LogD error",e);
		}
	}
	
	/**
	 * Passes the code and message along with mAdapter, so results are attributed to the last
	 * constructed instance.
	 */
	public static void payResult(int ret, String msg){
		LogD("payResult( " + ret + ", " + msg + ") invoked!");
   	 	IAPWrapper.onPayResult(mAdapter, ret, msg);
    }
	
	/**
	 * Returns 1 only when the app is installed and its supported API level reaches the pay
	 * minimum; otherwise it returns 0.
	 */
	public int isWXAppInstalled(){
		int ret = 0;
		if (WxpayWrapper.getInstance().getApi().isWXAppInstalled() && 
				WxpayWrapper.getInstance().getApi().getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT) {
			ret = 1;
		} 
		LogD("是否已安装微信 0-未安装 1-已安装:" + ret);
		return ret;
	}
	
	public int getWXAppSupportAPI(){
		return WxpayWrapper.getInstance().getApi().getWXAppSupportAPI();
	}

}
