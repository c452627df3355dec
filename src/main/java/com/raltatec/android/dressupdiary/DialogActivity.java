/*
 * Shows a dialog-styled screen that explains and requests the external storage read and write
 * permissions, and closes once read access is granted. onCreate hides the widgets, picks the
 * prompt texts by language and installs the first prompt's button. Clicks start PermissionUtil
 * requests, and onRequestPermissionsResult routes system results back to the stored request so its
 * grant or denial callback runs. Granting one permission chains to the other, and a denial shows
 * the second prompt. After a permanent denial the first prompt's button opens the app's settings
 * page, and onResume finishes the activity whenever read access is present.
 */
package com.raltatec.android.dressupdiary;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Just an empty transparent Activity to display a Dialog
 */
public class DialogActivity extends Activity
{

	/**
	 * Used for both the read and the write request, so the code does not tell them apart; routing
	 * depends on mRequestObject.
	 */
	private static final int REQUEST_CODE_STORAGE = 0x02;
	/**
	 * Holds the most recent request, and each ask replaces it. System results are therefore
	 * forwarded to whichever request was made last.
	 */
	private PermissionUtil.PermissionRequestObject mRequestObject;
	public  String mFirstPromptText = "";
	public  String mSecondPromptText = "";
	public  String mButtonText = "";
	/**
	 * Set in onRequestPermissionsResult after a denial the system will no longer ask about. Only
	 * the first prompt's listener reads it.
	 */
	public boolean isShowApplication = false;
    int _Num =1;
	TextView _mTextView1;
	TextView _mTextView2;
	TextView _mButton;
	LinearLayout  _layout1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);  //触摸外部 不可消失
        setContentView(R.layout.activity_dialog);
		// Get reference of widgets from XML layout
		_mTextView1 = (TextView) findViewById(R.id.textView1);
		_mTextView2 = (TextView) findViewById(R.id.textView2);
		_mButton = (TextView) findViewById(R.id.btnOne);
		_layout1 = (LinearLayout) findViewById(R.id.layout1);
		// Everything starts hidden. showFirstPrompt later shows layout1 and textView2, while
		// textView1 stays hidden.
		_mTextView1.setVisibility(View.INVISIBLE);
		_mTextView2.setVisibility(View.INVISIBLE);
		_layout1.setVisibility(View.INVISIBLE);
		// Must run before showFirstPrompt, which reads mFirstPromptText and mButtonText.
		chooseLanguageTexts();
		showFirstPrompt();
	}

	public void chooseLanguageTexts(){
		// A language value of "in" selects the Indonesian texts, and any other value gets the
		// English ones.
		if (Cocos2dxHelper.getCurrentLanguage().equals("in")) {//印尼
			mFirstPromptText= "" +
					"Halo!\n" +
					"Untuk keamanan akun dan kelancaran game Dress Up Diary, sistem membutuhkan izin untuk mengakses beberapa hal di bawah ini:\n"+
					"1. Status perangkat dan informasi jaringan perangkat\n" +
					"2. Penyimpanan eksternal untuk file Dress Up Diary\n" +
					"Terima kasih atas pengertiannya!";
			mSecondPromptText= "" +
					"Halo!\n" +
					"Terima kasih telah mengunduh Dress Up Diary.\n" +
					"Untuk keamanan akun dan kelancaran permainan, harap meninjau izin untuk akses beberapa hal di bawah ini:\n"+
					"1. Status perangkat dan informasi jaringan perangkat\n" +
					"2. Penyimpanan eksternal untuk file Dress Up Diary";
			mButtonText = "Setuju";

		}else{//其他国家
			mSecondPromptText= "Request for permission\n" +
					"\n" +
					"Thank you for installing Dress Up Diary!\n" +
					"To enter the game, please allow these permissions below:\n" +
					"1. Read phone status and phone network information to determine your network status. \n" +
					"2. Read external storage for Dress Up Diary game file";
			mFirstPromptText = "Hello!\n" +
					"As this is your first time in Dress Up Diary, we need to ask you \n" +
					"permissions to write and save game data into the external storage \n" +
					"of your phone.";
			mButtonText = "Allow";

		}
	}

	public void showFirstPrompt(){
		_mTextView2.setText(mFirstPromptText);
		_layout1.setVisibility(View.VISIBLE);
		_mTextView2.setVisibility(View.VISIBLE);
		_mButton.setText(mButtonText);
		_mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Before a permanent denial, a click requests read first, or write when only write
				// is missing. Afterwards it opens the app's settings page instead.
				if (!isShowApplication){
					int checkPermission = ContextCompat.checkSelfPermission(DialogActivity.this,
							Manifest.permission.READ_EXTERNAL_STORAGE);
					// While read is missing the layout stays visible here, whereas the second
					// prompt's listener hides it in the same case.
					if (checkPermission != PackageManager.PERMISSION_GRANTED){
						askReadStorage(true);
					}else {
						//申请外部存储器读写权限
						if (ContextCompat.checkSelfPermission(DialogActivity.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							askWriteStorage(true);
						}
						// Hidden once read is granted, whether or not write still had to be
						// requested.
						_layout1.setVisibility(View.INVISIBLE);
					}
				}
				else {
					showApplicationInfo();
				}
			}
		});
	}

	/**
	 * Shown again after a denial with rationale, using the longer text. This listener never sends the user to
	 * settings, even after a permanent denial.
	 */
	public void showSecondPrompt(){
		_layout1.setVisibility(View.VISIBLE);
		_mTextView2.setText(mSecondPromptText);
		_mButton.setText(mButtonText);
        _mTextView2.setVisibility(View.VISIBLE);
		_mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int checkPermission = ContextCompat.checkSelfPermission(DialogActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE);
				if (checkPermission != PackageManager.PERMISSION_GRANTED){
					askReadStorage(true);
					_layout1.setVisibility(View.INVISIBLE);
				}
				else {
					//申请外部存储器读写权限
					if(ContextCompat.checkSelfPermission(DialogActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED){
						askWriteStorage(true);
					}
					_layout1.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	@Override
	protected void onResume() {
		// Runs after onCreate and again whenever the activity returns to the foreground, such as
		// from the settings page. A granted read permission closes the activity at once, and write
		// is not checked here.
		super.onResume();
		int checkPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		if (checkPermission == PackageManager.PERMISSION_GRANTED) {
			finish();
		}
	}

	/**
	 * A grant here chains to the write request if write is still missing. A denial the system may
	 * still ask about reopens the explanation (see onRequestPermissionsResult).
	 */
	public void askReadStorage(boolean ask) {
		// With ask false nothing is requested.
		if (ask) {
			mRequestObject = PermissionUtil.with(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).onAllGranted(
					new Func() {
						@Override
						protected void call() {
							int checkPermission = ContextCompat.checkSelfPermission(DialogActivity.this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (checkPermission != PackageManager.PERMISSION_GRANTED) {
								askWriteStorage(true);
							} else {
								//有读写文件的权限
								finish();
							}

						}
					}
			).onAnyDenied(new Func() // or onAnyDenied() or onAllDenied()
			{
				@Override
				protected void call() {
					showSecondPrompt();
				}
			})
					.ask(REQUEST_CODE_STORAGE);
		}
	}

	public void showApplicationInfo(){
		// The package name is a fixed literal, so the details page shown is always that package's.
		String packageName="com.raltatec.android.dressupdiary";
		// The general application list is opened only when no activity handles the details intent.
		try {
			//Open the specific App Info page:
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);

		} catch ( ActivityNotFoundException e ) {
			//Open the generic Apps page:
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);

		}
	}

	/**
	 * Mirrors askReadStorage. A grant chains back to the read request if read is still missing and
	 * otherwise finishes, while a denial shows the second prompt. With ask false nothing happens.
	 */
	public void askWriteStorage(boolean ask)
	{
		if (ask){
			mRequestObject = PermissionUtil.with(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE ).onAllGranted(
					new Func() {
						@Override
						protected void call() {
							int checkPermission = ContextCompat.checkSelfPermission(DialogActivity.this,
									Manifest.permission.READ_EXTERNAL_STORAGE);
							if (checkPermission != PackageManager.PERMISSION_GRANTED){
								//没有读取  权限
								askReadStorage(true);

							}else {
								finish();
							}
						}
					}
			).onAnyDenied(new Func() // or onAnyDenied() or onAllDenied()
			{
				@Override
				protected void call() {
					showSecondPrompt();
				}
			})
					.ask(REQUEST_CODE_STORAGE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/*
		* 返回true,表示什么都不执行
		* 返回false,表示按下的事件继续传播执行默认事件处理
		 */
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//监听返回键 然后忽略他
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result decides. Grants are forwarded to PermissionUtil; a denial is
		// forwarded (second text) while the system may still ask, else it marks isShowApplication.
		if (mRequestObject != null && grantResults != null)
		{

			// An empty grantResults array, as when the request is interrupted, takes the denial
			// branch.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} else {
				//使用ActivityCompat.shouldShowRequestPermissionRationale()来获取权限申请结果
				int len = permissions.length;
				for (int i = 0; i < len; i++) {
					String permission = permissions[i];
					if (permission.length() > 0) { //permission 不为空
						// On a permanent denial nothing is forwarded, so neither callback runs and
						// the screen stays as it is. The flag matters only while the first
						// prompt's listener is still installed.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(
								this, permissions[0])) {
							//权限被永久拒绝，需要去应用设置页开启
							isShowApplication = true;
							Log.d("wqeqeqweee","永久拒绝");
						} else {
							// 权限被拒绝，却没点「不再提醒」
							Log.d("wqeqeqweee","单次拒绝");
							mRequestObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
						}
					}
				}
				Log.d("summer","DELIY");
			}
		}
	}
}
