/*
 * Drives the SDK sign-in screen and runs all of its UI as a chain of dialog fragments over a blank
 * layout. onCreate reads the launching intent's extras into the request code, flags and mode
 * fields. It then either shows a verify dialog for updating credentials or calls onInitComplete
 * directly, which routes by request code to a server dialog, a web view, automatic login or the
 * welcome dialog. Each open method checks isDialogAlreadyOpened, wires click and dismiss
 * listeners, dismisses the tracked dialog, shows the new one and stores it in mOpenedDialog.
 * AccountManager reports results back through this activity's listener methods, which either
 * finish with RESULT_OK and a login result intent or open the next dialog.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.MgSdkIntentFactory;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AccountManagerListener;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManagerListener;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.ui.adapter.AccountListAdapter;
import id.co.raltatec.android.sdk.ui.dialogfragment.AccountListDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ForgotPasswordDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RaltatecLoginDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RegistrationDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ServerDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.VerifyDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.WelcomeDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a helper for managing welcome screen of mg sdk.
 */
public class RaltatecWelcomeActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
		InitializationManagerListener, AccountManagerListener, AccountListAdapter.AccountListAdapterListener,
		SmartlockManagerListener {

	/**
	 * Used as the NLog tag and also passed as the screen name to the SDK events onResume call.
	 */
	private static final String KTag = "MGSDK.WelcomeActivity";

	/**
	 * Obtained in onCreate, so it is null before then; it loads and removes the saved shared
	 * accounts.
	 */
	private SharedSettingsManager mSharedSettingsMgr;
	
	private InitializationManager mInitMgr;
	
	/**
	 * Created with this activity as its listener, so results arrive in onSuccess, onFailed,
	 * onBindFacebookFailed, onGetSecretQuestion, onResetSuccess and the credential callbacks.
	 */
	private AccountManager mAccountMgr;
	
	/**
	 * Rebuilt every time the account list dialog opens; this activity is its listener, so item
	 * actions come back as doLoginAccount and doDeleteAccount.
	 */
	private AccountListAdapter mAccountAdapterList;
	
	/**
	 * Replaced by loadSharedAccount in onCredentialRetrieved and openAccountListDialog. The
	 * adapter is built over this same list, so a removal in doDeleteAccount followed by
	 * notifyDataSetChanged updates the shown grid.
	 */
	private List<SAccount> mAccounts = new ArrayList<>();
	
	/**
	 * The one dialog the open methods track: each dismisses it, shows its own dialog and then
	 * stores that dialog here. Web views never replace it.
	 */
	private DialogFragment mOpenedDialog;

	/**
	 * Read from the intent in onCreate, 0 when absent; it selects the route in onInitComplete,
	 * openInitializationUI, onFailed and the login dialog's dismiss handler.
	 */
	private int mRequestCode;

	/**
	 * Passed unchanged to WelcomeDialogFragment.newInstance.
	 */
	private int mFlags = 0;

	/**
	 * mUpdateCredentialsMode and mIsFullScreen come from the intent. mShowFullScreen is set when
	 * two or more saved accounts are found. mDoLoginAccount is set when exactly one is logged in
	 * automatically; onResume, onFailed and the login dialog's dismiss handler read them.
	 */
	private boolean 
		mUpdateCredentialsMode = false,
		mIsFullScreen = false,
		mShowFullScreen = false,
		mDoLoginAccount = false;
	
	/**
	 * The account most recently given to doLoginAccount, kept even when null. onFailed passes it
	 * to the login dialog on KErrPermissionDenied.
	 */
	private SAccount mAccount = null;

	private int imageClickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NLog.d(KTag, "onCreate(savedInstanceState) called");
		
		super.onCreate(savedInstanceState);
		
		// Managers are fetched before the intent is read because the verify dialog path below
		// already calls mAccountMgr.
		mSharedSettingsMgr = SharedSettingsManager.getInstance(this);
		mInitMgr = InitializationManager.getInstance(this);
		mAccountMgr = AccountManager.getInstance(this, this);

		Intent intent = getIntent();
		// Without extras every field keeps its default (request code 0, flags 0, not full screen,
		// not update mode), which ends in the welcome dialog.
		if ( intent != null && intent.getExtras() != null) {
			mRequestCode = intent.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0);
			mFlags = intent.getIntExtra("id.co.raltatec.android.sdk.login.enabledflags", 0);
			mIsFullScreen = intent.getBooleanExtra("id.co.raltatec.android.sdk.login.fullscreen", false);
			
			mUpdateCredentialsMode = intent.getBooleanExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", false);
			// This path returns before setContentView and before onInitComplete, so only the
			// verify or registration dialog is shown over the activity.
			if ( mUpdateCredentialsMode ) {
				NLog.d(KTag, "LoginSource = " + mPrefsManager.loadLoginSource());
				// bypass if login method is line
				if ( mPrefsManager.loadLoginSource().equals("line") ) {
					// View mode 27 makes the registration submit call doUpdateCredentials rather
					// than register a new account.
					openRegistrationDialog(27);
					return;
				}

				String message = "";
				// Only request codes 9 and 23 give the verify dialog a top-up message; any other
				// code passes the initial value unchanged.
				if ( mRequestCode == 9 || mRequestCode == 23) {
					message = getString(SdkUtils.lblNeedTopupVerification);
				}

				VerifyDialogFragment verifyDialog = VerifyDialogFragment.newInstance(this, message);
				verifyDialog.setVerifyDialogFragmentClickListener(new VerifyDialogFragment.VerifyDialogFragmentClickListener() {
					@Override
					public void onVerifyFacebook() {
						// The loading dialog stays up until a callback hides it, for example
						// onBindFacebookFailed.
						showConnectingToPlatformDialog(false);
						mAccountMgr.doBindFacebookAccount();
					}

					@Override
					public void onVerifyEmailAndPassword() {
						// View mode 26 also submits through doUpdateCredentials.
						openRegistrationDialog(26);
					}
				});
				verifyDialog.showDialog(getFragmentManager());
				return;
			}
		}
		
		
		// A blank layout; everything the user sees is drawn by dialog fragments on top of it.
		setContentView(ViewUtil.getLayoutId(this, "activity_blank"));
		
		showConnectingToPlatformDialog(false);	
				
		// Continue as if initialization has succeeded
		onInitComplete(TError.KErrNone, null);
	}
	

	/**
	 * onInitComplete callback
	 */
	@Override
	public void onInitComplete(TError aError, String aMessage) {
		NLog.d(KTag, "onInitComplete - called");

		// On failure a connection problem status is shown and install data is sent through
		// mInitMgr with this activity.
		if(aError != TError.KErrNone) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.lblConnectionProblem), false);
			mInitMgr.doSendInstallData(this);

		} else {
			// Hides the loading dialog shown in onCreate before choosing the next screen.
			hideLoadingDialog();

			// Request codes 3, 12, 16 and 24 each open a single screen. The web views for 12, 16
			// and 24 finish the activity when dismissed.
			if ( mRequestCode == 3 ) {
				ServerDialogFragment popupDialog = ServerDialogFragment.newInstance(this);
				popupDialog.showDialog(getFragmentManager());

			} else if ( mRequestCode == 12 ) {
				openUserProfileWebView();

			} else if ( mRequestCode == 16 ) {
				openContactSupportWebView(true);

			} else if ( mRequestCode == 24 ) {
				openTopupHistoryWebView(true);

			} else {
				// When the SDK reports that it is asking for storage permissions, the UI is not
				// opened here. It opens later from onRequestPermissionsResult, in the branch for
				// request codes other than 15.
				if (!RaltatecAndroidSdk.getInstance(this).askingForStoragePermissions(this)) {
					NLog.d(KTag, "openInitializationUI");
					openInitializationUI();
				}
			}
		}
	}

	private void openInitializationUI() {
		// Request code 17 attempts login without user input; every other code opens the welcome
		// dialog.
		if ( mRequestCode == 17 ) {
				doAutomaticLogin();
		} else {
			openWelcomeDialog();
		}
	}

	private void doAutomaticLogin() {
		NLog.d(KTag, "doAutomaticLogin()");
		showConnectingToPlatformDialog(false);
		
		// Cleared so that onResume, which needs it true, does not reopen the welcome dialog while
		// this login is running.
		mShowFullScreen = false;
		String lastToken = mPrefsManager.loadMgToken();
		// A saved token is tried first. Otherwise onCredentialRetrieved is called directly with
		// KErrGeneral and code 19, which goes on to the saved-account and play-now logic.
		if ( lastToken != null && lastToken.length() > 0) {
			// Login with saved token which previously used
			NLog.d(KTag, "Authenticate account");
			mAccountMgr.doAuthenticatePlayNowToken(lastToken, mPrefsManager.loadLoginSource());
			
		} else {
			NLog.d(KTag, "retrieveSmartlockCredentials()");
			onCredentialRetrieved(TError.KErrGeneral, null, 19);				
		}
	}

	@Override
	public void onSuccess(TError aError, String aMessage, SMember aMember) {
		NLog.d(KTag, "onSuccess() called");

		// Line temporary guest still needs credentials
		if ( aMember.getLoginSource().equals("line") && aMember.isTemporaryGuest() ) {
			openRegistrationDialog(27);
		} else {
			finishWelcomeActivity();
		}
	}

	@Override
	public void onFailed(TError aError, String aMessage) {
		NLog.d(KTag, "onFailed() called. Error: " + aError.Number() + ".\n Message: " + aMessage);
		hideLoadingDialog();

		// KErrPermissionDenied reopens the login dialog prefilled with mAccount; exitOnBack is
		// mDoLoginAccount. It then falls through to the status dialog with aMessage.
		if ( aError == TError.KErrPermissionDenied) {
			openMGLoginDialog(mAccount, mDoLoginAccount);

		} else if ( aError == TError.KErrGeneral) {
			// Only under request code 17 does KErrGeneral offer a retry that reruns
			// doAutomaticLogin. With any other code it falls through to the generic status dialog.
			if ( mRequestCode == 17) {
				StatusDialogFragment statusDialog = StatusDialogFragment
						.newInstance(this, getString(SdkUtils.msgRetryConnect), false);
				statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
					@Override
					public void onOK() {
						doAutomaticLogin();
					}
				});
				statusDialog.showDialog(getFragmentManager());
				return;
			}

		} else if ( aError == TError.KErrAbort || aError == TError.KErrNotFound ) {
			NLog.d(KTag, "aError: " + aError + " - KMgSmartlockRetrieveRequestCode");
			openWelcomeDialog();
			return;

		}

		// Reached by KErrPermissionDenied, by KErrGeneral outside request code 17, and by every
		// error not handled above.
		SdkUtils.showStatusDialog(this, aMessage, false);

	}

	@Override
	public void onBindFacebookFailed(TError aError, String aMessage) {
		NLog.d(KTag, "onBindFacebookFailed() called. Error: " + aError.Number() + ".\n Message: " + aMessage);
		hideLoadingDialog();

		// KErrAlreadyExists shows the server's message; any other error shows the generic bind
		// failure. Pressing OK always continues to registration in mode 26.
		StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(this,
				aError != TError.KErrAlreadyExists ? getString(SdkUtils.msgFbBindFailed) : aMessage, false);
		statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
			@Override
			public void onOK() {
				openRegistrationDialog(26);
			}
		});
		statusDialog.showDialog(getFragmentManager());

	}

	/**
	 * Handle reset password related platform callbacks
	 */ 
	@Override
	public void onGetSecretQuestion(TError aError, String aEmail, ArrayList<SSecretQuestion> aSecretQuestionList) {
		hideLoadingDialog();
		// If the forgot-password dialog is already tracked, this refreshes it in place with the
		// email and questions instead of opening a new one.
		openForgetPasswordDialog(aEmail, aSecretQuestionList);
		
	}

	@Override
	public void onResetSuccess(TError aError, String aMessage) {
		hideLoadingDialog();
		
		// The login dialog opens first, so the status dialog with aMessage appears above it.
		openMGLoginDialog();
		
		SdkUtils.showStatusDialog(this, aMessage, false);
	
	} // Handle reset password related to platform callback api

	@Override
	public void onCredentialDeleted(TError aError, Credential aCredential) {
		NLog.d(KTag, "onCredentialDeleted() called");
	}

	@Override
	public void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode) {
		
		NLog.d(KTag, "onCredentialRetrieved() called");
		
		// Only request codes 19 and 18 are handled; any other code does nothing.
		if ( aRequestCode == 19) {
			if ( aError == TError.KErrNone ) {
				NLog.d(KTag, "Login with smartlock credentials");
				// On success aCredential must be non-null; its password is sent as the token, with
				// "smartlock" as the login source.
				mAccountMgr.doAuthenticatePlatformLogin(aCredential.getPassword(), "smartlock");
				
			} else {
				mAccounts = mSharedSettingsMgr.loadSharedAccount(true);
				
				if (mAccounts != null && mAccounts.size() > 0) {
					// With exactly one saved account, mDoLoginAccount is set before the login, so
					// a later failure or dismiss of the login dialog can end the activity. The
					// loop runs once.
					if (mAccounts.size() == 1) {
						NLog.d(KTag, "Automatic Authenticate");
						
						mDoLoginAccount = true;
						
						for (SAccount account : mAccounts) {
							doLoginAccount(account);
						}
						
					} else {
						NLog.d(KTag, "Found more than 2 account already registered. Open normal login.");
						// With two or more accounts, mShowFullScreen lets onResume reopen the
						// welcome dialog when in full-screen mode.
						mShowFullScreen = true;
						openWelcomeDialog();
					}
				} else {
					// With no saved accounts, the stored play-now token is tried only when read
					// permission is not granted. If permission is granted or no token exists, a
					// new play-now login starts with true.
					if (!SdkUtils.isPermissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						NLog.d(KTag, "No Account found and READ_EXTERNAL_STORAGE denied, " +
								"login with last play now preferences");
						String playNowToken = mPrefsManager.loadPlayNowToken();
						if (playNowToken != null && playNowToken.length() > 0) {
							NLog.d(KTag, "Play now token available");
							mAccountMgr.doAuthenticatePlayNowToken(playNowToken, mPrefsManager.loadLoginSource());
							return;
						}
					}
					NLog.d(KTag, "Automatic Register Play Now");
					mAccountMgr.doPlayNowLogin(true);
				}
			}
			
		} else if ( aRequestCode == 18) {
			if ( aError == TError.KErrNone ) {
				aCredential.getId();
			}
		}
	}

	@Override
	public void onCredentialStored(TError aError, Credential aCredential) {
		NLog.d(KTag, "onCredentialStored() called");
		
		// A stored credential ends the flow with RESULT_OK.
		finishWelcomeActivity();
	}

	/**
	 * Back is ignored while the full screen welcome dialog is shown.
	 */
	@Override
	public void onBackPressed() {
		NLog.d(KTag, "onBackPressed() Called");

		if ( mIsFullScreen && mOpenedDialog instanceof  WelcomeDialogFragment) {
			// Do nothing here
		} else {
			// In update mode, back asks for confirmation instead of finishing at once.
			if (mUpdateCredentialsMode) {
				confirmAbandonUpdateCredentials();
			} else {
				super.onBackPressed();

				// Pending AccountManager tasks are cancelled before the cancelled result is set,
				// so no late callback can reopen a dialog.
				mAccountMgr.cancelAllTask();

				setResult(RESULT_CANCELED);
				finish();
			}
		}
	} // end onBackPressed

	/**
	 * Cancels pending tasks, returns the last saved member as the RESULT_OK intent, and greets the
	 * user with the last saved full name formatted into msgWelcomeUsername.
	 */
	private void finishWelcomeActivity() {
		mAccountMgr.cancelAllTask();
		
		Intent i = MgSdkIntentFactory.GetLoginResultIntent(mPrefsManager.loadLastMember());

		setResult(RESULT_OK, i);

		hideLoadingDialog();

		SdkUtils.showTopToast(this,
				String.format(getString(SdkUtils.msgWelcomeUsername), mPrefsManager.loadLastFullname()));
		finish();
	}

	/**
	 * Removes the tracked dialog, leaving the field for the caller to overwrite.
	 */
	private void dismissOpenedDialog() {

		NLog.d(KTag, "dismissOpenedDialog() called.");

		if (mOpenedDialog != null) {
			NLog.d(KTag, "mIsFullScreen: " + mIsFullScreen + ", mOpenedDialog: " + mOpenedDialog.getClass());

			// A full-screen welcome dialog stays underneath whatever dialog opens next.
			if ( mIsFullScreen && mOpenedDialog instanceof  WelcomeDialogFragment) {
				// Do not dismiss
			} else {
				// commitAllowingStateLoss lets the removal run even after the activity state has
				// been saved, where a plain commit throws IllegalStateException.
				getFragmentManager()
						.beginTransaction()
						.remove(mOpenedDialog)
						.commitAllowingStateLoss();
			}
		}
	} // end dismissOpenedDialog
	
	/**
	 * The confirm dialog's OK keeps the user in the flow. Its cancel finishes the activity without
	 * calling setResult.
	 */
	private void confirmAbandonUpdateCredentials() {
		String message = getString(SdkUtils.msgCancelUpdateVerifyId);
		ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(this, message);
		confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
			@Override
			public void onOK() {}

			@Override
			public void onCancel() {
				finish();
			}
		});
		confirmDialog.showDialog(getFragmentManager());
	}

	private void openWelcomeDialog() {
		hideLoadingDialog();

		// Does nothing when the tracked dialog is already a welcome dialog, as matched by its
		// class name.
		if (!isDialogAlreadyOpened(mOpenedDialog, "WelcomeDialogFragment")) {

			final WelcomeDialogFragment popupDialog = WelcomeDialogFragment.newInstance(this, mFlags, mIsFullScreen);
			popupDialog.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Every button first clears the play-now login flag; doLoginAccount and
					// onItemClick set it again from the chosen account.
					mPrefsManager.saveIsLoginFromPlayNow(false);

					if (v == popupDialog.getBtnMgLogin()) {
						openMGLoginDialog();

					} else if (v == popupDialog.getBtnFbLogin()) {
						showLoadingDialog(getString(SdkUtils.msgConnectingToFb), true);
						mAccountMgr.doFBLogin();

					} else if (v == popupDialog.getBtnGpLogin()) {
						showLoadingDialog(getString(SdkUtils.msgConnectingToGoogle), true);
						mAccountMgr.doGPLogin();

					} else if (v == popupDialog.getBtnLineLogin()) {
						// If the SDK is asking for LINE permissions, login waits for
						// onRequestPermissionsResult with code 15, which starts it when granted.
						if (!RaltatecAndroidSdk.getInstance(RaltatecWelcomeActivity.this).
								askingForLinePermissions(RaltatecWelcomeActivity.this)) {
							showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
							mAccountMgr.doLineLogin(RaltatecWelcomeActivity.this);
						}

					} else if (v == popupDialog.getBtnPlayNow()) {
						// Play now tries the saved token first, then the account list. Only when
						// that list cannot open does it start a new play-now login.
						String playNowToken = mPrefsManager.loadPlayNowToken();
						if (playNowToken != null && !playNowToken.isEmpty()) {
							showConnectingToPlatformDialog(false);
							mAccountMgr.doAuthenticatePlayNowToken(playNowToken, mPrefsManager.loadLoginSource());

						} else if (!openAccountListDialog(true)) {
							showConnectingToPlatformDialog(false);

							if (!SdkUtils.isPermissionGranted(RaltatecWelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
								NLog.d(KTag, "No Account found and READ_EXTERNAL_STORAGE denied, " +
										"login with last play now preferences");

								if (playNowToken != null && playNowToken.length() > 0) {
									NLog.d(KTag, "Play now token available");
									mAccountMgr.doAuthenticatePlayNowToken(playNowToken, mPrefsManager.loadLoginSource());
									return;
								}
							}

							mAccountMgr.doPlayNowLogin(false);
						}

					} else if ( v == popupDialog.getTxtContactSupport()) {

						openContactSupportWebView(false);

					}
				}
			});
			popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {
					// Dismissing the welcome dialog cancels the whole sign-in flow.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			// The old dialog is dismissed before the new one is stored, so dismissOpenedDialog
			// still sees the previous dialog.
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
		}
	} // end openWelcomeDialog

	private void openMGLoginDialog() {
		openMGLoginDialog(null, false);
	}

	/**
	 * aAccount is null when opened from the welcome button, forgot-password or reset paths;
	 * exitOnBack is passed to the fragment unchanged.
	 */
	private void openMGLoginDialog(final SAccount aAccount, final boolean exitOnBack) {
		if (!isDialogAlreadyOpened(mOpenedDialog, "RaltatecLoginDialogFragment")) {

			final RaltatecLoginDialogFragment popupDialog = RaltatecLoginDialogFragment.newInstance(this, aAccount, exitOnBack);
			popupDialog.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v == popupDialog.getBtnLogin()) {
						String uname = popupDialog.getUsername();
						String pwd = popupDialog.getPassword();

						// Empty fields are rejected locally, before any network call.
						if (uname.isEmpty() || pwd.isEmpty()) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.msgBlankUsernamePassword), false);
							return;
						}

						showConnectingToPlatformDialog(false);

						// For an account picked from the list, the saved token and login source of
						// aAccount are used, so aAccount must be non-null. The typed values are
						// only checked for blankness.
						if (popupDialog.getFromAccountList()) {
							mAccountMgr.doAuthenticatePlatformLogin(aAccount.getToken(), aAccount.getLoginSource());
						} else {
							mAccountMgr.doLoginPlatform(uname, pwd);
						}

					} else if (v == popupDialog.getBtnLoginRegistration()) {
						openRegistrationDialog(25);

					} else if (v == popupDialog.getBtnAccountList()) {
						openAccountListDialog(false);

					} else if (v == popupDialog.getTxtForgotPassword()) {
						openForgetPasswordDialog();

					}
				}
			});
			popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {
					// Under request code 17 with the single-account auto-login, dismissing cancels
					// the activity; otherwise the user goes back to the welcome dialog.
					if ( mRequestCode == 17 && mDoLoginAccount) {
						setResult(RESULT_CANCELED);
						finish();
					} else {
						openWelcomeDialog();
					}
				}
			});
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
		}
	} // end openMGLoginDialog

	private void openForgetPasswordDialog() {
		openForgetPasswordDialog(null, null);
	}
	
	/**
	 * Both arguments are null when opened from the login dialog, and filled when
	 * onGetSecretQuestion reopens or refreshes the dialog.
	 */
	private void openForgetPasswordDialog(
			String aEmail,
			ArrayList<SSecretQuestion> aQuestionList) {
		
		if (isDialogAlreadyOpened(mOpenedDialog, "ForgotPasswordDialogFragment")) {
			final ForgotPasswordDialogFragment popupDialog = (ForgotPasswordDialogFragment) mOpenedDialog;
			popupDialog.refreshView(aEmail, aQuestionList);
			
		} else {
			final ForgotPasswordDialogFragment popupDialog = ForgotPasswordDialogFragment.newInstance(this, aEmail, aQuestionList);
			popupDialog.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == popupDialog.getSubmitButton()) {
						String email = popupDialog.getEmail();
						// An empty email is reported first; a non-empty one must match
						// Patterns.EMAIL_ADDRESS before a reset is sent.
						if (email.isEmpty()) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.lblPleaseEnterAnEmail), false);
							return;

						} else if ( ! Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.lblEmailIsNotValid), false);
							return;

						}

						showConnectingToPlatformDialog(false);
						// The secret question id and answer are read from the dialog as they stand
						// and may belong to no question yet.
						mAccountMgr.doResetPassword(email, popupDialog.getSecretQuestionId(), popupDialog.getSecretQuestionAnswer());
					}
				}
			});
			popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {
					// Closing forgot-password always leads back to the login dialog.
					openMGLoginDialog();
				}
			});
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
			
		}
	} // end openForgetPasswordDialog
	
	/**
	 * Open Registration Dialog as early as possible with appropriate 
	 * view mode setup
	 * @param aViewMode Mode of view
	 */
	private void openRegistrationDialog(final int aViewMode) {
		// Mode 25 comes from the login dialog's register button; 26 comes from the verify dialog
		// or a failed bind; 27 comes from the LINE paths. Modes 26 and 27 update credentials, and
		// any other mode registers a new account.
		if (!isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) {

			final RegistrationDialogFragment popupDialog = RegistrationDialogFragment.newInstance(this, aViewMode);
			popupDialog.setClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (v == popupDialog.getBtnCompleteRegistration()) {
						String uname = popupDialog.getUsername();
						String pwd = popupDialog.getPassword();
						String pwdConf = popupDialog.getPasswordConf();
						String email = popupDialog.getEmail();

						// The email is checked before the blank check, and an empty email does not
						// match the pattern, so it reports an invalid email rather than all fields
						// required.
						if ( ! Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.lblEmailIsNotValid), false);
							return;

						} else if (uname.isEmpty() || pwd.isEmpty() || pwdConf.isEmpty() || email.isEmpty()) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.lblAllFieldsRequired), false);
							return;

						}

						// compareTo returns 0 only for identical strings, so any difference,
						// including case, rejects the pair.
						if ( pwd.compareTo(pwdConf) != 0 ) {
							SdkUtils.showStatusDialog(RaltatecWelcomeActivity.this,
									getString(SdkUtils.lblPasswordDoNotMatch), false);
							return;

						}

						showConnectingToPlatformDialog(true);

						switch (aViewMode){
							case 26:
							case 27:
								mAccountMgr.doUpdateCredentials(uname, pwd, email);
								break;
							default:
								mAccountMgr.doPlatformRegistration(uname, pwd, email);
								break;
						}

					} else if ( v == popupDialog.getBtnEula()) {
						// The EULA opens with code 10 and no dismiss listener, so the registration
						// dialog stays when the web view closes.
						String eulaUrl = MgSdkOkHttp3RequestFactory.getInstance(RaltatecWelcomeActivity.this)
								.getEULAWebUrl(getPlatform());
						launchWebviewActivity(eulaUrl, 10, null);
					}
				}
			});
			popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {

            		NLog.d(KTag, "dismiss was called. index: " + aViewMode);

					// Mode 25 returns to login. Other modes cancel the activity in update mode,
					// and otherwise return to the welcome dialog.
					if (aViewMode == 25) {
						openMGLoginDialog();

					} else {
						if (mUpdateCredentialsMode) {
							// Immediately finish activity
							NLog.d(KTag, "is update credentials mode. Finish immediately");
							setResult(RESULT_CANCELED);
							finish();
                
						} else {
						  	openWelcomeDialog();
						}
					}
				}
			});
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
		}
	} // end openRegistrationDialog

	private void openUserProfileWebView() {
		if ( ! isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) {

			// Only a non-empty saved token builds the profile URL; dismissing the web view
			// finishes the activity.
			String token = SharedPreferencesManager.getInstance(this).loadMgToken();

			if ( token != null && token.length() > 0) {
				NLog.d(KTag, "token is available");

				String url = MgSdkOkHttp3RequestFactory.getInstance(this).getUserProfileWebUrl(getPlatform(), token);
				NLog.d(KTag, "Launching member profile view - url: " + url);

				dismissOpenedDialog();

				launchWebviewActivity(url, 10, new BaseDialogFragment.MGDialogFragmentListener() {
					@Override
					public void onDismiss() {
						finish();
					}
				});

			} else {
				NLog.d(KTag, "token is null");

				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgInvalidToken), true);
			}
		}
	}

	private void openContactSupportWebView(final boolean aFromActivity) {
		if ( ! isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) {

			String token = SharedPreferencesManager.getInstance(this).loadMgToken();
			// An empty token becomes null before the support URL is built.
			if ( token.length() == 0 ) token = null;

			String url = MgSdkOkHttp3RequestFactory.getInstance(this).getContactSupportWebUrl(getPlatform(), token);
			NLog.d(KTag, "Launching support webview - url: " + url);

			dismissOpenedDialog();

			launchWebviewActivity(url, new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {
					// aFromActivity is true for request code 16, so dismiss finishes; the welcome
					// dialog's support link passes false, so dismiss reopens the welcome dialog.
					if ( aFromActivity ) {
						finish();
					} else {
						openWelcomeDialog();
					}
				}
			});
		}
	}

	private void openTopupHistoryWebView(final boolean aFromActivity) {
		if ( ! isDialogAlreadyOpened(mOpenedDialog, "RegistrationDialogFragment")) {

			String token = SharedPreferencesManager.getInstance(this).loadMgToken();
			// An empty token becomes null before the top-up history URL is built, as in the
			// support view.
			if ( token.length() == 0 ) token = null;

			String url = MgSdkOkHttp3RequestFactory.getInstance(this).getTopupHistoryWebUrl(getPlatform(), token);
			NLog.d(KTag, "Launching topup history webview - url: " + url);

			dismissOpenedDialog();

			launchWebviewActivity(url, new BaseDialogFragment.MGDialogFragmentListener() {
				@Override
				public void onDismiss() {
					if ( aFromActivity ) {
						finish();
					} else {
						openWelcomeDialog();
					}
				}
			});
		}
	}

	/**
	 * Returns true only when saved accounts exist and the dialog was shown. When the dialog is
	 * already open or no accounts exist it returns false, which the play-now button uses to start
	 * a new login.
	 */
	private boolean openAccountListDialog(final boolean aPlayNow) {
		boolean open = false;
		
		NLog.d(KTag, "Open Account List Dialog");

		if (!isDialogAlreadyOpened(mOpenedDialog, "AccountListDialogFragment")) {
			
			mAccounts = mSharedSettingsMgr.loadSharedAccount(true);
		
			if (mAccounts != null && mAccounts.size() > 0) {
				open = true;
				
				final AccountListDialogFragment popupDialog = AccountListDialogFragment.newInstance(this, aPlayNow);
				popupDialog.setClickHandler(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == popupDialog.getBtnCreateNewAccount()) {
							showConnectingToPlatformDialog(true);
							// Creating a new account always starts a fresh play-now login with
							// true.
							mAccountMgr.doPlayNowLogin(true);
						}
					}
				});
				popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
					@Override
					public void onDismiss() {
						// Dismiss returns to whichever dialog opened the list: welcome for play
						// now, login otherwise.
						if (aPlayNow) {
							openWelcomeDialog();
						} else {
							openMGLoginDialog();
						}
					}
				});
				
				// The adapter wraps mAccounts itself, so deletions in doDeleteAccount show after
				// notifyDataSetChanged.
				mAccountAdapterList = new AccountListAdapter(this, mAccounts);
				mAccountAdapterList.setAccountListAdapterListener(this);
				popupDialog.setGvAccountListAdapter(mAccountAdapterList);
				
				dismissOpenedDialog();
				popupDialog.showDialog(getFragmentManager());
				mOpenedDialog = popupDialog;
			}
		}
		return open;
	} // end openAccountListDiaog

	@Override
	public void doLoginAccount(SAccount account) {
		NLog.d(KTag, "doLoginAccount(SAccount) called");
		
		// Stored before the null check, so onFailed later sees the same account, even a null one.
		mAccount = account;
		
		if ( account == null ) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
			return;
		}
		
		mPrefsManager.saveIsLoginFromPlayNow(account.isPlayNowAccount());
				
		String loginSource = account.getLoginSource();
		String lineAppId = ManifestData.getLineAppId(this);

		NLog.d(KTag, "username: " + account.getUsername() + ", loginSource: " + loginSource);

		
		
		// A LINE login runs only when the account's source is "line" and a LINE app id is found in
		// the manifest. Otherwise the saved token is used.
		if (loginSource != null && loginSource.equals("line") &&
			lineAppId != null && ! lineAppId.isEmpty() ) {
			
			// While permissions are being requested, the user only sees a status message;
			// onRequestPermissionsResult with code 15 then starts the LINE login.
			if (!RaltatecAndroidSdk.getInstance(this).askingForLinePermissions(this)) {
				showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
				mAccountMgr.doLineLogin(this);
			} else {
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgPermissionsNeeded), false);
			}

		} else {

				// Play-now accounts authenticate with the play-now token call, and all other
				// accounts with the platform login call. Both use the account's saved token and
				// source.
				if ( account.isPlayNowAccount()) {
					// log in with the saved play now token
					showConnectingToPlatformDialog(true);
					mAccountMgr.doAuthenticatePlayNowToken(
							account.getToken(),
							account.getLoginSource());

				} else {
					// log in with the saved platform token
					showConnectingToPlatformDialog(true);
					mAccountMgr.doAuthenticatePlatformLogin(
							account.getToken(),
							account.getLoginSource());

				}

		}
	} // end doLoginAccount(SAccount)
	
	public void savePlayNowToken(String aToken, boolean aIsTemporaryGuest) {
		// Without write permission the token is saved to preferences; with it granted an empty
		// string is saved. The temporary-guest flag is saved in both cases.
		if (!SdkUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			NLog.d(KTag, "savePlayNowToken true");
			mPrefsManager.savePlayNowToken(aToken);
		}  else {
			NLog.d(KTag, "savePlayNowToken with empty String");
			mPrefsManager.savePlayNowToken("");
		}

		mPrefsManager.savePlayNowIsTemporaryGuest(aIsTemporaryGuest);

	}
	
	@Override
	public void doDeleteAccount(final AccountListAdapter adapter, final SAccount account) {
		NLog.d(KTag, "doDeleteAccount(SAccount) called, mAccounts.size(): " + mAccounts.size());

		if ( account == null ) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
			return;
		}

		// The account is removed only after confirmation; cancel leaves the shared settings and
		// list unchanged.
		ConfirmDialogFragment confirmDialog = ConfirmDialogFragment
				.newInstance(this, String.format(getString(SdkUtils.msgRemoveAccount), account.getUsername()));
		confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
			@Override
			public void onOK() {
				mSharedSettingsMgr.removeSharedAccount(account);
				// Removing from both stores keeps the shown grid in step with the shared settings.
				mAccounts.remove(account);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onCancel() {}
		});
		confirmDialog.showDialog(getFragmentManager());
	} // end doDeleteAccount(adapter, SAccount)

	@Override
	protected void onResume() {
		NLog.d(KTag, "onResume() called");
		
		super.onResume();

		RaltatecAndroidSdk.getInstance(this).events().onResume(this, KTag);

		// Reopens the welcome dialog only in full-screen mode after two or more accounts were
		// found, and never during the single-account auto-login. It then reapplies the current
		// configuration.
		if ( mIsFullScreen && !mDoLoginAccount && mShowFullScreen) {
			NLog.d(KTag, "onResume, isFullScreen: true, trying to re-open the welcome dialog");
			openWelcomeDialog();
			onConfigurationChanged(getResources().getConfiguration());
		}
		
	} // end onResume
	
	@Override
	public void onSaveInstanceState(Bundle aBundle) {
		NLog.d(KTag, "onSaveInstanceState()");
		super.onSaveInstanceState(aBundle);
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView,int aPosition, long aId) {
		NLog.d(KTag, "onItemClick() called");
		
		// Items are SAccount objects; a null item only shows a status message.
		SAccount account = (SAccount) aParent.getItemAtPosition(aPosition);

		if ( account == null ) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgUsernameNotExist), false);
			return;
		}

		mPrefsManager.saveIsLoginFromPlayNow(account.isPlayNowAccount());
		
		if ( account.isPlayNowAccount()) {
			// logged us in with token
			showConnectingToPlatformDialog(false);
			// Play-now accounts log in at once with their token; other accounts open the login
			// dialog prefilled, with exitOnBack false.
			mAccountMgr.doAuthenticatePlayNowToken(account.getToken(), account.getLoginSource());
		
		} else {
			// Show MgLogin Dialog
			openMGLoginDialog(account, false);
		}
	
	} // End action item click


	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		NLog.d(KTag, "onActivityResult: " + aRequestCode + "-" + aResultCode);
		// Every result is passed on to AccountManager after super has handled it, so flows started
		// through it can read their results.
		mAccountMgr.onActivityResult(aRequestCode, aResultCode, aData);
	}

	@Override
	public void onRequestPermissionsResult(final int aRequestCode, String[] aPermissions, int[] aGrantResults) {
		// Code 15 is the LINE permission request; a true result from the SDK starts the LINE login
		// that was waiting.
		if ( aRequestCode == 15 ) {
			boolean result = RaltatecAndroidSdk.getInstance(this).onRequestPermissionsResult(aRequestCode, aPermissions,
					aGrantResults, this, true, getString(SdkUtils.msgPermissionsNeeded));
			if ( result ) {
				showLoadingDialog(getString(SdkUtils.msgConnectingToLine), true);
				mAccountMgr.doLineLogin(this);
			}
		} else {
			// Any other code is treated as the storage request. An empty grant array skips the
			// loop, so neither the dialog nor the initialization UI opens.
			NLog.d(KTag, "KMgStoragePermissionsRequestCode()");
			
			// The first denied entry explains the need for storage and offers the settings
			// screen, and both answers continue to the initialization UI. With none denied the
			// initialization UI opens once, at the last entry.
			for (int i = 0; i < aGrantResults.length; i++) {
				if (aGrantResults[i] == PackageManager.PERMISSION_DENIED) {
					NLog.d(KTag, "Explains write external storage uses...");

					ConfirmDialogFragment confirmDialog = ConfirmDialogFragment
							.newInstance(this,
									getString(SdkUtils.msgAskingStoragePermissionsDenied),
									getString(SdkUtils.actContinue),
									getString(SdkUtils.actSettings));
					confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
						@Override
						public void onOK() {
							openInitializationUI();
						}

						@Override
						public void onCancel() {
							// The settings screen opens and the initialization UI opens at once,
							// without waiting for the user to return.
							SdkUtils.openApplicationDetails(RaltatecWelcomeActivity.this, aRequestCode);
							openInitializationUI();
						}
					});
					confirmDialog.showDialog(getFragmentManager());
					break;

				} else if (i == aGrantResults.length - 1) {
					openInitializationUI();
				}
			}
		} // End if (requestCode == KMgStoragePermissionsRequestCode)
    } // End onRequestPermissionResult(int, String[], int[])

} // end RaltatecWelcomeActivity Class
