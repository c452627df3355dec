/*
 * Hosts the Cocos2d-x game surface and connects the activity to native code and platform services.
 * onCreate stores the activity in the static instance and in GameManager, and registers it as a
 * network observer, which onDestroy removes again. It then picks orientation and debug behaviour
 * from native flags, loads assets/config.json into GameManager and caches the Wi-Fi address for
 * getLocalIpAddress. Later network changes arrive through onConnected and onDisConnected, which
 * share mDialog, a blocking no-network dialog whose buttons mDialogClickListener handles.
 */
package com.lanrenia.summer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import com.lanrenia.summer.platform.GameManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity implements NetChangeObserver{
	private native static boolean nativeIsLandScape();
	private native static boolean nativeIsDebug();
	/**
	 * Cached address string; it keeps this default until the end of onCreate, and static callers
	 * read it through getLocalIpAddress.
	 */
	static String hostIpAddress = "0.0.0.0";

	/**
	 * Current no-network dialog, shared by the network callbacks and the button listener so that a
	 * later connection can dismiss it.
	 */
	private AlertDialog mDialog;
	
	public static GameActivity instance;
	
	public static GameActivity getGameActivity(){
		if (instance == null) {
			System.out.println("myGameScene is null game Activity is not initial yet");
			return null;
		}
		return instance;
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView(){
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); 
        System.out.println("=========================================onCreate!!!!!!!!!!!!!!");
        GameActivity.instance = this;
        
        GameManager.setActivity(this);
        
    	// 注册网络状态监听器
    	MNetworkStateReceiver.registerNetStateObserver(this);
                
        // Native code decides the orientation; the sensor variants still allow turning between the
        // two landscape or the two portrait directions.
        if(nativeIsLandScape()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {

            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // Only debug builds keep the screen on and check connectivity at startup.
        if (nativeIsDebug()) {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	// With no usable network this dialog cannot be cancelled, and its only button opens
        	// Wi-Fi settings, finishes this activity and exits the process.
        	if(!isNetworkConnected()){
        		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        		alertBuilder.setTitle("Warning");
        		alertBuilder.setMessage("current network not available~~");
        		alertBuilder.setPositiveButton("go setting", new DialogInterface.OnClickListener(){
        			public void onClick(DialogInterface dialog, int which) {
        				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        				finish();
        				System.exit(0);
        		    }
        		});
        		alertBuilder.setCancelable(false);
        		alertBuilder.show();
        	}
        }
        
        // Any failure here, such as a missing asset or malformed JSON, is printed and skipped, so
        // GameManager.setConfigs is not called and startup continues.
        try {    
        	StringBuilder buf=new StringBuilder();
        	InputStream ins = getAssets().open("config.json");
        	
        	if (ins != null) {
	        	BufferedReader bis = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
	        	String str;
	        	// readLine drops the line breaks, so the lines are joined with nothing between
	        	// them before parsing.
	        	while((str = bis.readLine()) != null){
	        	   buf.append(str);
	        	}
	        	bis.close();
	
	                    
	        	JSONObject json = new JSONObject(buf.toString());
	        	
				GameManager.setConfigs(json);
        	}
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        }
        // Read once per onCreate; later network changes do not refresh the cached value.
        hostIpAddress = getHostIpAddress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 注销网络状态监听器
		MNetworkStateReceiver.unRegisterNetStateObserver(this);
	}

	/**
	 * 判断网络连接状态
	 */
	private boolean isNetworkConnected() {
		// Returns true only when there is an active network of type Wi-Fi, mobile or, where the
		// constant exists, Ethernet. A missing service, no active network or any other type gives
		// false.
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {

			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			List<Integer> netWorkTypes = new ArrayList<Integer>();
			netWorkTypes.add(ConnectivityManager.TYPE_WIFI);
			netWorkTypes.add(ConnectivityManager.TYPE_MOBILE);
			// TYPE_ETHERNET is looked up by reflection since it may not exist on every platform version
			try {
				Class<?> cmClass = ConnectivityManager.class;
				Field TYPE_ETHERNET = cmClass.getDeclaredField("TYPE_ETHERNET");
				netWorkTypes.add(TYPE_ETHERNET.getInt(null));
			} catch (NoSuchFieldException e) {
				// ignore
			} catch (IllegalAccessException iae) {
				// An inaccessible field is rethrown unchecked and propagates out of onCreate,
				// rather than Ethernet being treated as absent.
				throw new RuntimeException(iae);
			}

			if (networkInfo != null && netWorkTypes.contains(networkInfo.getType())) {
				System.out.println(networkInfo.getType() + " name" + networkInfo.getTypeName() + " realtype "
						+ ConnectivityManager.TYPE_MOBILE);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	//获取真实的ip地址
		public String getHostIpAddress() {
		    WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		    int ip = wifiInfo.getIpAddress();
		    return ((ip & 0xFF) + "." +
		        ((ip >>>= 8) & 0xFF) + "." +
		        ((ip >>>= 8) & 0xFF) + "." +
		        (ip >>> 8 & 0xFF));
		}

	public static String getLocalIpAddress() {
		return hostIpAddress;
	}

	/**
	 * Returns the external storage root path, or an empty string when that storage is not mounted.
	 */
	public static String getSDCardPath() {
		String sdcard = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = Environment.getExternalStorageDirectory().getPath();
		}
		return sdcard;
	}

	@Override
	public void onConnected(NetType netType) {
		// Any connected type dismisses a showing dialog, while NONET builds and shows a new dialog
		// that cannot be cancelled.
		if(netType != NetType.NONET){
			if(mDialog != null){
				if(mDialog.isShowing()){
					mDialog.dismiss();
				}
			}
		} else {
			mDialog = new AlertDialog.Builder(this)
	        .setCancelable(false)
	        .setTitle("无网络")
	        .setMessage("-_-请确保设备已连接网络，不能就不能继续进行了咧")
	        .create();
			mDialog.setButton("退出", mDialogClickListener);
			mDialog.setButton2("重试", mDialogClickListener);			
			mDialog.show();
		}
	}

	@Override
	public void onDisConnected() {
		// Unlike onConnected, this always shows a new dialog and does not look at an existing one.
		mDialog = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle("无网络")
        .setMessage("-_-请确保设备已连接网络，不能就不能继续进行了咧")
        .create();
		mDialog.setButton("退出", mDialogClickListener);
		mDialog.setButton2("重试", mDialogClickListener);
		mDialog.show();

	}
	/**
	 * One listener serves every no-network dialog: setButton registers the positive button and
	 * setButton2 the negative one, and the handler below tells them apart.
	 */
	private DialogInterface.OnClickListener mDialogClickListener  = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			// The button handling runs on the UI thread, which the retry dialog needs. The pressed
			// dialog is dismissed after it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Negating turns the dialog's negative button constants into positive indices.
					// For example, BUTTON_POSITIVE (-1) becomes 1.
					System.out.println(-which);
					// The first button, registered with setButton, ends the process at once.
					if (-which == 1)
					{
						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
					else if (-which == 2)
					{
						// The second button does not test the network. It swaps in an identical
						// fresh dialog, which stays until onConnected reports a connected type.
						mDialog.dismiss();
						mDialog = null;
						mDialog = new AlertDialog.Builder(GameActivity.this)
				        .setCancelable(false)
				        .setTitle("无网络")
				        .setMessage("-_-请确保设备已连接网络，不能就不能继续进行了咧")
				        .create();
						mDialog.setButton("退出", mDialogClickListener);
						mDialog.setButton2("重试", mDialogClickListener);
						mDialog.show();
					}
				}
			});
			dialog.dismiss();
		}
	};
	
}
