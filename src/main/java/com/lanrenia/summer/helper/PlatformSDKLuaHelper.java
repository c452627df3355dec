/*
 * Static entry points that the game side calls to reach the platform layer. Most methods forward
 * straight to the shared PlatformAPI singleton. switchUser and logout instead post their work to
 * the UI thread of the stored Cocos2dx activity. Purchases are staged: the four user* setters fill
 * static fields, and CallPursechage then passes them to PlatformAPI in one call, so all four must
 * be set first.
 */
package com.lanrenia.summer.helper;

import android.util.Log;

import com.lanrenia.summer.PlatformAPI;
import com.raltatec.android.dressupdiary.AppActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDKLuaHelper  {
    	private static PlatformAPI platformAPI = PlatformAPI.getInstance();
    	/**
    	 * Read once when this class is initialized, so it holds whatever AppActivity.instance was
    	 * at that moment. AppActivity assigns instance in its onCreate.
    	 */
    	private static Cocos2dxActivity cocosActivity =  AppActivity.instance ;

    	public static void switchUser(){
    		cocosActivity.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	PlatformAPI.mainGameSDK.login();
    		    }
    		});
    	}

    	public static void authGameServerSucess(String serverInfo){
    		platformAPI.setServerID(serverInfo);
    	}

    	public static void purchaseBuy(String productId){
    		Log.d("Platform SDK", "purchase");		
    	}
    	
    	public static void setCommomCallBack(int handler){
    	}
    	
    	// Purchase
    	public static String _productId;
    	public static int _callback;
    	public static int _level;
    	public static int _price;
    	
    	/**
    	 * The four staged purchase fields above start as null and 0. They keep their last values
    	 * across purchases until a setter overwrites them.
    	 */
    	public static void userproductId(String productId){
    		_productId = productId;
    	}

    	public static void usercallback(int callback){
    		_callback = callback;
    	}

    	public static void userlevel(int level){
    		_level = level;
    	}

    	public static void userPrice(int price){
    		_price = price;
    	}

    	/**
    	 * Passes the staged callback id first, then the level, product id and price.
    	 */
    	public static void CallPursechage(){
    		platformAPI.set_callBackID(_callback);
    		platformAPI.purchase(_level,_productId, _price);
    	}
    	
    	
    	/**
    	 * Expects {"eventName": name, "eventMsg": {...}}. The name matches case-insensitively, and
    	 * the eventMsg object is serialized back to a string for PlatformAPI. Unknown names are
    	 * ignored, and malformed JSON or a missing key is dropped without any log.
    	 */
    	public static void MessageCenterHandler(String msg){
    		try {
    			JSONObject result_data = new JSONObject(msg);
                String eventName = result_data.getString("eventName");
                JSONObject eventMsg = result_data.getJSONObject("eventMsg");
                if(eventName.equalsIgnoreCase("authGameServerSucess")){
                	platformAPI.setServerID(eventMsg.toString());
                }else if(eventName.equalsIgnoreCase("onCharacterCreationPlatformAPI")){
                	platformAPI.onCharacterCreationPlatformAPI(eventMsg.toString());
                }else if(eventName.equalsIgnoreCase("onUpdateStart")){
                	platformAPI.onUpdateStart(eventMsg.toString());
                }else if(eventName.equalsIgnoreCase("onUpdateFinish")){
                	platformAPI.onUpdateFinish(eventMsg.toString());
                }
    			
    		} catch (JSONException e) {
            }

    	}

    	public static void logout(){
    		cocosActivity.runOnUiThread(new Runnable() {
    		    @Override
    		    public void run() {
    		    	// The login flag is cleared only after silentLogout returns, on the UI thread.
    		    	PlatformAPI.mainGameSDK.silentLogout();
    		    	platformAPI.setisLogin(false);
    		    }
    		});
    	}
    	
    	public static void onAchieveLevelToJava(int level){
    		platformAPI.onAchievelevel(level);
    	}
    	public static void onCompleteTutorial(){
    		platformAPI.onCompleteTutorialToPlatform();
    	}
    	public static void onTopup(){
    		platformAPI.onTopup();
    	}
    	
    	public static void onCharacterCreation(String index){
    		platformAPI.onCharacterCreationPlatformAPI(index);
    	}
    	
    	public static void showLoginViewNoManagementToPlatformAPI(String channelID) {
    		platformAPI.showLoginViewNoManagement(channelID);
    	}
    	
    	public static void DisapperEditBox(){
    		platformAPI.DisapperEditBox();
    	}
		
		public static void notiftReward(String aCharId){
			platformAPI.notiftReward(aCharId);
		}

		public static void CheckAppIncites(String aCharId){
			platformAPI.CheckAppIncites(aCharId);
		}
		
		public static void openAppInvites(String aCharId){
			platformAPI.openAppInvites(aCharId);
		}
		
		public static void takeScreenshot(String aScreenshotInfo){
			platformAPI.takeScreenshot(aScreenshotInfo);
		}
    }
