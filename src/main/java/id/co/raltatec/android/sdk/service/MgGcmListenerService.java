/*
 * Turns each incoming GCM message into one status-bar notification, but only when the message's
 * title and body values are both non-empty. The host app's launch intent becomes the tap target,
 * with the whole message bundle attached. An optional img key, matched ignoring case, supplies a
 * picture for a big-picture style. Icons are looked up by name among the app's drawables, and the
 * tone by name among its raw resources. Every notification uses the same id.
 */
package id.co.raltatec.android.sdk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import id.co.raltatec.android.sdk.common.SdkUtils;

public class MgGcmListenerService extends GcmListenerService 
{
    private static final String KTag = "MGSDK.MgGcmListener";
    
    private String mTitleKey = "title";
    private String mBodyKey = "body";
    private String mSmallIconName = "ic_notif";
    private String mBigIconName = "ic_launcher";
    private String mIconFolderName = "drawable";
    private String mNotificationToneName = "tone";
    
    private int mLauncherDrawableResID;
    private int mStatusDrawableResID;

    /**
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs. For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        Log.d(KTag, "onMessageReceived() from " + from);
        
        Context context = getApplicationContext();
        PackageManager packageManager = getPackageManager();
        // The full message bundle goes into the push extra, so the activity that opens on tap can
        // read what was received.
        Intent startActivityIntent = packageManager
            .getLaunchIntentForPackage(context.getPackageName())
            .setAction(Intent.ACTION_VIEW)
            .putExtra("push", data);
        Bitmap notificationImage = null;
        
        String imgUrl = null;
        // Every key is logged, and the last key equal to img in any letter case wins. Title and
        // body below are fetched by exact key.
        for (String key : data.keySet()) 
        {
        	Log.d(KTag, "key=" + key + ", value=" + data.get(key));
        	
        	if (key.equalsIgnoreCase("img"))
        	{
        		imgUrl = data.getString(key);
        	}
        }

        String title = data.getString(mTitleKey);
        String body = data.getString(mBodyKey);
        
        if (title != null && !title.isEmpty() && body != null && !body.isEmpty())
        {
        	if (imgUrl != null && !imgUrl.isEmpty())
        	{	// download picture
        		// The returned bitmap, possibly null, decides below whether the big-picture style
        		// is applied.
        		notificationImage = SdkUtils.getBitmapFromURL(imgUrl);
        	}
        	
        	String packageName = this.getPackageName();
        	Resources resources = null;
        	try
        	{
        		// If the app's resources cannot be read, the method returns and no notification is
        		// shown.
        		resources = packageManager.getResourcesForApplication(packageName);
        	}
        	catch (Exception e)
        	{
        		return;
        	}
    		
    		if (resources != null)
    		{
    			// getIdentifier returns 0 when no drawable with that name exists in this package.
    			mStatusDrawableResID = resources.getIdentifier(mSmallIconName, mIconFolderName, packageName);
    			mLauncherDrawableResID = resources.getIdentifier(mBigIconName, mIconFolderName, packageName);
    		}
        	
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, replacing its
        	// extras with this message's data.
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	        		.setSmallIcon(mStatusDrawableResID)
	        		.setLargeIcon(BitmapFactory.decodeResource(getResources(), mLauncherDrawableResID))
		    		.setContentTitle(title)
		    		.setContentText(body)
		    		.setAutoCancel(true)
		    		.setContentIntent(PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        	
        	if (notificationImage != null)
        	{
        		builder.setStyle(new NotificationCompat.BigPictureStyle()
    		    	.bigPicture(notificationImage)
    		    	.setSummaryText(body));
        	}
        	
        	Uri sound = getNotificationTone(mNotificationToneName);
    		if (sound != null)
    		{
    			builder.setSound(sound);
    		}
        	
        	NotificationManager notificationManager =
    			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		int notificationId = 123; // unique notification id
    		// Because the id is constant, a new message replaces the notification still on screen
    		// instead of adding another.
    		notificationManager.notify(notificationId, builder.build());
        }
    }
    
    /**
     * On API 11 and up this returns an android.resource URI for raw/<name> in this package. Below
     * that it returns null and no sound is set. The URI is built without checking that the raw
     * resource exists. Any exception is logged and also gives null.
     */
    private Uri getNotificationTone(String notificationToneName)
    {
		Uri toneUri = null;
		
		try
		{
			boolean valid = false;
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
			{	// api level 11 = honeycomb = android 3.0
				valid = true;
			}
			
			if (valid)
			{
				Uri defaultNotificationTone = Uri
					.parse("android.resource://" + this.getPackageName() + "/raw/" + notificationToneName);
				
				if ( defaultNotificationTone == null )
				{
					valid = false;
				}
				
				if ( !valid )
				{
					try
					{
						defaultNotificationTone = Settings.System.DEFAULT_NOTIFICATION_URI;
					}
					catch (Exception e)
					{
					}
				}
				
				toneUri = defaultNotificationTone;
				Log.d(KTag, "toneUri=" + toneUri);
			}
		}
		catch (Exception e)
		{
			Log.e(KTag, "Tone not found");
		}
		
		return toneUri;
    }
}
