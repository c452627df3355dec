/*
 * Shows a full-width dialog with a WebView that loads a URL by GET or POST as given to
 * newInstance, and takes over some navigations itself. onCreate reads the arguments. onCreateView
 * wires up the progress bar, the navigation handler and the settings, and checks the URL. onResume
 * performs the actual load. SMS actions, mail links, intent: URIs and the top-up thank-you page
 * end in an activity, a chooser or a status dialog, and mFinish then keeps onDismiss from reaching
 * the base class. onDestroy tears down the WebView and blanks the token cookie for the platform
 * domain.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SWebviewAction;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Date;

public class WebViewDialogFragment extends BaseDialogFragment
{
	//	Constants
	public static final String KTag = "WebViewDialogFragment";
    /**
     * These are the keys under which newInstance stores its parameters and onCreate reads them
     * back.
     */
    private static final String KRequestCodeKey = "id.co.raltatec.android.sdk.ui.dialogfragment.request_code";
    private static final String KHttpMethodKey = "id.co.raltatec.android.sdk.ui.dialogfragment.http_method";
    private static final String KUrlKey = "id.co.raltatec.android.sdk.ui.dialogfragment.url";
    private static final String KEnableCacheKey = "id.co.raltatec.android.sdk.ui.dialogfragment.enable_cache";
    private static final String KPostDataKey = "id.co.raltatec.android.sdk.ui.dialogfragment.post_data";
    
    /**
     * These ids are resolved by resource name once, when the class loads.
     */
    private static final int KWebViewId = ViewUtil.getId("wvTopupOther");
    private static final int KProgressBarId = ViewUtil.getId("pbProgressBar");
    
    //	Controls
    private WebView mWebView;
	private WebSettings settings;
    private ProgressBar mProgressBar;
    
    //	Arguments data
    private int mRequestCode;
    private String mUrl;
    private boolean mEnableCache;
    private byte[] mPostData;
    
    /**
     * For request code 11, any redirect whose URL contains this text ends the flow.
     */
    private final String mTopupWebViewEndRedirect = "thankyou";
    /**
     * When this marker appears in a redirect URL, everything after it is URL-encoded JSON
     * describing an SMS action.
     */
    private final String mTakeOverActionMessage = "mg_message:";
    private final String mTakeOverActionCall = "mg_call:";
    private final String mTakeOverActionClipboard = "mg_clipboard:";
    /**
     * mValidUrl is set once the URL passes the http check in onCreateView. mReload asks the next
     * onResume to load the page.
     */
    private boolean mValidUrl = false;
	private boolean mReload = true;
	/**
	 * Any value other than 2 is loaded with GET.
	 */
	private int mHttpMethod = 1; // 1 = GET, 2 = POST
	/**
	 * This is set when a navigation handler closes the flow itself, so onDismiss skips the base
	 * class handling.
	 */
	private boolean mFinish = false;
    
    public static WebViewDialogFragment newInstance(Context aContext, 
    	int aRequestCode, int aHttpMethod, String aUrl, boolean aEnableCache, byte[] aPostData)
	{
    	// aPostData is only sent when aHttpMethod is 2, so it may be null for GET.
    	WebViewDialogFragment dialog = new WebViewDialogFragment();
        Bundle args = layoutArguments(aContext, "web_view");
        args.putInt(KRequestCodeKey, aRequestCode);
        args.putInt(KHttpMethodKey, aHttpMethod);
        args.putString(KUrlKey, aUrl);
        args.putBoolean(KEnableCacheKey, aEnableCache);
        args.putByteArray(KPostDataKey, aPostData);
        
        dialog.setArguments(args);
        return dialog;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the argument fields read below
        // keep their values.
        setRetainInstance(true);
        
        //	Reading the arguments
        Bundle args = getArguments();
        if(args != null) 
        {
        	// Missing keys read back as 0, null or false. A bundle without them behaves as a GET
        	// with no URL, which fails the validity check.
        	mRequestCode = args.getInt(KRequestCodeKey);
        	mHttpMethod = args.getInt(KHttpMethodKey);
        	mUrl = args.getString(KUrlKey);
        	mEnableCache = args.getBoolean(KEnableCacheKey);
        	mPostData = args.getByteArray(KPostDataKey);
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	NLog.d(KTag, "onCreateView");
    	
		super.onCreateView(inflater, container, savedInstanceState);
		
		//	Looking for controls
		mWebView = (WebView)mView.findViewById(KWebViewId);
		// Clearing with true also removes disk files, so every new view starts without cached
		// pages. The cache mode set below only governs later loads.
		mWebView.clearCache(true);
		mProgressBar = (ProgressBar) mView.findViewById(KProgressBarId);
        Drawable draw = getResources().getDrawable(SdkUtils.pbWebViewProgressbarId);
        // The height is in pixels, giving a 5-pixel-high bar.
        mProgressBar.getLayoutParams().height = 5;
        mProgressBar.setProgressDrawable(draw);
        
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                //Make the bar disappear after URL is loaded
                if (progress < 100 && mProgressBar.getVisibility() == View.GONE)
                {
                    // A later load starts below 100 while the bar is GONE, so this brings the bar
                    // back.
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
                if(progress == 100)
                {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
		
        //	Enabling software rendering
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
		if (mWebView != null)
		{
			mWebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					NLog.d(KTag, "redirecting to: " + url);
                    
                    boolean handled = false;
                    
					if (url.contains("ymsgr:"))
					{   // Yahoo Messenger links are swallowed
						handled = true;
					}
					else if (url.contains("mailto:"))
					{
						// Stripping the prefix leaves the address. If nothing remains, handled
						// stays false and the WebView loads the URL itself.
						String email = url.replace("mailto:", "");
	        		    if(!email.isEmpty()){
	        		    	//create the mail intent and call it
	        		    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        		    	emailIntent.setType("plain/text");
	        		    	emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
	        		    	getActivity().startActivity(Intent.createChooser(emailIntent, getString(SdkUtils.msgSendMail)));
	        		    	handled = true;
	        		    }
					}
					else if (url.contains(mTakeOverActionMessage))
					{
						String errorMessage = "";
						
						try
						{
							// The text before the marker is dropped and then every occurrence of
							// the marker is removed. For example,
							// x/mg_message:%7B%22phone%22%3A%22123%22%7D leaves
							// %7B%22phone%22%3A%22123%22%7D, which decodes to {"phone":"123"}.
							String parsedUrl = url.substring(url.indexOf(mTakeOverActionMessage));
							
							NLog.d(KTag, "Success removing unnecessary message: " + parsedUrl);
							
	        		    	// jsonObject Handler
							String jsonValue = parsedUrl.replace(mTakeOverActionMessage, "");
							NLog.d(KTag, "Json value to be parsed: " + jsonValue);
							jsonValue = URLDecoder.decode(jsonValue, "UTF-8");
							NLog.d(KTag, "URLDecode json: " + jsonValue);
							
							Gson gson = new Gson();
							SWebviewAction webviewAction = gson.fromJson(jsonValue, SWebviewAction.class);
							String phone = webviewAction.getPhone();
							String messageBody = webviewAction.getMessage();

							// Both fields must be non-empty. On OK the SMS composer opens and the
							// host activity finishes. On cancel nothing happens, and the page
							// stays put because true is returned.
							if (phone != null && !phone.isEmpty() && messageBody != null && !messageBody.isEmpty())
							{	// show sms confirmation dialog
								handled = true;
								
								ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(
										WebViewDialogFragment.this.getActivity(), 
										WebViewDialogFragment.this.getString(SdkUtils.msgWebviewActionSmsOpenQuestion));
								confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener()
								{
									@Override
									public void onOK() 
									{
										NLog.d(KTag, String.format("Compose sms message to phone: %s "
													+ " with message: %s", phone, messageBody));
										
										SdkUtils.composeSmsMessage(WebViewDialogFragment.this.getActivity(), 
											phone, messageBody);
										
										mFinish = true;
										WebViewDialogFragment.this.getActivity().finish();
									}
				        		
									@Override
									public void onCancel() 
									{
									}
								});
								confirmDialog.showDialog(WebViewDialogFragment.this.getActivity().getFragmentManager());
								// Returning here skips the dismiss and status dialog below while
								// the confirmation is on screen.
								return handled;
							}
							else
							{
								// The default failure text is used unless both fields are empty.
								// In that case the failure format is filled with the two empty
								// values.
								errorMessage = 
									WebViewDialogFragment.this.getString(SdkUtils.msgWebviewActionSmsFailedDefault);
								if (phone.isEmpty() && messageBody.isEmpty())
								{
									errorMessage = String.format(
										WebViewDialogFragment.this.getString(SdkUtils.msgWebviewActionSmsFailed), 
										phone, messageBody);
								}
							}
						}
        	        	catch (Exception e)
        	        	{
        	        		// A decoding or JSON failure reaches here with errorMessage still
        	        		// empty, so the status dialog shows empty text.
        	        		NLog.e(KTag, String.format("Exception occured when process %s action", 
        	        			mTakeOverActionMessage), e);
        	        	}
						
						// Every message-action outcome other than the confirmation path ends here.
						// The WebView dialog closes, mFinish keeps onDismiss from the base class,
						// and a status dialog shows errorMessage.
						mFinish = true;
						WebViewDialogFragment.this.dismiss();
						SdkUtils.showStatusDialog(WebViewDialogFragment.this.getActivity(), 
							errorMessage, true);
						
						handled = true;
					}
					else if (mRequestCode == 11 
							&& url.contains(mTopupWebViewEndRedirect))
					{
						// The page is not loaded. The dialog closes and the top-up thank-you
						// message is shown instead.
						mFinish = true;
						WebViewDialogFragment.this.dismiss();
						SdkUtils.showStatusDialog(WebViewDialogFragment.this.getActivity(), 
							WebViewDialogFragment.this.getString(SdkUtils.msgTopupThankyou), true);
						
						handled = true;
					}
					else if (url.startsWith("intent:"))
					{
						Intent intent = null;
						try 
						{
						    // parseUri builds the intent from the intent: URI. Adding the
						    // browsable category and clearing the component and selector mean only
						    // browsable activities matched by intent filters can receive it, never
						    // a named component.
						    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						    intent.addCategory(Intent.CATEGORY_BROWSABLE);
						    intent.setComponent(null);
						    intent.setSelector(null);
						    
						    if(intent.resolveActivity(getActivity().getPackageManager()) != null)
						    {
						    	getActivity().startActivity(intent);
						    	handled = true;
						    }
						    else
						    {
						        // browser_fallback_url, when the intent: URI carries it, is loaded
						        // in this WebView instead.
						        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						        if(fallbackUrl != null)
						        {
						            mWebView.loadUrl(fallbackUrl);
						            handled = true;
						        }
						        else
						        {
						            //invite to install
						            PackageManager pm = getActivity().getPackageManager();
						            // With no fallback, the store page for the intent's package is
						            // offered when it names one. Otherwise, or if no store app
						            // resolves, this returns false and the WebView tries the URL itself.
						            Intent marketIntent = new Intent("android.intent.action.VIEW")
						                .setData(Uri.parse("market://details?id=" + intent.getPackage()));

						            if(intent.getPackage() != null && marketIntent.resolveActivity(pm) != null)
						            {
						                getActivity().startActivity(marketIntent);
						                handled = true;
						            }
						        }
						    }
						}
						catch (URISyntaxException e)
						{
						    // A malformed intent: URI is logged and false is returned, so the
						    // WebView tries to load it.
						    NLog.e(KTag, String.format("Exception occured when process %s action", 
									mTakeOverActionMessage), e);
						}
					}
					
					return handled;
				}
			});

			settings = mWebView.getSettings();
			// Pages and servers can read this suffix on the default user agent to tell that
			// requests come from this dialog.
			settings.setUserAgentString(settings.getUserAgentString() + " raltatec-sdk");
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			
			// LOAD_NO_CACHE always fetches from the network. LOAD_DEFAULT uses cached content
			// while it is still valid.
			final int cacheMode = (mEnableCache) ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE;
			settings.setCacheMode(cacheMode);
			
			 // Only URLs beginning with http are accepted. Anything else, including null, leaves
			 // mValidUrl false and shows the launch error alert.
			 if (mUrl != null && mUrl.startsWith("http")) 
			 {
				 NLog.d(KTag, "Web view URL is valid - " + mUrl);
				 mValidUrl = true;
				 
				 // getUrl is null on a freshly inflated WebView, so a new view always asks
				 // onResume to load. A view already showing mUrl does not.
				 if (mWebView.getUrl() == null || mUrl.compareTo(mWebView.getUrl()) != 0) 
				 {
					 mReload = true;
				 }
			 } 
			 else 
			 {
				 NLog.e(KTag, "Web view URL is invalid - " + mUrl);
			 }
			 
			 if (!mValidUrl)
			 {
				 String message = getString(SdkUtils.msgLaunchError);
				 SdkUtils.displayAlertDialog(getActivity(), SdkUtils.AlertType.ERROR, message, true);
			 }
		}
		
		return mView;
	}
    
    /**
     * Deletes, under dir and recursively, files and directories last modified before now minus
     * numDays days, and returns how many were deleted. For example, numDays 2 gives a cutoff of
     * now minus 172800000 ms, and 0 removes everything modified before now. A directory is removed
     * only if its own pass left it empty. A null or unreadable dir returns 0. An exception,
     * including listFiles returning null, ends that level's walk and is logged.
     */
    static int clearCacheFolder(final File dir, final int numDays)
	{
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory())
		{
			try
			{
				for (File child : dir.listFiles())
				{
					//first delete subdirectories recursively
					if (child.isDirectory())
					{
						deletedFiles += clearCacheFolder(child, numDays);
					}
					
					// then delete the files and subdirectories in this dir
					//only empty directories can be deleted, so subdirs have been done first
					if (child.lastModified() < new Date().getTime() - numDays * 86400000L)
					{
						if (child.delete())
						{
							deletedFiles++;
						}
					}
				}
			}
			catch (Exception e)
			{
				NLog.e(KTag, String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		
		return deletedFiles;
	}
    
    public static void clearCache(Context context, final int numDays)
	{
		NLog.i(KTag, String.format("Starting cache prune, deleting files older than %d days", numDays));
		
		// The prune covers only the app's internal cache directory. Because it is static, any
		// Context can run it without a dialog.
		int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
		NLog.i(KTag, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
	}
    
    @Override
	public void onResume()
	{
    	super.onResume();
    	NLog.d(KTag, "onResume");
		
		// mReload is cleared after each resume, so later resumes do not reload the page; a new
		// view that has not loaded mUrl sets it again.
		if (mWebView != null && mValidUrl && mReload)
		{
			NLog.d(KTag, String.format("Launching webview with %s request to %s...",
					(mHttpMethod == 2) ? "POST" : "GET", mUrl));
			// POST sends mPostData as the request body.
			if (mHttpMethod == 2) 
			{
				mWebView.postUrl(mUrl, mPostData);
			} 
			else 
			{
				mWebView.loadUrl(mUrl);
			}
		}
		
		mReload = false;
	}
	
	@Override
	protected int adjustWidthSize()
	{
		// This override makes the dialog span the full window width.
		return WindowManager.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void onDestroy()
	{
		NLog.d(KTag, "onDestroy");
		
		// Loading about:blank stops the current page before the history is cleared and the view
		// destroyed. The field is nulled because a destroyed WebView must not be used.
		mWebView.loadUrl("about:blank");
		mWebView.clearHistory();
		mWebView.destroy();
    	
    	mWebView = null;
    	
    	CookieManager cookieManager = CookieManager.getInstance();
    	String domain = String.format(".%s", getPlatform().getDomainName());
    	// The leading dot covers the domain and its subdomains. The token cookie is overwritten
    	// with an empty value, so a later WebView does not send the old one.
    	cookieManager.setCookie(domain, "token=");
    	
		super.onDestroy();
	}
	
	public void showDialog(FragmentManager aFrgMgr)
	{
        show(aFrgMgr, KTag);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// When a handler set mFinish, the base class dismiss handling is skipped. Otherwise it
		// runs as usual.
		if (!mFinish)
		{
			super.onDismiss(dialog);
		}
	}
}
