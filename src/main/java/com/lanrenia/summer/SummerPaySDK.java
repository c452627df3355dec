/*
 * Holds the activity given to init and one registered Lua listener handle for a payment bridge.
 * canMakePurchases reports readyToPurchase as 1 or 0; that flag is never set to true in this
 * class, so it returns 0. The purchase entry points post to the UI thread through mContext, so
 * init must run before them and before any toast. The listener is replaced through
 * addScriptListener and released on the GL thread.
 */
package com.lanrenia.summer;

import android.content.Intent;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SummerPaySDK {

    private static Cocos2dxActivity mContext;
    private static SummerPaySDK gInstance = null;
    private static boolean readyToPurchase = false;
    private static int mListener = 0;
    private final static String TAG = "Summer";

    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    private SummerPaySDK() {}

    public static SummerPaySDK getInstance() {
        if (gInstance == null) {
            gInstance = new SummerPaySDK();
        }
        return gInstance;
    }

    /** Shows an error message as a toast. */
    private static void complain(String message) {
        // complain("timeout") shows a toast reading "pay initial Error: timeout".
        alert("Error: " + message);
    }

    private static void alert(String message) {
        Toast.makeText(mContext, "pay initial " + message, Toast.LENGTH_LONG).show();
    }

    public void init(final Cocos2dxActivity aActivity)
    {
        mContext = aActivity;
    }

    public static int canMakePurchases() {
        return readyToPurchase ? 1 : 0;
    }

    public void destroy() {}

    public static void loadProducts() {
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {


            }
        });
    }

    public static void restore() {
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {

            }
        });
    }

    public static void purchage(final String productId, final String type) {
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {

            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    public static void addScriptListener(int aListener) {
        // The previous handle is released before the new one is stored, so at most one Lua
        // function is held at a time; passing 0 leaves no listener registered.
        removeScriptListener();
        mListener = aListener;
    }

    public static void removeScriptListener() {
        // 0 means no listener is registered. Releasing a Lua function is done on the GL thread;
        // the handle is taken now, so a listener added meanwhile is not the one released.
        if (mListener != 0) {
            final int listener = mListener;
            mListener = 0;
            mContext.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(listener);
                }
            });
        }
    }
}
