/*
 * Main game activity that wires the platform SDKs into the Android lifecycle. onCreate publishes
 * the instance statically, initializes PlatformAPI and the pay SDK, and opens DialogActivity when
 * storage permissions are missing. onActivityResult hands every result to RaltatecAndroidSdk
 * first. It then turns login results (request 1) and top-up results (13 or 9001) into PlatformAPI
 * calls. The other lifecycle callbacks forward to the events logger, and onDestroy ends the whole
 * process.
 */
package com.raltatec.android.dressupdiary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.lanrenia.summer.GameActivity;
import com.lanrenia.summer.IULocationManager;
import com.lanrenia.summer.PlatformAPI;
import com.lanrenia.summer.SummerPaySDK;
import com.github.kayvannj.permission_utils.PermissionUtil;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.core.model.SMember;

import org.go3k.utilities.ZYWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the main android activity
 *
 */
public class AppActivity extends GameActivity {
    private static final int REQUEST_CODE_STORAGE = 2;
    private static String TAG = "AppActivity";
    private PermissionUtil.PermissionRequestObject mRequestObject;
    /**
     * Set in onCreate and read by other classes as the current activity; it is null until then.
     */
    public static AppActivity instance = null;
    /**
     * The same PlatformAPI singleton that getInstance returns, held here for the lifecycle
     * forwarding.
     */
    public static PlatformAPI mainGameSDK = PlatformAPI.getInstance();

    /**
     * 全局的pay sdk 对象。
     */
    SummerPaySDK paySDK = null;
    
    IULocationManager locationMgr = null;

    public int WhereLangUage = 1;
    public String _langaue = "";
    public String _langaue2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ZYWebView.setActivity(this);
        
		// instance is assigned before paySDK.init(instance) so that the pay SDK receives this
		// activity. Any exception in these steps is swallowed, and the steps after the failing one
		// are skipped.
		try {
            instance = this;
            mainGameSDK.init(this);
            paySDK = SummerPaySDK.getInstance();
            paySDK.init(instance);
            showActivityDialog();
        }
		catch (Exception e){

		}
    }

    /**
     * Does not request permissions itself. If either storage permission is missing, it starts
     * DialogActivity and returns.
     */
    public void showActivityDialog() {
        int checkPermissionRead = ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE );
        int checkPermissionWrite = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

        if( ( checkPermissionRead != PackageManager.PERMISSION_GRANTED ) || ( checkPermissionWrite != PackageManager.PERMISSION_GRANTED ) ) {
            Intent intent = new Intent( this, DialogActivity.class );
            startActivity( intent );
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent aData)
    {
        NLog.d(TAG,"Coming from login()" + requestCode);
        // Every result reaches the SDK first, whatever the request code.
        RaltatecAndroidSdk.getInstance(this).onActivityResult(requestCode, resultCode, aData);
        super.onActivityResult(requestCode, resultCode, aData);
        // For login, RESULT_OK with a member reports SUCCESS, while RESULT_OK without a member or
        // RESULT_CANCELED reports FAIL. Any other result code reports nothing.
        if (requestCode == 1) // Login
        {
            NLog.d(TAG,"Coming from login()");
            if (resultCode == Activity.RESULT_OK) // If login success
            {
                // Get member information from intent
                SMember member = RaltatecAndroidSdk.IntentToMember(aData);

                if(member!=null){
                    PlatformAPI.getInstance().loginResult(PlatformAPI.LOGIN_RESULT.SUCCESS,member);
                }
                else{
                    NLog.d(TAG, "Member is null");
                    PlatformAPI.getInstance().loginResult(PlatformAPI.LOGIN_RESULT.FAIL,"Member is null");
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED) // If login fail
            {
                NLog.d(TAG,"Operation is cancelled");
                PlatformAPI.getInstance().loginResult(PlatformAPI.LOGIN_RESULT.FAIL,"Login is cancelled");
            }
        }
        else if(requestCode == 13 || requestCode == 9001) // Topup
        {
            NLog.d(TAG,"coming from topup()");
            JSONObject json_data = new JSONObject();
            try
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    json_data.put("state","success");

                    // The top-up event is sent only when the result carries intent data.
                    if (aData != null)
                    {
                        String iapSku = aData.getStringExtra("id.co.raltatec.android.sdk.topup.sku");
                        String otherParam = aData.getStringExtra("id.co.raltatec.android.sdk.topup.otherParam");

                        int amount = aData.getIntExtra("id.co.raltatec.android.sdk.topup.inGameValue",0);
                        int point = aData.getIntExtra("id.co.raltatec.android.sdk.topup.pointAmount", 0);
                        // Integer division of points by in-game units: 10000 points for 100 units
                        // gives a price of 100, which is sent with currency IDR.
                        int price = point / amount;
                        
                        RaltatecAndroidSdk.getInstance(this).events().onTopup(amount,price,"IDR");

                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    json_data.put("state", "error");
                }

                // Sent for every top-up result. A result code other than OK or CANCELED sends {}
                // with no state.
                PlatformAPI.getInstance().callback(json_data.toString());
            }
            catch (JSONException e)
            {
                NLog.d(TAG,e.toString());
            }
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        View decorView = getWindow().getDecorView();
        if (hasFocus) {
            // setSystemUiVisibility replaces the whole flag set, so both flags are set here and
            // in onResume.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mainGameSDK.eventsLogger.onResume(this,"Summer Game");
        // The same flags as on gaining focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // reloginAway runs on every resume, including the first one after onCreate.
        PlatformAPI.getInstance().reloginAway();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStop undoes these in reverse order: deactivate first, then stop.
        mainGameSDK.eventsLogger.onStart(this);
        mainGameSDK.eventsLogger.onActivateApp(this);
        
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mainGameSDK.eventsLogger.onDeactivateApp(this);
        mainGameSDK.eventsLogger.onStop(this);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // PlatformAPI and the events logger are torn down before the process is ended.
        PlatformAPI.Destroy();
        mainGameSDK.eventsLogger.onDestroy(this);
        // Killing the process here means that destroying this activity ends the whole app, not
        // just this screen.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pause is forwarded without the UI flag reset that onResume applies.
        mainGameSDK.eventsLogger.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }
    
    @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
        return super.onKeyDown(keyCode,event);

	 }
}
