/*
 * Reacts to an instance ID token refresh by fetching a new GCM token for the sender id kept in the
 * notification config. It then hands the token to the two receivers called below.
 */
package id.co.raltatec.android.sdk.service;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.notification.JNotificationConfig;
import id.co.raltatec.android.notification.facebook.JFacebookTokenListener;

import java.io.IOException;

public class MgInstanceIDListenerService extends InstanceIDListenerService
{
	@Override
    public void onTokenRefresh() 
	{
        NLog.d("MgInstanceIDListenerService", "onTokenRefresh");

        try 
        {
            // Locking on the service object serializes refreshes that reach this same instance.
            synchronized (this) 
            {
            	try
            	{
            		InstanceID instanceID = InstanceID.getInstance(this);
                
            		String senderId = JNotificationConfig.getInstance(getApplicationContext()).getGcmSenderId();
                
            		// getToken blocks for a network round trip. An IOException is only printed, so
            		// neither receiver learns of a token. Other exceptions reach the outer catch
            		// and are logged.
            		String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            		NLog.d("MgInstanceIDListenerService", "notification token=" + token);
            		
            		JFacebookTokenListener.onTokenRefresh(token);
                
            		AppsFlyerLogChannel.setGcmToken(getApplicationContext(), token);
            	}
            	catch (IOException e) 
            	{
            		e.printStackTrace();
            	}
            }
        } 
        catch (Exception ex) 
        {
        	NLog.e("MgInstanceIDListenerService", "Failed to complete token refresh", ex);
        }
    }
}
