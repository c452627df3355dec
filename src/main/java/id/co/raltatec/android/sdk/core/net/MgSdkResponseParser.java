/*
 * Turns a raw response body into an object of the requested class with Gson. It returns null
 * instead of throwing when the bytes are null, empty or not valid JSON for that class.
 */
package id.co.raltatec.android.sdk.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NLog;

public final class MgSdkResponseParser
{
	private static final String KTag = "MGSDK.MgSdkResponseParser";
	
	private MgSdkResponseParser()
	{
	}
	
    public static <T> T ToResponse(final byte[] aResponse, Class<T> aClass)
    {
    	NLog.d(KTag, "ToResponse: " + aClass.getName());
    	
    	T response = null;
    	
        if (aResponse == null)
        {
        	NLog.e(KTag, "aResponse=null");
        }
        else if (aResponse.length == 0)
        {
        	NLog.e(KTag, "aResponse.length==0");
        }
        else
        {
        	NLog.d(KTag, "aResponse.length=" + aResponse.length);
        	
        	Gson gson = new Gson();
        	try 
    		{
        		// The bytes are decoded with the platform default charset. A body that is the JSON
        		// literal null also yields null. Only syntax errors are caught here.
        		response = gson.fromJson(new String(aResponse), aClass);
    		}
    		catch (JsonSyntaxException e)
    		{
    			NLog.e(KTag, e.getMessage());
    		}
        }
        
        return response;
    }
}
