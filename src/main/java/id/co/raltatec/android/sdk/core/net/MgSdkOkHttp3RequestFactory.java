/*
 * Builds signed HTTP requests for the SDK's backend, sends them with OkHttp and hands each result
 * to a listener on the main thread. getInstance creates one shared instance and derives the
 * endpoint URLs from the platform's API address. Each public request method fills an ordered
 * parameter map and passes it through signParams, which adds app id, timestamp and an MD5 sign.
 * The method then posts the map as a form, sends it as a GET query, or returns it as a signed URL
 * string. Every send goes through okHttp, which attaches the headers from getHeaders, picks a
 * client by its timeouts and enqueues the call.
 */
package id.co.raltatec.android.sdk.core.net;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.NNetUtils;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Callers get a Call back so they can cancel it. Once cancelled, no queued result reaches the
 * listener, because every main-thread delivery checks isCanceled first.
 */
public class MgSdkOkHttp3RequestFactory
{
    private final static String KTag = "MGSDK.MgSdkOkHttp3Request";
    /**
     * Set once by getInstance and not cleared anywhere in this class, so the first context passed
     * in stays bound for the life of the process.
     */
    private static MgSdkOkHttp3RequestFactory mInstance = null;

    /**
     * Gets the HTTP status code and the raw body bytes. Failures arrive as statusCode -1 with a
     * one-byte zero array, so callers must check the code before parsing the body.
     */
    public interface MOkHttpListener
    {
        void OnOkComplete(int statusCode, byte[] content);
    }

    /**
     * Only POST changes how the request is built. GET leaves the OkHttp builder at its default
     * method, and its parameters are already in the URL.
     */
    private enum HttpMethod
    {
        GET, POST
    }

    /**
     * Base client that is never used directly. getClient and getBillingClient each derive a new
     * client from it per request through newBuilder.
     */
    private OkHttpClient mOkHttpClient;
    /**
     * Application context, used for preferences, manifest data and app version lookups, so the
     * singleton does not depend on one screen's context.
     */
    private final Context mContext;
    private final Activity mActivity;

    private final static String KContentTypeHeader = "Content-Type";
    private final static String KContentTypeValue = "application/x-www-form-urlencoded";
    private final static String KCacheControl = "Cache-Control";
    private final static String KAnalyticsAuthHeaderName = "Analytics-Auth";
    private final static String KAnalyticsUserHeaderName = "Analytics-User";
    private final static String KAuthorizationHeaderName = "Authorization";
    private final static String KVersionHeaderName = "MGSDK-Version";
    /**
     * Sixteen placeholders filled in order by constructVersionHeader. versionCode is the only %d,
     * so it must stay an int; every other slot takes %s.
     */
    private final static String KVersionHeaderTemplate = "versionName=%s; versionCode=%d; pid=%s; gver=%s; gverid=%s; loc=%s; did=%s; dmid=%s; dbid=%s; dpid=%s; osv=%s; osvid=%s; uid=%s; svr=%s; tim=%s; advid=%s";

    /**
     * The context is cast to Activity, so the first caller of getInstance must pass an Activity or
     * the cast throws ClassCastException.
     */
    private MgSdkOkHttp3RequestFactory(Context context)
    {
        mActivity = (Activity) context;
        mContext = context.getApplicationContext();

        mOkHttpClient = new OkHttpClient();
    }

    /**
     * Lazily creates the singleton on the first call. Later calls return it unchanged and ignore
     * their context argument, including its platform's API address.
     */
    public static MgSdkOkHttp3RequestFactory getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new MgSdkOkHttp3RequestFactory(context);

            // The endpoint URL fields stay null until this runs, so the instance is only usable
            // through getInstance.
            String apiAddress = ManifestData.getPlatform(context).getApiAddress();

            mInstance.initApiAddress(apiAddress);
        }

        return mInstance;
    }

    /**
     * Each path is appended directly to the host, so the API address must not end with a slash.
     * For host H, KMgAuthenticationUrl becomes H + "/member/auth".
     */
    private void initApiAddress(String apiAddress)
    {
        KHost = apiAddress;
        KMgTokenAuthenticationUrl = KHost + "/member";
        KMgMemberProfileUrl = KHost + "/member/profile";
        KMgAuthenticationUrl = KHost + "/member/auth";
        KFbAuthenticationUrl = KHost + "/member/facebook";
        KGpAuthenticationUrl = KHost + "/member/googleplus";
        KAkAuthenticationUrl = KHost + "/member/fbAccountKit";
        KRegistrationUrl = KHost + "/member/register";
        KPasswordResetRequestUrl = KHost + "/member/forgotpassword";
        KUpdateCredentialsUrl = KHost + "/member/credentials/update";
        KGetSecretQuestionUrl = KHost + "/member/getSecretQuestion";
        KMgContactSupportUrl = KHost + "/member/support";
        KMgTopupHistoryUrl = KHost + "/member/topupHistory";
        KMgBindFacebookUrl = KHost + "/member/bindFacebook";
        KMgBindAccountKitUrl = KHost + "/member/bindFbAccountKit";
        KMgAppInvitesInitUrl = KHost + "/member/invite/init";
        KMgAppInvitesExecuteUrl = KHost + "/member/invite/execute";
        KServerListUrl = KHost + "/game/server/list";
        KServerSelectionUrl = KHost + "/game/server/login";
        KClientUpdateCheckUrl = KHost + "/game/client/update";
        KMgInitSdkRequestUrl = KHost + "/game/init";
        KMgInstallGameRequestUrl = KHost + "/game/install";
        KMgNotifyRewardRequestUrl = KHost + "/game/reward";
        KMgCheckRewardAvailableRequestUrl = KHost + "/game/checkReward";
        KMgNotifyRewardSuccessRequestUrl = KHost + "/game/checkReward/success";
        KTopupInitiationRequestUrl = KHost + "/billing/topup/init";
        KExpressTopupRequestUrl = KHost + "/billing/topup/express";
        KBillingRatesRequestUrl = KHost + "/billing/rates";
        KTopupOtherWebUrl = KHost + "/billing/product/other";
        KMgFetchSupportedChannelUrl = KHost + "/billing/product/channels";
        KSupportedDialingCodeRequestUrl = KHost + "/cashout/countrycodes";
        KCashOutOperatorRequestUrl = KHost + "/cashout/operators";
        KExecuteCashOutRequestUrl = KHost + "/cashout/execute";
        KLineAuthenticationUrl = KHost + "/member/line";
        KMgEULAUrl = KHost + "/game/eula";
    }

    /**
     * Rebuilt on every request, so the user id, server id, timestamp and advertising id reflect
     * the preferences at send time. Any exception yields null instead of a partial header.
     */
    private String constructVersionHeader()
    {
        String result = null;

        try
        {
            SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mContext);

            // These are the SDK's own version values, fixed in code. They are separate from the
            // game's version, which comes from the package below.
            String versionName = "2.10.8";
            int versionCode = 95;
            String productId = Long.toString(ManifestData.getProductId(mContext));

            String gameVersionName = NAppUtils.GetVersionName(mContext);
            int gameVersionCode = NAppUtils.GetVersionCode(mContext);

            String locale = Locale.getDefault().getCountry();
            String deviceManufacturer = Build.MANUFACTURER;
            String deviceModel = Build.MODEL;
            String deviceBrand = Build.BRAND;
            String deviceProduct = Build.PRODUCT;
            // Uses the name of the VERSION_CODES field at position SDK_INT in the reflected field
            // array. If SDK_INT is out of range, the lookup throws, and the catch below turns the
            // whole header into null.
            String osVersion = android.os.Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
            String osVersionId = String.valueOf(android.os.Build.VERSION.SDK_INT);
            String userId = Long.toString(pref.loadLastUserId());
            String serverId = Long.toString(pref.loadLastServerId());
            // Converted to seconds with rounding. For example, 1234567 becomes 1234.567, which
            // rounds to 1235.
            String currentTime = String.valueOf(Math.round((double)NDateTimeUtils.GetCurrentDateTime() / 1000));
            String advertisingId = pref.loadAdvertisingId();

            // The values are positional, so their order must match the template: did gets the
            // model, dmid the manufacturer, dbid the brand and dpid the product. gameVersionCode
            // is an int but fills a %s slot.
            result = String.format(KVersionHeaderTemplate, versionName, versionCode, productId, gameVersionName, gameVersionCode, locale, deviceModel, deviceManufacturer, deviceBrand, deviceProduct, osVersion, osVersionId, userId, serverId, currentTime, advertisingId);
            NLog.d(KTag, "version: " + result);
        }
        catch (Exception e)
        {
            // Any failure, including the reflection lookup or a preference read, lands here and
            // makes the method return null.
            NLog.e(KTag, "Failed to extract version from manifest.", e);
            result = null;
        }

        return result;
    }

    /**
     * Built fresh for each request, so the version header's timestamp is per call. The same
     * version string is used as both the MGSDK-Version header and the Authorization header.
     */
    private Headers getHeaders()
    {
        String version = constructVersionHeader();
        // The analytics auth value is URL-decoded before it goes into the header, whereas
        // postTopupInitiationRequestPckg sends it undecoded as a form parameter.
        String analyticsAuth = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
        String analyticsUser = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();

        Headers.Builder headerBuilder = new Headers.Builder()
            .add(KContentTypeHeader, KContentTypeValue)
            .add(KVersionHeaderName, version)
            .add(KAnalyticsAuthHeaderName, URLDecoder.decode(analyticsAuth))
            .add(KAnalyticsUserHeaderName, analyticsUser)
            .add(KCacheControl, "no-cache")
            .add(KAuthorizationHeaderName, version)
        ;
        return headerBuilder.build();
    }

    /**
     * The default profile allows 15 s to connect, 20 s to read and 10 s to write, with the HTTP
     * cache disabled. Clients from newBuilder share the base client's connection pool and
     * dispatcher.
     */
    private OkHttpClient getClient()
    {
        NLog.d(KTag, "set connection timeout: 15000ms");
        return mOkHttpClient
            .newBuilder()
            .connectTimeout(15000L, TimeUnit.MILLISECONDS)
            .readTimeout(20000L, TimeUnit.MILLISECONDS)
            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
            .cache(null)
            .build();

    }

    /**
     * The billing profile allows 20 s to connect and 120 s to read, for slow payment backends.
     * okHttp uses it only for the express top-up URL.
     */
    private OkHttpClient getBillingClient()
    {
        NLog.d(KTag, "set connection timeout: 15000ms");
        return mOkHttpClient
            .newBuilder()
            .connectTimeout(20000L, TimeUnit.MILLISECONDS)
            .readTimeout(120000L, TimeUnit.MILLISECONDS)
            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
            .cache(null)
            .build();

    }

    /**
     * Convenience overload for GET: there is no form body, because GET parameters have already
     * been encoded into aUrl.
     */
    private Call okHttp(HttpMethod aMethod, String aUrl, String aLastUpdate,
                              Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        return okHttp(aMethod, aUrl, null, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * The central send path for every request in this class. It builds the request, chooses a
     * client, enqueues the call and turns each outcome into exactly one listener call per path,
     * except when the listener itself throws.
     */
    private Call okHttp(HttpMethod aMethod, final String aUrl, Map<String, String> aParams, String aLastUpdate,
                              Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        Call call = null;

        try
        {

            Request.Builder req = new Request.Builder();
            // A POST needs a non-null aParams. A null map throws here, which the outer catch turns
            // into an immediate -1 callback and a null return.
            if(aMethod == HttpMethod.POST)
            {
                FormBody.Builder formBody = new FormBody.Builder();
                for (Map.Entry<String, String> param : aParams.entrySet())
                {
                    NLog.d(KTag, "params: " + param.getKey());
                    formBody.add(param.getKey(), param.getValue());
                }

                req.post(formBody.build());
            }

            // FORCE_NETWORK, the no-cache header and the null cache set on the clients together
            // keep every answer coming from the server.
            req
                .url(aUrl)
                .headers(getHeaders())
                .cacheControl(CacheControl.FORCE_NETWORK);

            
            final Request request = req.build();
            // Captured before enqueueing so that both callbacks can log the full round-trip time.
            final long startTime = System.currentTimeMillis();

            // Express top-up requests use the client with longer timeouts
            if(aUrl == KExpressTopupRequestUrl)
            	call = getBillingClient().newCall(request);
            else
            	call = getClient().newCall(request);
            
            // OkHttp runs these callbacks on its own worker thread. The handler below moves every
            // listener call onto the main thread.
            call.enqueue(new Callback()
            {
                // Bound to the main looper, so listener code can touch the UI directly.
                final Handler mainHandler = new Handler(Looper.getMainLooper() );

                @Override
                public void onFailure(Call call, final IOException e)
                {
                	long end = System.currentTimeMillis();
                	NLog.d(KTag, "response time: " + (end - startTime));
                    NLog.d(KTag, "onFailure: " + aUrl);
                    NLog.d(KTag, "IOException: " + e.toString());
                    e.printStackTrace();

                    // With a null listener, the failure is only logged and nothing is posted.
                    if(aListener != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A call its screen cancelled at destroy is not answered.
                                if (!call.isCanceled())
                                    aListener.OnOkComplete(-1, new byte[1]);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException
                {
                	long end = System.currentTimeMillis();
                	NLog.d(KTag, "response time: " + (end - startTime));
                    NLog.d(KTag, "onResponse: " + aUrl);
                    NLog.d(KTag, "statusCode: " + response.code());
                    NLog.d(KTag, "isSuccessful: " + response.isSuccessful());
                    NLog.d(KTag, "message: " + response.message());
                    NLog.d(KTag, "header: ");

                    // Dumps every response header to the debug log. The values are not used
                    // otherwise.
                    for (Iterator<Map.Entry<String, List<String>>> it = response.headers().toMultimap().entrySet().iterator(); it.hasNext(); )
                    {
                        final Map.Entry<String, List<String>> entry = it.next();
                        NLog.d(KTag, "  " + entry.getKey() + "=" + entry.getValue().toString());
                    }

                    // The status code and the whole body are read here on the worker thread, so
                    // the main thread never reads from the network.
                    if(aListener != null)
                    {
                    	try
                		{
                    		final int code = response.code();
                            final byte[] body = response.body().source().readByteArray();
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                	// A call that was cancelled after its response arrived is
                                	// dropped without notifying the listener.
                                	if (call.isCanceled())
                                		return;
                                	// If the listener throws, it is called a second time with -1
                                	// and a one-byte array, so a listener can see two calls for
                                	// one request.
                                	try
                                    {
    	                                aListener.OnOkComplete(code, body);
                                    }
                                    catch (Exception e)
                                	{
                                	 NLog.d(KTag, "Exception1: " + e.getMessage());
                                	 aListener.OnOkComplete(-1, new byte[1]);
                                	}
                                }
                            });
                		}
                		catch (Exception e)
                		{
                			NLog.d(KTag, "Exception2: " + e.getMessage());
                			mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!call.isCanceled())
                                        aListener.OnOkComplete(-1, new byte[1]);
                                }
                            });
                		}
                    }
                }
            });
        }
        catch (Exception e)
        {
            NLog.d(KTag, "okHttpGet Exception: " + aUrl);
            NLog.d(KTag, "Exception: " + e.toString());
            e.printStackTrace();
            call = null;

            if(aListener != null)
            {
                aListener.OnOkComplete(-1, new byte[1]);
            }
        }

        return call;
    }

    /**
     * GET with no query string, used for plain URLs such as images.
     */
    private Call okHttpGet(String aUrl, final MOkHttpListener aListener)
    {
        return okHttpGet(aUrl, null, aListener);
    }

    private Call okHttpGet(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener)
    {
        return okHttpGet(aUrl, aParams, null, null, aListener);
    }

    private Call okHttpGet(String aUrl, Map<String, String> aParams, String aLastUpdate,
                              Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
        // Signed parameters are appended as a query. For example, {a:"x y"} turns base into
        // base?a=x+y&, with a trailing ampersand.
        if (aParams != null)
        {
            aUrl = String.format("%s?%s", aUrl, processGetParams(aParams));
        }
        NLog.d(KTag, "okHttpGet: " + aUrl);
        return okHttp(HttpMethod.GET, aUrl, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * Short form with no last-update value and no extra authorization parameters.
     */
    private Call okHttpPost(String aUrl, Map<String, String> aParams, final MOkHttpListener aListener)
    {
        return okHttpPost(aUrl, aParams, null, null, aListener);
    }
    
    private Call okHttpPost(String aUrl, Map<String, String> aParams, String aLastUpdate,
                            Map<String, String> aAdditionalAuthorizationParam, final MOkHttpListener aListener)
    {
    	NLog.d(KTag, "okHttpPost: " + aUrl);
        return okHttp(HttpMethod.POST, aUrl, aParams, aLastUpdate, aAdditionalAuthorizationParam, aListener);
    }

    /**
     * Builds a URL for the caller to open elsewhere; no request is sent. The query keeps the map's
     * insertion order and ends with an ampersand.
     */
    private String getSignedUrl(String aUrl, LinkedHashMap<String, String> aParamList)
    {
        return String.format("%s?%s", aUrl, processGetParams(aParamList));
    }

    /**
     * Joins the entries as name=value& in iteration order, URL-encoding only the values as UTF-8.
     * For example, {a:"1", b:"x y"} gives "a=1&b=x+y&". A null or empty map gives "".
     */
    private String processGetParams(Map<String, String> aParamList)
    {
        String iParams = "";

        if (aParamList != null)
        {
            Iterator<Map.Entry<String, String>> iterator = aParamList.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, String> iData = iterator.next();
                String iParamStr = "";
                try
                {
                    String name = iData.getKey();
                    // Entries with an empty name are skipped entirely.
                    if (!"".equals(name))
                    {
                        String value = iData.getValue();
                        // A null value is sent as the text "null". That matches signParams, where
                        // string concatenation also turns a null value into "null", so the
                        // signature still agrees with the query.
                        if (value == null)
                        {
                            value = "null";
                        }
                        iParamStr = String.format("%s=%s&", name, URLEncoder.encode(value, "UTF-8"));
                        iParams += iParamStr;
                    }
                } catch (UnsupportedEncodingException e)
                {
                }
            }
        }

        return iParams;
    }

    // Adds app id, timestamp and an MD5 signature over the parameter values, timestamp and app secret
    private static LinkedHashMap<String, String> signParams(Context aContext, LinkedHashMap<String, String> aParams)
    {
        // A null map is returned as it is. Otherwise the caller's map is modified in place and the
        // same object is returned.
        if (aParams != null)
        {
            String currentTime = String.valueOf(Math.round((double)NDateTimeUtils.GetCurrentDateTime() / 1000));

            String plainText = "";
            // The signature covers the values only, in insertion order, so reordering the put
            // calls in a request method changes the sign the server must reproduce.
            for (Map.Entry<String, String> iData : aParams.entrySet())
            {
                plainText += iData.getValue();
            }
            String advertisingId = SharedPreferencesManager.getInstance(aContext).loadAdvertisingId();
            // When an advertising id is stored, it is both sent as advert_id and appended to the
            // signed text. When none is stored, neither happens.
            if(advertisingId != null && !advertisingId.isEmpty())
            {
                aParams.put("advert_id", advertisingId);
                plainText += advertisingId;
            }
            plainText += currentTime;
            plainText += ManifestData.getAppSecret(aContext);
            // app_id and timestamp are added after the plaintext is built, so app_id is sent but
            // not signed. The timestamp is signed through the plaintext.
            aParams.put("app_id", ManifestData.getAppId(aContext));
            aParams.put("timestamp", currentTime);
            // For {token:"abc"}, advertising id "d", timestamp T and secret S, the sign is
            // Md5("abc" + "d" + T + S). The secret itself is never put into the parameters.
            String sign = NCryptoUtils.Md5(plainText);
            aParams.put("sign", sign);
        }

        return aParams;
    }

    /**
     * Logs under a postReadCount label while sending a token sign-in to the member endpoint.
     */
    public Call postMgTokenAuthenticationRequestPckg(String aMgToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", aMgToken);

        params = signParams(mContext, params);

        NLog.d(KTag, "postReadCount: " + KMgTokenAuthenticationUrl);
        return okHttpPost(KMgTokenAuthenticationUrl, params, aListener);
    }
    
    /**
     * Username and password are sent as form fields and are also part of the signed plaintext.
     */
    public Call postMgAuthenticationRequestPckg(String aUsername, String aPassword, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("username", aUsername);
        params.put("password", aPassword);

        params = signParams(mContext, params);

        return okHttpPost(KMgAuthenticationUrl, params, aListener);
    }

    /**
     * A Facebook access token plus the product id as ref_product. The Google and LINE variants
     * below build the same map for their own endpoints.
     */
    public Call postFbAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("access_token", aAccessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KFbAuthenticationUrl, params, aListener);
    }

    public Call postGpAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("access_token", aAccessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KGpAuthenticationUrl, params, aListener);
    }

    public Call postLineAuthenticationRequestPckg(String aAccessToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("access_token", aAccessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KLineAuthenticationUrl, params, aListener);
    }

    /**
     * Registration signs username, password, email and product id, in that order.
     */
    public Call postRegistrationRequestPckg(String aUsername, String aPassword, String aEmail, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("username", aUsername);
        params.put("password", aPassword);
        params.put("email", aEmail);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

        params = signParams(mContext, params);

        return okHttpPost(KRegistrationUrl, params, aListener);
    }

    public Call postServerListRequestPckg(String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpPost(KServerListUrl, params, aListener);
    }

    /**
     * char_name is only added when it is non-null, so it takes part in the signature only when
     * present. char_level is always sent.
     */
    public Call postServerSelectionRequestPckg(long aServerId, String aCharId, String aCharName, long aLevel, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("server_id", String.valueOf(aServerId));
        params.put("char_id", aCharId);
        if(aCharName != null)
        {
            params.put("char_name", aCharName);
        }

        params.put("char_level", String.valueOf(aLevel));
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpPost(KServerSelectionUrl, params, aListener);
    }

    public Call postClientUpdateCheckRequestPckg(MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        // platform is sent as "1". version is the game's own version code, not the SDK's.
        params.put("platform", String.valueOf(1));
        params.put("version", String.valueOf(NAppUtils.GetVersionCode(mContext)));
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KClientUpdateCheckUrl, params, aListener);
    }

    public Call postPasswordResetRequestPckg(String aEmail, String aSecretQuestionId, String aAnswer, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("email", aEmail);
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

        // The secret question id and answer are optional. Leaving both null sends a reset request
        // with only email and product id.
        if(aSecretQuestionId != null)
        {
            params.put("question_id", aSecretQuestionId);
        }

        if(aAnswer != null)
        {
            params.put("question_answer", aAnswer);
        }

        params = signParams(mContext, params);

        return okHttpPost(KPasswordResetRequestUrl, params, aListener);
    }

    public Call postTopupInitiationRequestPckg(long aServerId, short aPaymentChannelId, String aToken, int aValue, String aSku, String aOtherParam, MOkHttpListener aListener)
    {
        // The device IP address and the two analytics values are added only when present. The
        // analytics auth value goes in as returned, without the URL-decoding that getHeaders
        // applies.
        String ipAddr = NNetUtils.GetIpAddress();

        String analyticsAuth = RaltatecAndroidSdk.getEvents().getAnalyticsAuthHeader();
        String analyticsUser = RaltatecAndroidSdk.getEvents().getAnalyticsUserParameter();

        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("server_id", String.valueOf(aServerId));
        params.put("channel_id", String.valueOf(aPaymentChannelId));
        params.put("token", aToken);

        if(ipAddr != null)
        {
            params.put("ip_address", ipAddr);
        }

        params.put("rate_id", String.valueOf(aValue));

        if(aSku != null)
        {
        	params.put("sku", aSku);
        }

        if(aOtherParam != null)
        {
            params.put("params", aOtherParam);
        }

        if(analyticsAuth != null)
        {
            params.put("analytics_auth", analyticsAuth);
        }

        if(analyticsUser != null)
        {
            params.put("analytics_user", analyticsUser);
        }

        params = signParams(mContext, params);

        return okHttpPost(KTopupInitiationRequestUrl, params, aListener);
    }

    /**
     * Posted with the billing client's 120 s read timeout, because the URL field is passed
     * straight through to okHttp. reference is optional.
     */
    public Call postExpressTopupRequestPckg(String aTxnId, String aReference, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("txn_id", aTxnId);

        if(aReference != null) {
            params.put("reference", aReference);
        }

        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpPost(KExpressTopupRequestUrl, params, aListener);
    }

    public Call getBillingRates(int aPaymentChannelId, String aToken, String aSku, String aOtherParam, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

        // A channel id of zero means no channel filter, and the parameter is left out.
        if(aPaymentChannelId != 0)
        {
            params.put("channel_id", String.valueOf(aPaymentChannelId));
        }

        params.put("token", aToken);
        
        if(aSku != null)
        {
            params.put("sku", aSku);
        }
        
        if(aOtherParam != null)
        {
            params.put("params", aOtherParam);
        }

        params = signParams(mContext, params);

        return okHttpPost(KBillingRatesRequestUrl, params, aListener);
    }

    /**
     * Returns a signed URL string instead of sending a request. The timestamp inside it is the
     * time this method ran.
     */
    public String getUserProfileWebUrl(SupportedPlatforms.Platform platform,String token)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return getSignedUrl(KMgMemberProfileUrl, params);
    }

    /**
     * Same parameter set and signing as the profile URL, aimed at the support page.
     */
    public String getContactSupportWebUrl(SupportedPlatforms.Platform platform, String token)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return getSignedUrl(KMgContactSupportUrl, params);
    }

    /**
     * Same parameter set and signing as the profile URL, aimed at the top-up history page.
     */
    public String getTopupHistoryWebUrl(SupportedPlatforms.Platform platform,String token)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", token);
        params = signParams(mContext, params);

        return getSignedUrl(KMgTopupHistoryUrl, params);
    }

    /**
     * Despite its name, this method posts a request and does not return a URL. char_level and
     * amount are sent only when greater than zero; sku and params only when non-null.
     */
    public Call getTopupOtherWebUrl(Context aContext,SupportedPlatforms.Platform platform, long aServerId, String aToken, String aSku, String aOtherParam, int amount, int charLevel, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(aContext)));
        params.put("server_id", String.valueOf(aServerId));
        params.put("token", aToken);
        
        if(charLevel > 0)
        {
            params.put("char_level", String.valueOf(charLevel));
        }
        
        if(amount > 0)
        {
            params.put("amount", String.valueOf(amount));
        }
        
        if(aSku != null)
        {
	        params.put("sku", aSku);
        }
        
        if(aOtherParam != null)
        {
	        params.put("params", aOtherParam);
        }
        
        params = signParams(mContext, params);

        return okHttpPost(KTopupOtherWebUrl, params, aListener);
    }

    /**
     * Every field is sent even when null, in which case it is signed and posted as the text
     * "null".
     */
    public Call postUpdateCredentialsRequestPckg(String aUsername, String aPassword, String aEmail, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("username", aUsername);
        params.put("password", aPassword);
        params.put("email", aEmail);
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpPost(KUpdateCredentialsUrl, params, aListener);
    }

    public Call postUpdateLineCredentialsRequestPckg(String aUsername, String aEmail, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("username", aUsername);
        params.put("email", aEmail);
        params.put("token", aToken);
        // change_password is sent as "false", so this update carries no password field.
        params.put("change_password", String.valueOf(false));

        params = signParams(mContext, params);

        return okHttpPost(KUpdateCredentialsUrl, params, aListener);
    }

    /**
     * The map is empty, so only the optional advertising id, the timestamp and the secret are
     * signed.
     */
    public Call postSecretQuestionPckg(MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params = signParams(mContext, params);
        return okHttpPost(KGetSecretQuestionUrl, params, aListener);
    }

    public Call postSupportedChannelsPckg(SupportedPlatforms.Platform platform, long aServerId, String aToken, String aSku, String aOtherParam, String market, Map<String, String> criterias, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("site", platform.getKey());
        params.put("platform", "android");
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));

        // Only the "level" and "description" keys of criterias are read, and "level" is sent under
        // the name criteria. Other keys are ignored.
        if(criterias != null && criterias.size() > 0)
        {
            String criteria = criterias.get("level");
            String description = criterias.get("description");

            if(criteria != null)
            {
                params.put("criteria", criteria);
            }

            if(description != null)
            {
                params.put("description", description);
            }
        }

        params.put("token", aToken);
        
        if(aSku != null)
        {
        	params.put("sku", aSku);
        }
        
        if(aOtherParam != null)
        {
        	params.put("params", aOtherParam);
        }

        // market is sent only when it is non-empty. server_id is always added last, which fixes
        // its place in the signed text.
        if(market!=null && market.length()>0)
        {
            params.put("market", market);
        }

        params.put("server_id", String.valueOf(aServerId));

        params = signParams(mContext, params);
        return okHttpPost(KMgFetchSupportedChannelUrl, params, aListener);
    }

    /**
     * Sent as GET, so the signed parameters, including the access token, travel in the query
     * string built by okHttpGet.
     */
    public Call getBindFacebookRequestPckg(String aAccessToken, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("access_token", aAccessToken);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpGet(KMgBindFacebookUrl, params, aListener);
    }

    /**
     * Also a GET, with the authorization code, method and token in the query string.
     */
    public Call getBindFbAccountKitRequestPckg(String aAuthorizationCode, String aMethod, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("authorization_code", aAuthorizationCode);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("method", aMethod);
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpGet(KMgBindAccountKitUrl, params, aListener);
    }

    /**
     * The sign-in variant of the account-kit flow is a POST and carries no session token.
     */
    public Call postLoginAccountKitRequestPckg(String aAuthorizationCode, String aMethod, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("authorization_code", aAuthorizationCode);
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("method", aMethod);
        params = signParams(mContext, params);

        return okHttpPost(KAkAuthenticationUrl, params, aListener);
    }

    public Call postSupportedDialingCodePckg(String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("token", aToken);
        params = signParams(mContext, params);

        return okHttpPost(KSupportedDialingCodeRequestUrl, params, aListener);
    }

    /**
     * Dialing code and phone are always added, even when null.
     */
    public Call postCashOutOperatorPckg(String aToken, String aDialingCode, String aPhoneNumber, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("dialing_code", aDialingCode);
        params.put("phone", aPhoneNumber);
        params.put("token", aToken);

        params = signParams(mContext, params);
        return okHttpPost(KCashOutOperatorRequestUrl, params, aListener);
    }

    /**
     * Sends sku instead of phone details and posts to the same operator endpoint as
     * postCashOutOperatorPckg.
     */
    public Call postCheckCashOutRatePckg(String aToken, String aSku, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("sku", aSku);
        params.put("token", aToken);

        params = signParams(mContext, params);
        return okHttpPost(KCashOutOperatorRequestUrl, params, aListener);
    }

    public Call postExecuteCashOutRequestPckg(long aServerId, String aToken, String aDialingCode, String aPhoneNumber, String aTransactionId, String aSku, MOkHttpListener aListener)
    {
        // The IP address is optional; the remaining fields are always added in this fixed order.
        String ipAddr = NNetUtils.GetIpAddress();
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params.put("server_id", String.valueOf(aServerId));
        params.put("token", aToken);

        if(ipAddr != null)
        {
            params.put("ip_address", ipAddr);
        }

        params.put("dialing_code", aDialingCode);
        params.put("phone", aPhoneNumber);
        params.put("dev_txn_id", aTransactionId);
        params.put("sku", aSku);

        params = signParams(mContext, params);
        return okHttpPost(KExecuteCashOutRequestUrl, params, aListener);
    }

    /**
     * aPromoCode is sent as inviter_id. char_id and serial_number are added only when non-empty.
     */
    public Call postRegisterAppInviteEventRequestPckg(String aServerId, String aCharId, String aPromoCode, String aToken, String aSerialNumber, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("token", aToken);
        params.put("server_id", aServerId);

        if(aCharId != null && !aCharId.isEmpty())
        {
            params.put("char_id", aCharId);
        }

        params.put("inviter_id", aPromoCode);
        if(aSerialNumber != null && !aSerialNumber.isEmpty())
        {
            params.put("serial_number", aSerialNumber);
        }
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgAppInvitesExecuteUrl, params, aListener);
    }

    /**
     * aServerId is unboxed by Long.toString, so passing null throws NullPointerException here,
     * before any request exists and outside okHttp's catch.
     */
    public Call postAppInviteDataRequestPckg(Long aServerId, String aCharId, String aToken, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("token", aToken);
        params.put("server_id", Long.toString(aServerId));

        if(aCharId != null && !aCharId.isEmpty())
        {
            params.put("char_id", aCharId);
        }

        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgAppInvitesInitUrl, params, aListener);
    }

    public Call postMgInstallDataRequestPckg(String installCampaign, String installSource, String deviceModel, String deviceManufacturer, String deviceBrand, String deviceProduct, int osVersionCode, String osVersionName, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        // A missing or empty campaign or source is reported as "organic".
        if(installCampaign != null && !installCampaign.isEmpty())
            params.put("ref_campaign", installCampaign);
        else
            params.put("ref_campaign", "organic");

        if(installSource != null && !installSource.isEmpty())
            params.put("ref_source", installSource);
        else
            params.put("ref_source", "organic");

        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));

        if(deviceModel != null && !deviceModel.isEmpty())
            params.put("device_model", deviceModel);

        if(deviceManufacturer != null && !deviceManufacturer.isEmpty())
            params.put("device_manufacturer", deviceManufacturer);

        if(deviceBrand != null && !deviceBrand.isEmpty())
            params.put("device_brand", deviceBrand);

        if(deviceProduct != null && !deviceProduct.isEmpty())
            params.put("device_product", deviceProduct);

        params.put("os_version_code", String.valueOf(osVersionCode));
        // String.valueOf turns a null osVersionName into "null". Empty device fields are left out,
        // as the checks above show.
        params.put("os_version_name", String.valueOf(osVersionName));

        params = signParams(mContext, params);
        
        return okHttpPost(KMgInstallGameRequestUrl, params, aListener);
    }

    public Call postMgInitializationRequestPckg(MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return okHttpPost(KMgInitSdkRequestUrl, params, aListener);
    }

    public Call postNotifyRewardRequestPckg(long aServerId, String aCharId, String aToken, String aRewardType, String aParams, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("token", aToken);
        params.put("server_id", Long.toString(aServerId));

        if(aCharId != null && !aCharId.isEmpty())
        {
            params.put("char_id", aCharId);
        }

        // aParams is sent only when it is non-empty. type and reward_id are always added, even
        // when null.
        if(aParams != null && !aParams.isEmpty())
        {
            params.put("params", aParams);
        }

        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", aRewardType);

        params = signParams(mContext, params);
        return okHttpPost(KMgNotifyRewardRequestUrl, params, aListener);
    }

    public Call postCheckRewardAvailableRequestPckg(long aServerId, String aCharId, String aToken, String aRewardType, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("token", aToken);
        params.put("server_id", Long.toString(aServerId));

        if(aCharId != null && !aCharId.isEmpty())
        {
            params.put("char_id", aCharId);
        }

        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", aRewardType);

        params = signParams(mContext, params);
        return okHttpPost(KMgCheckRewardAvailableRequestUrl, params, aListener);
    }

    public Call postNotifyRewardSuccessRequestPckg(long aServerId, String aCharId, String aToken, String aRewardType, String aRewardId, MOkHttpListener aListener)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();
        params.put("token", aToken);
        params.put("server_id", Long.toString(aServerId));

        if(aCharId != null && !aCharId.isEmpty())
        {
            params.put("char_id", aCharId);
        }

        params.put("ref_product", Long.toString(ManifestData.getProductId(mContext)));
        params.put("type", aRewardType);
        params.put("reward_id", aRewardId);

        params = signParams(mContext, params);
        return okHttpPost(KMgNotifyRewardSuccessRequestUrl, params, aListener);
    }

    /**
     * Fetches an arbitrary URL unsigned, yet still sends the full SDK header set, including the
     * version-based Authorization header.
     */
    public Call getImageRequestPckg(String aUrl, MOkHttpListener aListener)
    {
        return okHttpGet(aUrl, aListener);
    }

    /**
     * A signed EULA page URL, built with only site and product id before signing.
     */
    public String getEULAWebUrl(SupportedPlatforms.Platform platform)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<String,String>();

        params.put("site", platform.getKey());
        params.put("product_id", Long.toString(ManifestData.getProductId(mContext)));
        params = signParams(mContext, params);

        return getSignedUrl(KMgEULAUrl, params);
    }

    /**
     * A placeholder that initApiAddress overwrites during getInstance. It is never used before
     * that.
     */
    private String KHost = "https://api.vendor.example/v1";
    /**
     * All of these stay null until initApiAddress runs.
     */
    private String KMgTokenAuthenticationUrl, KMgAuthenticationUrl, KFbAuthenticationUrl, KGpAuthenticationUrl, KAkAuthenticationUrl,
            KRegistrationUrl, KPasswordResetRequestUrl, KUpdateCredentialsUrl, KGetSecretQuestionUrl, KMgMemberProfileUrl, KMgContactSupportUrl,
            KMgTopupHistoryUrl, KMgBindFacebookUrl, KMgBindAccountKitUrl, KMgAppInvitesInitUrl, KMgAppInvitesExecuteUrl, KMgEULAUrl, KMgInstallGameRequestUrl,
            KServerListUrl, KServerSelectionUrl, KClientUpdateCheckUrl, KMgInitSdkRequestUrl, KMgNotifyRewardRequestUrl, KMgNotifyRewardSuccessRequestUrl,
        	KMgCheckRewardAvailableRequestUrl, KTopupInitiationRequestUrl, KExpressTopupRequestUrl, KBillingRatesRequestUrl, KMgFetchSupportedChannelUrl, KSupportedDialingCodeRequestUrl, KCashOutOperatorRequestUrl,
            KExecuteCashOutRequestUrl, KTopupOtherWebUrl;

    private String KLineAuthenticationUrl;
}
