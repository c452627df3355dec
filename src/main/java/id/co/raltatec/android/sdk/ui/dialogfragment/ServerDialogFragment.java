/*
 * Runs one server-list request when its view is created and turns the answer into a clickable
 * list. onCreateView shows a connecting status and starts the request with the stored token. The
 * completion goes to onServerListReceived, which validates and parses the bytes, refills mServers,
 * rebuilds the adapter from the server names, and then either shows an error text or hides the
 * status. mServers is shared between that method and the item click handler, so list position i is
 * mServers.get(i). mCall holds the request in flight so that onDestroy can cancel it.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.ServerListResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Server selection: fetches the product's servers (POST /game/server/list), lists them, and on a
 * pick saves it as the last server and ends the activity with RESULT_OK and the server in the
 * extra "id.co.raltatec.android.sdk.server.selected". Backing out ends it with RESULT_CANCELED.
 */
public class ServerDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "ServerDialogFragment";

	private ListView mLvServerList;
	private TextView mTxtServerStatus;

	/**
	 * Non-null only while a request is pending. It is cleared on completion, so onDestroy does not
	 * cancel a call that has already answered.
	 */
	private Call mCall;
	/**
	 * Kept in the same order as the adapter's names. A failed fetch leaves the previous contents
	 * in place, and they are drawn again.
	 */
	private final List<SGameServer> mServers = new ArrayList<SGameServer>();

	public static ServerDialogFragment newInstance(Context aContext)
	{
		ServerDialogFragment dialog = new ServerDialogFragment();
		dialog.setArguments(layoutArguments(aContext, "popup_raltatec_server_list"));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mLvServerList = (ListView) mView.findViewById(ViewUtil.getId("lvServerList"));
		mTxtServerStatus = (TextView) mView.findViewById(ViewUtil.getId("txtServerStatus"));
		mLvServerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId)
			{
				// The position indexes mServers directly, which holds because the only adapter is
				// built from mServers in order.
				onServerSelected(mServers.get(aPosition));
			}
		});

		mTxtServerStatus.setText(getString(SdkUtils.msgConnecting));
		mTxtServerStatus.setVisibility(View.VISIBLE);

		String token = SharedPreferencesManager.getInstance(getActivity()).loadMgToken();
		mCall = MgSdkOkHttp3RequestFactory.getInstance(getActivity()).postServerListRequestPckg(token,
				new MgSdkOkHttp3RequestFactory.MOkHttpListener()
				{
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse)
					{
						onServerListReceived(aStatusCode, aResponse);
					}
				});
		// A null call means no request is running and its completion callback will never come, so
		// the handler is called here to replace the connecting text.
		if (mCall == null)
		{
			// The request could not be built: shown like a transport failure.
			onServerListReceived(-1, new byte[1]);
		}
		return mView;
	}

	private void onServerListReceived(int aStatusCode, byte[] aResponse)
	{
		mCall = null;
		// The answer can arrive after the fragment was removed or its view released; in that case
		// nothing is drawn.
		if (!isAdded() || mView == null) return;

		// A null message means status and body passed validation. Any non-null text from here on
		// is what the status line shows.
		String message = SdkUtils.validateResponse(getActivity(), aStatusCode, aResponse);
		if (message == null)
		{
			ServerListResponse response = MgSdkResponseParser.ToResponse(aResponse, ServerListResponse.class);
			// Three outcomes follow. An unparsable body gives the cannot-read text. A server error
			// code gives the server's own message and logs both codes. Success replaces mServers,
			// and an empty or missing list still shows accui_no_servers.
			if (response == null)
			{
				message = getString(SdkUtils.lblCantReadMessage);
			}
			else if (response.getError() != TError.KErrNone.Number())
			{
				NLog.d(KTag, "server list error: " + response.getError() + ", additional_error_code: " + response.getErrorCode());
				message = response.getMessage();
			}
			else
			{
				mServers.clear();
				if (response.getServers() != null) mServers.addAll(response.getServers());
				if (mServers.isEmpty()) message = getStringByName("accui_no_servers");
			}
		}

		List<String> names = new ArrayList<String>();
		for (SGameServer server : mServers)
		{
			names.add(server.getName());
		}
		// The adapter is rebuilt from mServers every time, so after an error the last good list
		// stays visible under the message.
		mLvServerList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));

		mTxtServerStatus.setText(message);
		// With no message the status line is removed, leaving only the list.
		mTxtServerStatus.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	private void onServerSelected(SGameServer aServer)
	{
		NLog.d(KTag, "Server selected: " + aServer);
		Activity activity = getActivity();
		// The pick is stored as the last server as well as being returned in the result.
		SharedPreferencesManager.getInstance(activity).saveLastServer(aServer);

		Intent result = new Intent();
		result.putExtra("id.co.raltatec.android.sdk.server.selected", aServer);
		// The result is set before finish so that the calling activity receives it.
		activity.setResult(Activity.RESULT_OK, result);
		dismiss();
		activity.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Backing out of the list ends the whole activity, not just the dialog. getActivity is
		// null once the fragment is detached, hence the check.
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancelling a pending call stops its completion from working on a destroyed fragment. The
		// isAdded check in onServerListReceived covers an answer that arrives anyway.
		if (mCall != null) mCall.cancel();
		super.onDestroy();
	}
}
