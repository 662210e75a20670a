/*
 * Forwards game analytics calls from the InterfaceAnalytics contract to the static methods of the
 * TalkingData game SDK. The constructor reads the debug flag and developer info, then initialises
 * the SDK. After that, session, event, account, currency, item and mission calls map onto SDK
 * calls. Most extension methods take a JSONObject whose fields arrive as strings and are parsed
 * into numbers before being passed on. Failures in most methods are logged rather than thrown.
 * setAccount keeps the last account object in mAccount, so later calls can update fields without
 * resending the id.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAAccount.AccountType;
import com.tendcloud.tenddata.TDGAAccount.Gender;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AnalyticsTalkingGame implements InterfaceAnalytics{ 
	protected static String LOG_TAG = "AnalyticsTalkingGame";
	private static final String PLUGIN_ID 		= "103";
	private static final String PLUGIN_VERSION 	= "2.0.3_3.2.15";
	/**
	 * Returned as is by getSDKVersion.
	 */
	private static final String SDK_VERSION 	= "3.2.15"; //TalkingDataSDKVersion
	
	private Context mContext = null;
	private InterfaceAnalytics mAdapter = null;
	private boolean mDebug = false;
	/**
	 * Set by setAccount only when Account_Id is present; later calls without an id keep updating
	 * this same account object.
	 */
	protected TDGAAccount mAccount = null;
	
	public AnalyticsTalkingGame(Context context) {
		mContext = context;
		try {
			// When debug mode is off, verbose SDK logging is turned off before init is called.
			this.mDebug = PluginHelper.getDebugModeStatus();
			Hashtable<String, String> devInfo = Wrapper.getDeveloperInfo();
			// A missing key yields null from the Hashtable, and that null goes to init unchanged;
			// any exception here, including a null devInfo, is only logged, so construction still
			// completes.
			String appID = devInfo.get("TalkingGame_AppID");
			String channelID = devInfo.get("TalkingGame_ChannelID");
			
			if( !mDebug ){
				TalkingDataGA.setVerboseLogDisabled();
			}
			TalkingDataGA.init(context, appID, channelID);
		} catch (Exception e) {
			LogE("AnalyticsTalkingGame error",e);
		}
	}
	
	/**
	 * A null exception logs only the message; otherwise the stack trace is logged with it.
	 */
	protected void LogE(String msg, Exception e) {
        if(null == e) {
        	PluginHelper.LogE(LOG_TAG, msg);
        } else {
        	PluginHelper.LogE(LOG_TAG, msg, e);
        }
	}
	
	/**
	 * Logging failures are caught here so a broken logger cannot abort the analytics call that
	 * used it.
	 */
	protected void LogD(String msg) {
		try{
			PluginHelper.LogD(LOG_TAG, msg);
		}catch(Exception e){
			LogE("LogD error",e);
		}
	}
	
	@Override
	public void startSession() {
		LogD("startSession() invoked!");
		// The stored Context is cast to Activity; a non-Activity context throws
		// ClassCastException, and nothing here catches it.
		TalkingDataGA.onResume((Activity) mContext);
	}

	@Override
	public void stopSession() {
		LogD("stopSession() invoked!");
		TalkingDataGA.onPause((Activity) mContext);
	}

	@Override
	public void setSessionContinueMillis(int millis) {
		LogD("TalkingGame does not support setSessionContinueMillis");
	}
	
	@Override
	public void setCaptureUncaughtException(boolean isEnabled) {
		LogD("TalkingGame does not support setCaptureUncaughtException");
	}

	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}

	@Override
	public void logError(String errorId, String message) {
		LogD("TalkingGame does not support logError");
	}

	@Override
	public void logEvent(String eventId) {
		LogD("logEvent(" + eventId + ") invoked!");
		// Events without parameters are sent with a null parameter map.
		TalkingDataGA.onEvent(eventId, null);
	}

	@Override
	public void logEvent(String eventId, Hashtable<String, String> paramMap) {
		// paramMap.toString() runs before the try, so a null map throws out of this method instead
		// of being logged.
		LogD("logEvent(" + eventId +  ", " + paramMap.toString() + " )invoked!");
		try{
			// The TreeMap orders parameters by key, and each value is first stored as its string.
			Map<String, Object> map = new TreeMap<String, Object>();
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			     String key = entry.getKey();
			     String value = entry.getValue();
			     map.put(key, value);
			     // Values of the form "##" plus digits replace the string with an Integer, e.g.
			     // "##42" becomes 42. "##abc" fails to parse, so the string stays. "##" alone has
			     // length 2 and also stays text. A null value throws here, and the outer catch
			     // then drops the whole event.
			     if(value.length() > 2 && (value.substring(0, 2).equals("##"))){
			    	 try{
			    		 int intValue = Integer.parseInt(value.substring(2));
			    		 map.put(key, intValue);
			    	 }catch(Exception e){ }
			     } 
			}
			TalkingDataGA.onEvent(eventId, map);
		}catch(Exception e){
			LogE("logEvent error",e);
		}
	}

	@Override
	public void logTimedEventBegin(String eventId) {
		LogD("TalkingGame does not support logTimedEventBegin");
	}

	@Override
	public void logTimedEventEnd(String eventId) {
		LogD("TalkingGame does not support logTimedEventEnd");
	}
	
	@Override
	public String getSDKVersion() {
		return SDK_VERSION;
	}

	@Override
	public String getPluginVersion() {
		return PLUGIN_VERSION;
	}

	/**
	 * Returns true if any public method, inherited ones included, has this name; parameter lists
	 * are not compared, so both logEvent overloads match "logEvent".
	 */
	public boolean isFunctionSupported(String functionName) {
		boolean ret = false;
		Method[] methods = AnalyticsTalkingGame.class.getMethods();
		for(int i=0; i<methods.length; i++){
			if(methods[i].getName().equals(functionName)){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Talking Game API EXT设置账号信息
	 * @param info
	 */
	public void setAccount(JSONObject info){
		// info.toString() runs outside the try, so a null info throws to the caller.
		LogD("setAccount("+ info.toString() +")invoked!");
		try{			
			// A present Account_Id replaces mAccount. Without one, an account from an earlier call
			// is updated. If there is none, the call logs and returns before touching any field.
			if(!info.isNull("Account_Id")){
				String accountId = info.getString("Account_Id");
				mAccount = TDGAAccount.setAccount(accountId);						
			}else if(mAccount == null){
				LogE("Account_Id is null!",null);
				return;
			}
			
			if(!info.isNull("Account_Type")){
				String strType = info.getString("Account_Type");
				// Numeric fields are sent as strings. A non-numeric value throws
				// NumberFormatException, which skips every later field but keeps the ones already
				// applied.
				int type = Integer.valueOf(strType);
				TDGAAccount.AccountType accountType = this.getType(type);
				mAccount.setAccountType(accountType);
			}
			
			if(!info.isNull("Account_Name")){
				String accountName = info.getString("Account_Name");
				mAccount.setAccountName(accountName);
			}
			
			if(!info.isNull("Account_Level")){
				String levelString = info.getString("Account_Level");
				int level = Integer.valueOf(levelString);
				mAccount.setLevel(level);
			}
			
			if(!info.isNull("Account_Gender")){
				String genderString = info.getString("Account_Gender");
				int genderType = Integer.valueOf(genderString);
				TDGAAccount.Gender gender = this.getGender(genderType);
				mAccount.setGender(gender);
			}
			
			if(!info.isNull("Account_Age")){
				String ageString = info.getString("Account_Age");
				int age = Integer.valueOf(ageString);
				mAccount.setAge(age);
			}			
			
			// The server id is sent as text, without numeric parsing.
			if(!info.isNull("Server_Id")){
				String gameServer = info.getString("Server_Id");
				mAccount.setGameServer(gameServer);				
			}
		} catch (Exception e) {
			LogE("setAccount error",e);
		}
	}

	/**
	 * Talking Game API EXT 充值请求
	 * @param info
	 */
	public void onChargeRequest(JSONObject info){
		// The two numeric amounts below are parsed from strings into doubles.
		LogD("onChargeRequest("+ info.toString() +")invoked!");
		try{
			String orderId =  info.getString("Order_Id");
			String iapId = info.getString("Product_Name");
			// All six keys are required; getString throws on any absent one, and then nothing is
			// sent to the SDK.
			double currencyAmount = Double.valueOf(info.getString("Currency_Amount"));
			String currencyType = info.getString("Currency_Type");
			double virtualCurrencyAmount = Double.valueOf(info.getString("Virtual_Currency_Amount"));
			String paymentType = info.getString("Payment_Type");
			TDGAVirtualCurrency.onChargeRequest(orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
		}catch(Exception e){
			LogE("onChargeRequest error",e);
		}
	}
	
	/*充值成功
	 * @param orderId
	 */
	public void onChargeSuccess(String orderId){
		// Calling toString on a null orderId throws here, and this method has no catch.
		LogD("onChargeSuccess("+ orderId.toString() +")invoked!");
		TDGAVirtualCurrency.onChargeSuccess(orderId);
	}
	
	/**
	 * Talking Game API EXT 奖励虚拟币
	 * @param info
	 */
	public void onReward(JSONObject info){
		LogD("onReward("+ info.toString() +")invoked!");
		try{
			// Item_Count is read as the amount of virtual currency rewarded, parsed as a double.
			double virtualCurrencyAmount = Double.valueOf(info.getString("Item_Count"));
			String reason = info.getString("Use_Reason");
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		}catch(Exception e){
			LogE("onReward error",e);
		}
		
	}
	
	/**
	 * Talking Game API EXT 购买物品 
	 * @param info
	 */
	public void onPurchase(JSONObject info){
		LogD("onPurchase("+ info.toString() +")invoked!");
		
		try{
			String item = info.getString("Item_Id");
			// The count must parse as an int and the price as a double; either failure is logged
			// and the purchase is not sent.
			int itemNumber = Integer.valueOf(info.getString("Item_Count"));
			double priceInVirtualCurrency = Double.valueOf(info.getString("Virtual_Currency"));
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		}catch(Exception e){
			LogE("onPurchase error",e);
		}
		
	}
	
	/**
	 * Talking Game API EXT 使用物品
	 * @param info
	 */
	public void onUse(JSONObject info){
		LogD("onUse("+ info.toString() +")invoked!");
		try{
			String item = info.getString("Item_Id");
			int itemNumber = Integer.valueOf(info.getString("Item_Count"));
			TDGAItem.onUse(item, itemNumber);
		}catch(Exception e){
			LogE("onUse error",e);
		}
		
	}
	
	/**
	 * Talking Game API EXT 开始关卡
	 * @param info
	 */
	public void startLevel(JSONObject info) {
		LogD("startLevel("+ info.toString() +")invoked!");
		try{
			// Levels and tasks both map to the SDK's mission calls, distinguished only by the id
			// strings passed in.
			String missionId = info.getString("Level_Id");
			TDGAMission.onBegin(missionId);
		}catch(Exception e){
			LogE("startLevel error",e);
		}
	}

	/**
	 * Talking Game API EXT 完成关卡
	 * @param levelID
	 */
	public void finishLevel(String levelID) {
		LogD("finishLevel("+ levelID +")invoked!");
		// No try here, unlike the JSONObject variants, so SDK exceptions reach the caller.
		TDGAMission.onCompleted(levelID);
	}

	/**
	 * Talking Game API EXT 失败关卡
	 * @param info
	 */
	public void failLevel(JSONObject info) {
		LogD("failLevel("+ info.toString() +")invoked!");
		try{
			String missionId = info.getString("Level_Id");
			String cause = info.getString("Fail_Reason");
			TDGAMission.onFailed(missionId, cause);
		}catch(Exception e){
			LogE("failLevel error",e);
		}
	}
	
	
	/**
	 * Talking Game API EXT 开始任务
	 * @param info
	 */
	public void startTask(JSONObject info) {
		LogD("startTask("+ info.toString() +")invoked!");
		try{
			String missionId = info.getString("Task_Id");
			TDGAMission.onBegin(missionId);
		}catch(Exception e){
			LogE("startTask error",e);
		}
	}

	/**
	 * Talking Game API EXT 完成任务
	 * @param taskID
	 */
	public void finishTask(String taskID) {
		LogD("finishTask("+ taskID.toString() +")invoked!");
		TDGAMission.onCompleted(taskID);
	}

	/**
	 * Talking Game API EXT 失败任务
	 * @param info
	 */
	public void failTask(JSONObject info) {
		
		LogD("failTask("+ info.toString() +")invoked!");
		try{
			String missionId = info.getString("Task_Id");
			String cause = info.getString("Fail_Reason");
			TDGAMission.onFailed(missionId, cause);
		}catch(Exception e){
			LogE("failTask error",e);
		}
	}
	
	/**
	 * Maps codes 0 to 15 to account types in the order listed; any other code, e.g. 99 or -1,
	 * falls back to ANONYMOUS, the same as 0.
	 */
	private AccountType getType(int type) {
		AccountType accountType = AccountType.ANONYMOUS;
		switch (type) {
			case 0:
				accountType = AccountType.ANONYMOUS;
				break;
			case 1:
				accountType = AccountType.REGISTERED;
				break;
			case 2:
				accountType = AccountType.SINA_WEIBO;
				break;
			case 3:
				accountType = AccountType.QQ_WEIBO;
				break;
			case 4: 			
				accountType = AccountType.QQ;
				break;
			case 5:
				accountType = AccountType.ND91;
				break;
			case 6:
				accountType = AccountType.TYPE1;
				break;
			case 7:
				accountType = AccountType.TYPE2;
				break;
			case 8: 
				accountType = AccountType.TYPE3;
				break;
			case 9:
				accountType = AccountType.TYPE4;
				break;
			case 10:
				accountType = AccountType.TYPE5;
				break;
			case 11:
				accountType = AccountType.TYPE6;
				break;
			case 12:
				accountType = AccountType.TYPE7;
				break;
			case 13: 
				accountType = AccountType.TYPE8;
				break;
			case 14:
				accountType = AccountType.TYPE9;
				break;
			case 15:
				accountType = AccountType.TYPE10;
				break;
			default:
				accountType = AccountType.ANONYMOUS;
				break;
		}
		return accountType;
	}
	
	/**
	 * Code 0 is MALE, 1 is FEMALE, and anything else, e.g. 2, is UNKNOW.
	 */
	private Gender getGender(int type) {
		Gender gender = Gender.UNKNOW;
		switch (type) {
			case 0:
				gender = Gender.MALE;
				break;
			case 1:
				gender = Gender.FEMALE;
				break;
			default:
				gender = Gender.UNKNOW;
				break;
		}
		return gender;
	}
}
