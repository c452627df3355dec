package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;

public class AboutDialogFragment extends BaseDialogFragment
{
	//	Constants
	public static final String KTag = "AboutDialogFragment";
    
    private final int mImgPlatformId;
    private final int mTxtSdkVersionId;
    private final int mTxtGameVersionId;
    private final int mTxtCopyrightId;
    
    //	Controls
    private ImageView mImgPlatform;
    private TextView mTxtSdkVersion;
    private TextView mTxtGameVersion;
    private TextView mTxtCopyright;
    
    public AboutDialogFragment()
    {
    	// Ids are resolved by name once per instance, before any view exists.
    	mImgPlatformId = ViewUtil.getId("imgPlatform");
    	mTxtSdkVersionId = ViewUtil.getId("txtSdkVersion");
    	mTxtGameVersionId = ViewUtil.getId("txtGameVersion");
    	mTxtCopyrightId = ViewUtil.getId("txtCopyright");
    }
    
    public static AboutDialogFragment newInstance(Context aContext, String aMessage)
	{
    	AboutDialogFragment aboutDialog = new AboutDialogFragment();
        // Creating the fragment through this method puts the layout name into the arguments, which
        // the bare constructor does not.
        aboutDialog.setArguments(layoutArguments(aContext, "popup_raltatec_about"));
        return aboutDialog;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	NLog.d(KTag, "onCreate");
    	
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, keeping its resolved ids. This is
        // why onDestroyView clears the dismiss message.
        setRetainInstance(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// This call must come first, because it fills mView, which every lookup below reads.
		super.onCreateView(inflater, container, savedInstanceState);
		
		//	Looking for ui controls
		mImgPlatform = (ImageView)mView.findViewById(mImgPlatformId);
		mTxtSdkVersion = (TextView)mView.findViewById(mTxtSdkVersionId);
		mTxtGameVersion = (TextView)mView.findViewById(mTxtGameVersionId);
		mTxtCopyright = (TextView)mView.findViewById(mTxtCopyrightId);
		
		//	Set values to controls
		setPlatformLogo(mImgPlatform);
		// The SDK version text is fixed here and passed as the single argument to the format
		// string from resources.
		mTxtSdkVersion.setText(String.format(getString(SdkUtils.msgSdkVersionId), "2.10.8"));
		mTxtGameVersion.setText(String.format(getString(SdkUtils.msgGameVersionId), NAppUtils.GetVersionName(getActivity())));
		mTxtCopyright.setText(getPlatform().getCopyright());
		
		return mView;
	}
    
	@Override
	public void onDestroyView() 
	{
		NLog.d(KTag, "onDestroyView");
		// Clear the dismiss message of the retained dialog
		if ((getDialog() != null) && getRetainInstance())
		{
			// With a retained fragment, the dialog's dismiss message would otherwise be sent when
			// the view is torn down on a configuration change, closing the dialog. Clearing it
			// keeps the dialog open.
			getDialog().setDismissMessage(null);
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void showDialog(FragmentManager aFrgMgr)
	{
        // KTag becomes the fragment tag, so the shown dialog can be found with findFragmentByTag.
        show(aFrgMgr, KTag);
	}
}
