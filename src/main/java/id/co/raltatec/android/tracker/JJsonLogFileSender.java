/*
 * Turns rotated log files into one upload. execute takes the static mMutex, then starts a
 * JFileCombiner over every base.N file, joining their contents with commas. mFileCombinerObserver
 * checks the result and wraps the bytes in brackets. doExecute posts them with OkHttp, and
 * mCallback maps the reply to a TError for mObserver. The Authorization header is mAuth when it is
 * set. Otherwise it is built at send time from app, device and session fields plus the setters'
 * values.
 */
package id.co.raltatec.android.tracker;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.Connectivity;
import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.file.JFileCombiner;
import id.co.raltatec.android.file.MFileCombinerObserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects the rotated log files into one JSON array and posts it to mUrl. Every path that ends a
 * send reports to the observer and releases the shared semaphore.
 */
public class JJsonLogFileSender
{
	private static final String KTag = "JJsonLogFileSender";
	private JFileCombiner mFileCombiner;
	/**
	 * Static, so it is shared by every sender instance: a second execute, even on another
	 * instance, blocks until the previous send reaches a branch that releases it.
	 */
	private static Semaphore mMutex = new Semaphore(1);
	private MJsonLogFileSenderObserver mObserver;
	private long mSessionId;
	private byte mSessionStatus;
	private String mAdvertId = "";
	private String mDeviceId = ""; 
	/**
	 * Set just before a send is built and cleared in both HTTP callbacks and in doExecute's catch;
	 * while true, a combiner result with content is not sent.
	 */
	private boolean mSendingLog = false;
	/**
	 * When non-empty it is sent verbatim as the Authorization header; the empty default makes
	 * doExecute generate one per send.
	 */
	private String mAuth  =  "";
	/**
	 * Appended as the last field of the generated header; the setter maps null to "", so the
	 * format never prints "null" here.
	 */
	private String mExtraAuth = "";
	
	private String mLogBaseFilename;
	private Context mContext;
	
	private int mAppId;
	private String mAppName;
	private String mUserId;
	private String mLocaleId;
	
	private final String mUrl;
	
	/**
	 * Runs when the combiner finishes and sorts the outcome: a combiner error is passed through,
	 * null or empty bytes become KErrNotFound, and content is sent.
	 */
	private MFileCombinerObserver mFileCombinerObserver = new MFileCombinerObserver()
	{
		
		@Override
		public void onComplete(JFileCombiner aCombiner, TError aError, byte[] aBytes)
		{
			if ( aError != TError.KErrNone )
			{
				if (mObserver != null)
				{
					NLog.d(KTag, "Something is wrong - aError: " + aError.Number());
					mObserver.onComplete(JJsonLogFileSender.this, aError);
				}
				// Released even when there is no observer, otherwise the next execute would block
				// forever.
				mMutex.release();
			}
			else
			{
				if ( aBytes == null )
				{
					NLog.d(KTag, "Null bytes content found");
					if (mObserver != null)
					{
						mObserver.onComplete(JJsonLogFileSender.this, TError.KErrNotFound);
					}
					mMutex.release();		
				}
				else if ( aBytes.length == 0 )
				{
					NLog.d(KTag, "Zero bytes content found");
					if (mObserver != null)
					{
						mObserver.onComplete(JJsonLogFileSender.this, TError.KErrNotFound);
					}
					mMutex.release();					
				}
				else if ( mSendingLog == false )
				{
					try
					{
						// The combiner joins files with ",", so files holding {"e":1} and {"e":2}
						// become {"e":1},{"e":2}, and the brackets turn that into the array
						// [{"e":1},{"e":2}]. The bytes are decoded with the platform default
						// charset.
						final String result = new String(aBytes);
						final String content = String.format("[%s]", result);
						
						NLog.d(KTag,"Combining complete. Sending with content: " + content);
						
						mSendingLog = true;
						
						doExecute(content);
					}
					catch (OutOfMemoryError e)
					{
						NLog.d(KTag, "OutOfMemoryError raised");
						if (mObserver != null) mObserver.onComplete(JJsonLogFileSender.this, TError.KErrGeneral);
						mMutex.release();	
					}
				}
			}
		}
	
	};

	public JJsonLogFileSender(Context aContext, String aLogBaseFilename, String aUrl, MJsonLogFileSenderObserver aObserver) {
		mContext = aContext;
		mLogBaseFilename = aLogBaseFilename;
		mUrl = aUrl;

		mObserver = aObserver;
	}
	
	public JJsonLogFileSender(Context aContext, String aLogBaseFilename, String aUrl, int aAppId, String aAppName, String aUserId, String aLocaleId, MJsonLogFileSenderObserver aObserver) {
		mContext = aContext;
		mLogBaseFilename = aLogBaseFilename;
		mUrl = aUrl;

		mObserver = aObserver;
		
		mAppName = aAppName;
		mAppId = aAppId;
		mUserId = aUserId;
		mLocaleId = aLocaleId;
	}
	
	/**
	 * OkHttp invokes this on its own background thread, not on the thread that called execute.
	 */
	final Callback mCallback = new Callback() {

	    @Override
	    public void onResponse(Call call, Response response) throws IOException {
	    	
	    	mSendingLog = false;
	    	// Lines are read and appended without their line breaks, so a multi-line reply is
	    	// joined into one string.
	    	InputStream ins = response.body().byteStream();
	        BufferedReader in = new BufferedReader(new InputStreamReader(ins));
	        StringBuilder bodyBuilder = new StringBuilder();
	        String line;
	        try {
	        	while((line=in.readLine()) != null){
	        		bodyBuilder.append(line);
	        	}
	        } catch (IOException e) {
	        	// A body that breaks off is handled as a failed request.
	        	onFailure(call, e);
	        	return;
	        }
	 
	        String body = bodyBuilder.toString();
	        NLog.d(KTag, "mHttpManagerObserver::OnComplete - response.code(): " + response.code());

	        // An empty body is reported as KErrNotFound, so the files stay for the next send.
	        if (body.isEmpty()) {
	        	NLog.d(KTag, "mHttpManagerObserver::OnComplete - response.body is empty");
	        	if (mObserver != null) mObserver.onComplete(JJsonLogFileSender.this, TError.KErrNotFound);
        		mMutex.release();
				return;
	        }
	        
	        NLog.d(KTag, "mHttpManagerObserver::OnComplete - aResponse.Content(): " + body);
			NLog.d(KTag, "mHttpManagerObserver::OnComplete - aResponse.Content().length: " + body.length());
			
			Gson gson = new Gson();
			int error = 0;
			try 
			{
				// The parsed object is only checked, never read; a body that is not a JSON object,
				// such as plain text, throws JsonSyntaxException and ends as KErrCorrupt.
				BaseResponse br = gson.fromJson(body, BaseResponse.class);
				if(br==null)
				{
					// Gson returns null for a body holding a JSON null literal; that case only
					// ends here when the status code is negative, otherwise it falls through to
					// success.
					if(response.code()<0)
					{
						NLog.d(KTag, "exception occurs because of the resulting gson object is null.");
						if (mObserver != null)
						{
							mObserver.onComplete(JJsonLogFileSender.this, TError.KErrNotFound);
						}
						mMutex.release();
						return;
					}
					
				}
			}
			catch (JsonSyntaxException e)
			{
				NLog.d(KTag, "exception occurs because of: " + e.getMessage());

			
				if (mObserver != null)
				{
					mObserver.onComplete(JJsonLogFileSender.this, TError.KErrCorrupt);
				}
				mMutex.release();	
				return;
			}

			NLog.d(KTag, "mHttpManagerObserver::OnComplete - error code: " + error);

			// The HTTP status code is not checked: any non-empty body that parses reports
			// KErrNone, and the tracker's observer then deletes the sent files.
			if (mObserver != null)
			{
				mObserver.onComplete(JJsonLogFileSender.this, TError.KErrNone);
			}
			mMutex.release();
	    }

		@Override
		public void onFailure(Call call, IOException e)
		{
			// Network failures and timeouts are reported as KErrCouldNotConnect.
			mSendingLog = false;
			NLog.d(KTag, "onFailure is called");
			NLog.d(KTag, "IOException: " + e.toString());
			if (mObserver != null) mObserver.onComplete(JJsonLogFileSender.this, TError.KErrCouldNotConnect);
			mMutex.release();
			
		}
	};
	
	/**
	 * Posts the JSON text as raw UTF-8 bytes with a no-cache directive, and the response arrives
	 * later in mCallback. The content type is form-urlencoded, although the body is the unencoded
	 * array.
	 */
	private void doExecute(String aContent)
	{
		NLog.d(KTag, "doExecute");

		Request.Builder req = new Request.Builder();
		try{
			byte[] postDataBytes = aContent.getBytes("UTF-8");

			req.cacheControl(new CacheControl.Builder().noCache().build());

			req.url(mUrl);
			req.post(RequestBody.create(MediaType.parse( "application/x-www-form-urlencoded"), postDataBytes));
			
			String myAuth = "";
			if(mAuth.isEmpty())
			{
				myAuth = generateAuthorizationValue();	
			}
			else
			{
				myAuth = mAuth;
			}
			NLog.d(KTag,"Combining complete. Sending with authorization");
			Headers.Builder headersBuilder = new Headers.Builder();
			headersBuilder.add("Authorization", myAuth);
			req.headers(headersBuilder.build());

			// A new client is built for each send with a 1.5 s connect timeout and 5 s read and
			// write timeouts.
			OkHttpClient okHttp = new OkHttpClient().newBuilder()
					.connectTimeout(1500, TimeUnit.MILLISECONDS)
					.readTimeout(5000, TimeUnit.MILLISECONDS)
					.writeTimeout(5000, TimeUnit.MILLISECONDS)
					.build();
			
			Call call = okHttp.newCall(req.build());

			call.enqueue(mCallback);

		}catch (Exception | OutOfMemoryError e) {
			NLog.d(KTag, "Exception: " + e.getMessage());
			mSendingLog = false;
			if (mObserver != null) mObserver.onComplete(JJsonLogFileSender.this, TError.KErrGeneral);
			mMutex.release();
		}

	}
	
	/**
	 * The fields are concatenated with no separators, followed by a fixed suffix, and the result
	 * is hashed with NCryptoUtils.Md5.
	 */
	private static String generateSignature(String aPackageName, String aAppName, int aVersionCode, String aDeviceId, String aAndroidId,
			String aOsVersion, long aUnixTime)
	{
		String sign = String.format("%s%s%d%s%s%s%dSIGNATURE_SALT", aPackageName, aAppName, aVersionCode, aDeviceId, aAndroidId, aOsVersion, aUnixTime);
		return NCryptoUtils.Md5(sign);
	}
	
	/**
	 * The same tim value goes into both the signature and the tim field. The whole key=value list
	 * is then URL-encoded, so "aid=5;app=X" is sent as "aid%3D5%3Bapp%3DX".
	 */
	private String generateAuthorizationValue()
	{
		String aid = NAppUtils.GetPackageName(mContext);
		int ver = NAppUtils.GetVersionCode(mContext);
		String did = NAppUtils.GetDeviceModel();
		String duid = NAppUtils.GetAndroidId(mContext);
		String osv = String.valueOf(NAppUtils.GetOsVersion());
		long tim = NDateTimeUtils.GetCurrentDateTime();
		
		String key = generateSignature(aid, mAppName, ver, did, duid, osv, tim);
		String con = Connectivity.getNetworkClass(mContext);
		
		
		String authorization = "";
		
		
		try {
			// A null hash is written as the text "null". mExtraAuth follows the trailing
			// semicolon, so with an empty extra value the string ends in ";".
			authorization = URLEncoder.encode(String.format("aid=%d;app=%s;icu=%s;ver=%d;did=%s;uid=%s;osv=android:%s;advid=%s;dvid=%s;new=%d;sid=%d;tim=%d;key=%s;net=%s;%s",
					mAppId, mAppName, mLocaleId, ver, did, mUserId, osv, mAdvertId, mDeviceId, mSessionStatus, mSessionId, tim, (key == null)?"null":key, con, mExtraAuth), "UTF-8");
		} catch (Exception e) {
			// On an encoding failure the empty string is returned and sent as the header value.
			NLog.d(KTag, "Exception raised when encoding authorization");
		}
		
		return authorization;
		
	}
	
	
	public void setUserId(String aUserId) {
		this.mUserId = aUserId;
	}

	/**
	 * Blocks the calling thread until any earlier send has released mMutex. The combiner pattern
	 * selects suffixed names such as base.1 and base.12, leaving the base file itself out.
	 */
	public void execute(byte aSessionStatus, long aSessionId)
	{
		mSessionId = aSessionId;
		mSessionStatus = aSessionStatus;
		mMutex.acquireUninterruptibly();
		mFileCombiner = new JFileCombiner(mContext, mFileCombinerObserver, mLogBaseFilename + "[\\.][0-9]+", ",");
		mFileCombiner.execute();
	}
	
	public void setAdvertId(String aAdvertId)
	{		
		// Null or empty input is ignored and the previous value is kept, so an id cannot be
		// cleared once set.
		if ( aAdvertId != null && !aAdvertId.isEmpty() ) mAdvertId = aAdvertId;
	}
	public void setDeviceId(String aDeviceid)
	{		
		if ( aDeviceid != null && !aDeviceid.isEmpty() ) mDeviceId = aDeviceid;
	}
	
	public void setExtraAuth(String aVal)
	{
		if(aVal==null) mExtraAuth = "";
		else		mExtraAuth = aVal;
	}
	
	public String getExtraAuth()
	{
		return mExtraAuth;
	}
	
	public void setAuth(String aAuth)
	{
		if(aAuth==null) mAuth = "";
		else		mAuth = aAuth;
	}
}
