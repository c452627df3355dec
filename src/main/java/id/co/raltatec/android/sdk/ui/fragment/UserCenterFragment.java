/*
 * Shows a user-center panel inside a navigation drawer and routes its buttons to SDK actions.
 * onCreateView inflates a layout looked up by name and fills the welcome, account-header and
 * username labels from saved preferences. It also loads a rounded profile picture, reads the
 * leaderboard list and connects every button to the shared mClickHandler. The host must call setUp
 * once the fragment is attached so the DrawerLayout, container view and character id are known.
 * onResume recomputes which buttons are visible, while the listener callbacks and onActivityResult
 * keep the game-services sign-in label in step with the executor.
 */
package id.co.raltatec.android.sdk.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MGooglePlayGameServicesExecutorListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SLeaderboard;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.model.STransaction;

import java.util.List;

/**
 * Implements the executor listener so the executor obtained in onCreateView can report sign-in and
 * sign-out results back to this fragment.
 */
public class UserCenterFragment extends Fragment
        implements MGooglePlayGameServicesExecutorListener {

    /**
     * Log tag passed to every NLog call in this class.
     */
    private final String KTag = "MGSDK.UserCenterFragment";

    private SharedPreferencesManager mSharedPref;
    /**
     * Assigned only in onCreateView, and only when the manifest reports game-services support;
     * otherwise it stays null, which onActivityResult checks before forwarding results.
     */
    private GooglePlayGameServicesExecutor mGPGSExecutor;

    /**
     * Set by setUp and cleared in onDestroyView; isDrawerOpen, closeDrawer and openDrawer test it
     * for null, so they do nothing before setUp or after the view is destroyed.
     */
    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer container view in the host activity, found by the id given to setUp; isDrawerOpen and
     * closeDrawer address the drawer through it.
     */
    private View mFragmentContainerView;
    /**
     * Character id from setUp, passed on only when the app-invites button is tapped.
     */
    private String mCharId;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public UserCenterFragment() { }

    /**
     * View ids are resolved by resource name once, at class initialization, and are shared by
     * every instance.
     */
    private static final int mImgProfilePictureId           = ViewUtil.getId("imgProfile");
    private static final int mTxtWelcomeLabelId             = ViewUtil.getId("txtWelcomeLabel");
    private static final int mTxtUsernameLabelId            = ViewUtil.getId("txtUsernameValue");
    private static final int mImgVerifiedIconId             = ViewUtil.getId("imgVerified");
    private static final int mTxtAccountHeaderId            = ViewUtil.getId("txtAccountHeader");

    private static final int mBtnVerifyUserId               = ViewUtil.getId("btnVerifyUserAccount");
    private static final int mllVerifyUserId                = ViewUtil.getId("llVerifyUserAccount");
    private static final int mBtnDisplayUserProfileId       = ViewUtil.getId("btnDisplayUserProfile");
    private static final int mBtnGPGSAchievementId          = ViewUtil.getId("btnGPGSAchievement");
    private static final int mBtnSigninGooglePlayGamesId    = ViewUtil.getId("btnSigninGooglePlayGames");
    private static final int mTxtSigninGooglePlayGamesId    = ViewUtil.getId("txtSigninGooglePlayGames");
    private static final int mBtnContactUsId                = ViewUtil.getId("btnContactUs");
    private static final int mBtnAboutId                    = ViewUtil.getId("btnAbout");
    private static final int mBtnTopupHistoryId             = ViewUtil.getId("btnTopupHistory");
    private static final int mBtnAppInvitesId               = ViewUtil.getId("btnAppInvites");
    private static final int mBtnReprocessTransactionId     = ViewUtil.getId("btnReprocessTransaction");
    private static final int mBtnGPGSLeaderboardId          = ViewUtil.getId("btnGPGSLeaderboard");

    /**
     * View references are re-bound on each onCreateView and compared by identity in mClickHandler.
     */
    private ImageView imgProfilePicture;
    private TextView txtWelcomeLabel;
    private TextView txtUsernameLabel;
    private ImageView imgVerifiedIcon;
    private TextView txtAccountHeader;

    private LinearLayout mllVerifyUser;
    private RelativeLayout btnVerifyUser;
    private RelativeLayout btnDisplayUserProfile;
    private RelativeLayout btnGPGSAchievement;
    private RelativeLayout btnSigninGooglePlayGames;
    private TextView txtSigninGooglePlayGames;
    private RelativeLayout btnContactUs;
    private RelativeLayout btnAbout;
    private RelativeLayout btnTopupHistory;
    private RelativeLayout btnAppInvites;
    private RelativeLayout btnReprocessTransaction;
    private RelativeLayout btnGPGSLeaderboard;

    /**
     * Filled in onCreateView; only its first leaderboard is ever opened, and an empty or null list
     * hides the leaderboard button in onResume.
     */
    private SLeaderboardList leaderboardList;

    /**
     * Because the instance is retained, fields such as mGPGSExecutor and leaderboardList survive a
     * configuration change while the views are re-bound in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NLog.d(KTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes from a name lookup at runtime rather than a generated resource
        // constant.
        int fragmentUserCenterLayoutId = ViewUtil.getLayoutId(getActivity(), "fragment_user_center");
        View view = inflater.inflate(fragmentUserCenterLayoutId, container, false);

        mSharedPref = SharedPreferencesManager.getInstance(getActivity());

        imgProfilePicture = (ImageView)view.findViewById(mImgProfilePictureId);
        txtWelcomeLabel = (TextView)view.findViewById(mTxtWelcomeLabelId);
        txtUsernameLabel = (TextView)view.findViewById(mTxtUsernameLabelId);
        imgVerifiedIcon = (ImageView)view.findViewById(mImgVerifiedIconId);
        txtAccountHeader = (TextView)view.findViewById(mTxtAccountHeaderId);

        mllVerifyUser = (LinearLayout)view.findViewById(mllVerifyUserId);
        btnVerifyUser = (RelativeLayout)view.findViewById(mBtnVerifyUserId);
        btnDisplayUserProfile = (RelativeLayout)view.findViewById(mBtnDisplayUserProfileId);
        btnGPGSAchievement = (RelativeLayout)view.findViewById(mBtnGPGSAchievementId);
        btnSigninGooglePlayGames = (RelativeLayout)view.findViewById(mBtnSigninGooglePlayGamesId);
        txtSigninGooglePlayGames = (TextView)view.findViewById(mTxtSigninGooglePlayGamesId);
        btnContactUs = (RelativeLayout)view.findViewById(mBtnContactUsId);
        btnAbout = (RelativeLayout) view.findViewById(mBtnAboutId);
        btnTopupHistory = (RelativeLayout) view.findViewById(mBtnTopupHistoryId);
        btnAppInvites = (RelativeLayout)view.findViewById(mBtnAppInvitesId);
        btnReprocessTransaction = (RelativeLayout)view.findViewById(mBtnReprocessTransactionId);
        btnGPGSLeaderboard = (RelativeLayout)view.findViewById(mBtnGPGSLeaderboardId);

        // set name
        txtWelcomeLabel.setText(mSharedPref.loadLastFullname());
        String platform = ManifestData.getPlatform(getActivity()).getName();
        // A null or empty platform name becomes an empty string, so String.format below never
        // inserts the text "null" into the header.
        if(platform == null || platform.isEmpty()) {
            platform = "";
        }
        txtAccountHeader.setText(String.format(getString(SdkUtils.lblPlatformAccount), platform));
        // set username
        String username = String.format(getString(SdkUtils.lblWelcomeUsername), mSharedPref.loadLastUsername());
        txtUsernameLabel.setText(username);

        // All buttons share one listener, which tells them apart by comparing the clicked view
        // against these fields.
        btnVerifyUser.setOnClickListener(mClickHandler);
        btnDisplayUserProfile.setOnClickListener(mClickHandler);
        btnContactUs.setOnClickListener(mClickHandler);
        btnGPGSAchievement.setOnClickListener(mClickHandler);
        btnSigninGooglePlayGames.setOnClickListener(mClickHandler);
        btnAbout.setOnClickListener(mClickHandler);
        btnTopupHistory.setOnClickListener(mClickHandler);
        btnAppInvites.setOnClickListener(mClickHandler);
        btnReprocessTransaction.setOnClickListener(mClickHandler);
        btnGPGSLeaderboard.setOnClickListener(mClickHandler);

        // Without game-services support the executor is never created, and the sign-in label keeps
        // its layout default.
        if(ManifestData.isGpgsSupported(getActivity())) {
            mGPGSExecutor = GooglePlayGameServicesExecutor.getInstance(getActivity(), this);

            // The label text doubles as the sign-in state: mClickHandler compares it with the
            // sign-in string to choose between signIn and signOut.
            txtSigninGooglePlayGames.setText(mGPGSExecutor.isSignedIn() ?
                                            getString(SdkUtils.lblSignoutGPGS) :
                                            getString(SdkUtils.lblSigninGPGS));

            // onResume runs after this and sets the visibility of these two buttons again.
            btnGPGSAchievement.setVisibility(mGPGSExecutor.isSignedIn() ? View.VISIBLE : View.GONE);
            btnGPGSLeaderboard.setVisibility(mGPGSExecutor.isSignedIn() ? View.VISIBLE : View.GONE);
        }

        Bitmap imgBm;
        // The local file name is derived from the saved profile image URL; only an existing file
        // with that name is decoded, and otherwise the bundled default drawable is used.
        String pictureName = SdkUtils.getFileNameFromUrl(mSharedPref.loadLastProfileImageUrl());
        NLog.d(KTag, "Picture name = "+ pictureName);
        if(pictureName != null && SdkUtils.isFileExist(getActivity(), pictureName)) {
            imgBm = SdkUtils.getImageBitmapFromFile(getActivity(),pictureName);
        } else {
            // set to default image
            NLog.e(KTag, "User does not have profile picture. Using default image.");
            imgBm = BitmapFactory.decodeResource(getResources(), ViewUtil.getDrawableId("ic_profile_sample"));
        }
        // Corner radius is one eighth of the bitmap width, using integer division: a 200 px wide
        // image gives 25 px, and any width under 8 gives 0.
        int roundedPixel = imgBm.getWidth()/8;
        NLog.d(KTag, "roundedPixel = "+ roundedPixel);
        imgProfilePicture.setImageBitmap(SdkUtils.getRoundedCornerBitmap(imgBm, roundedPixel));

        // Leaderboards are read through SdkUtils using the mgGpgsLeaderboard key.
        leaderboardList = SdkUtils.getLeaderboards(getActivity(), SdkUtils.mgGpgsLeaderboard);

        return view;
    }

    /**
     * Drops the drawer references so the drawer helpers become no-ops; removeAllViews also empties
     * the drawer layout itself.
     */
    @Override
    public void onDestroyView() {
        NLog.d(KTag, "onDestroyView() called");
        mFragmentContainerView = null;
        mDrawerLayout.removeAllViews();
        mDrawerLayout = null;
        super.onDestroyView();
    }

    /**
     * Must be called while the fragment is attached, because it uses getActivity() to find the
     * container view and build the toggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, String charId) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mCharId = charId;

        mDrawerLayout.setDrawerShadow(SdkUtils.bgDrawerShadowId, GravityCompat.START);

        // The toggle icon is a drawable named "ic_icon_" plus the platform key from the manifest.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                ViewUtil.getDrawableId("ic_icon_"+ ManifestData.getPlatform(getActivity()).getKey()),
                SdkUtils.msgConnecting,  /* "open drawer" description for accessibility */
                SdkUtils.lblClose  /* "close drawer" description for accessibility */
        ) {
            // Closing the drawer finishes the host activity, so that activity lives only as long
            // as the drawer is open.
            @Override
            public void onDrawerClosed(View drawerView) {
                // The isAdded guard skips the work once the fragment is detached, when
                // getActivity() would no longer return the host.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
                getActivity().finish();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu();
            }
        };

        // Registering the toggle as the drawer listener is what makes onDrawerOpened and
        // onDrawerClosed fire.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Visibility is recomputed on every resume, so changes made in other screens appear on return:
     * a completed guest verification, or a pending transaction stored or cleared.
     */
    @Override
    public void onResume() {
        NLog.d(KTag, "onResume() called");

        // A temporary guest sees the verify panel; the verified icon and the profile button are
        // hidden. The top-up history button is hidden in both branches.
        if(mSharedPref.loadIsTemporaryGuest()) {
            mllVerifyUser.setVisibility(View.VISIBLE);
            imgVerifiedIcon.setVisibility(View.GONE);
            btnTopupHistory.setVisibility(View.GONE);
            btnDisplayUserProfile.setVisibility(View.GONE);
        } else {
            mllVerifyUser.setVisibility(View.GONE);
            imgVerifiedIcon.setVisibility(View.VISIBLE);
            btnTopupHistory.setVisibility(View.GONE);
            btnDisplayUserProfile.setVisibility(View.VISIBLE);
        }

        // This block sets achievements and leaderboard visible whenever game services are
        // supported, regardless of the sign-in state set earlier in onCreateView.
        if(!ManifestData.isGpgsSupported(getActivity())) {
            // hide all related GPGS button
            btnGPGSLeaderboard.setVisibility(View.GONE);
            btnGPGSAchievement.setVisibility(View.GONE);
            btnSigninGooglePlayGames.setVisibility(View.GONE);
        } else {
            btnGPGSAchievement.setVisibility(View.VISIBLE);
            btnGPGSLeaderboard.setVisibility(View.VISIBLE);
        }


        // This check must follow the game-services block, because that block may have just made
        // the leaderboard button visible.
        if(leaderboardList == null ||
                leaderboardList.getLeaderboards() == null ||
                leaderboardList.getLeaderboards().size() == 0)
        {
            btnGPGSLeaderboard.setVisibility(View.GONE);
        }

        // currently does not use app invites
        btnAppInvites.setVisibility(View.GONE);

        // Pending transactions are read fresh from preferences, so the reprocess button appears
        // only while at least one is stored.
        List<STransaction> pendingTransaction = SharedPreferencesManager.getInstance(getActivity()).loadPendingTransactions();
        if(pendingTransaction != null && pendingTransaction.size() > 0) {
            btnReprocessTransaction.setVisibility(View.VISIBLE);
        } else {
            btnReprocessTransaction.setVisibility(View.GONE);
        }

        super.onResume();
    }

    public boolean isDrawerOpen() {
        // Returns false when setUp has not run or the view was destroyed, since the drawer layout
        // is null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        NLog.d(KTag, "closeDrawer()");

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    public void openDrawer() {
        NLog.d(KTag, "openDrawer()");

        if (mDrawerLayout != null) {
            // Opens by START gravity, whereas closeDrawer addresses the container view found in
            // setUp.
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Dispatches by reference equality with the bound button fields; a view matching none of them
     * is ignored.
     */
    View.OnClickListener mClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == btnVerifyUser) {
                NLog.d(KTag, "btnVerifyUser");
                RaltatecAndroidSdk.getInstance(getActivity()).verifyGuestAccount();
            } else if(v == btnDisplayUserProfile) {
                RaltatecAndroidSdk.getInstance(getActivity()).displayUserProfile();
            } else if(v == btnContactUs) {
                RaltatecAndroidSdk.getInstance(getActivity()).displayContactSupport();
            } else if(v == btnAbout) {
                RaltatecAndroidSdk.getInstance(getActivity()).openAbout();
            } else if(v == btnTopupHistory) {
                RaltatecAndroidSdk.getInstance(getActivity()).displayTopupHistory();
            } else if(v == btnAppInvites) {
                RaltatecAndroidSdk.getInstance(getActivity()).openAppInvites(getActivity(), mCharId, null);
            } else if(v == btnReprocessTransaction) {
                // retrieve pending Transaction
                List<STransaction> pendingTransaction = SharedPreferencesManager.getInstance(getActivity()).loadPendingTransactions();
                if(pendingTransaction != null && pendingTransaction.size() > 0) {
                    // Only the first pending transaction is retried per tap, passing -1 together
                    // with its SKU, point amount and extra parameter.
                    STransaction trans = pendingTransaction.get(0);
                    RaltatecAndroidSdk.getInstance(getActivity()).purchase(-1, trans.getSku(), trans.getPointAmount(), trans.getOtherParam());
                }
            } else if(v == btnGPGSAchievement) {
                mGPGSExecutor.displayAchievements();
            } else if(v == btnGPGSLeaderboard) {
                // Only the first configured leaderboard is shown; an empty list makes the tap do
                // nothing.
                if(leaderboardList != null &&
                        leaderboardList.getLeaderboards() != null &&
                        leaderboardList.getLeaderboards().size() > 0 ) {
                    SLeaderboard leaderboard = leaderboardList.getLeaderboards().get(0);
                    mGPGSExecutor.displayLeaderboards(leaderboard.getLeaderboardId());
                }
            } else if(v == btnSigninGooglePlayGames) {
                // The current label text decides the action: if it equals the sign-in string the
                // executor signs in, otherwise it signs out.
                if(txtSigninGooglePlayGames.getText().equals(getActivity().getString(SdkUtils.lblSigninGPGS))) {
                    mGPGSExecutor.signIn();
                } else {
                    mGPGSExecutor.signOut();
                }
            }
        }
    };

    /**
     * On success the label switches to sign-out if the fragment is still attached; on failure the
     * executor's message is shown as a toast.
     */
    @Override
    public void onSignedIn(TError aError, int aRequestCode, String aMessage) {
        NLog.d(KTag, "onSignedIn()");

        if(aError == TError.KErrNone) {
            NLog.d(KTag, "success sign in()");
            if(isAdded()) {
                txtSigninGooglePlayGames.setText(getString(SdkUtils.lblSignoutGPGS));
            }
        } else {
            NLog.d(KTag, "failed sign in()");
            SdkUtils.showBelowToast(getActivity(), aMessage);
        }
    }

    /**
     * The label reverts to sign-in whatever aError holds, as long as the fragment is attached.
     */
    @Override
    public void onSignedOut(TError aError) {
        NLog.d(KTag, "onSignedOut()");

        // change button name to signin
        if(isAdded()) {
            txtSigninGooglePlayGames.setText(getString(SdkUtils.lblSigninGPGS));
        }
    }

    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        NLog.d(KTag, "onActivityResultt()");

        // request code 5: returning from guest account verification
        if(aRequestCode == 5) {
            NLog.d(KTag, "Coming from verifyGuestAccount()");

            // Only a successful result refreshes the label, which is now formatted with
            // lblWelcomeFullname, whereas onCreateView shows the bare full name.
            if(aResultCode == Activity.RESULT_OK) {
                // refresh welcome label
                txtWelcomeLabel.setText(String.format(getString(SdkUtils.lblWelcomeFullname), mSharedPref.loadLastFullname()));
            }
        } else {
            // Every other request code goes to the executor first, when one exists, and then to
            // the default Fragment handling.
            if(mGPGSExecutor != null) {
                mGPGSExecutor.onActivityResult(aRequestCode, aResultCode, aData);
            }
            super.onActivityResult(aRequestCode, aResultCode, aData);
        }
    }
}
