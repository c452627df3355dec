/*
 * Cash-out form whose buttons all hand work to the CashOutManager singleton. The contact button
 * asks it to pick a number, check sends the dialing code and trimmed phone to look up the
 * operator, and execute sends them with the selected option. Replies come back through
 * setPhoneNumber, showOperator and showStatus, which touch the views and so need onCreateView to
 * have run. The country list and last operator sit on the retained instance and are put back on
 * the views each time the view is rebuilt.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;
import id.co.raltatec.android.sdk.core.net.response.CashOutOperatorResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedDialingCodeResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Cash-out form run by CashOutManager: country (dialing code), phone number (typed or picked from the contacts),
 * the operator found for it and the option to cash out.
 */
public class CashOutDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "CashOutDialogFragment";

	/**
	 * View ids are resolved by name once per instance, here, and reused on every onCreateView.
	 */
	private final int mSpCashOutCountryId;
	private final int mEtCashOutPhoneId;
	private final int mBtnCashOutContactId;
	private final int mBtnCashOutCheckId;
	private final int mTxtCashOutOperatorId;
	private final int mSpCashOutOptionId;
	private final int mBtnCashOutExecuteId;
	private final int mTxtCashOutStatusId;

	/**
	 * Held in fields rather than in the arguments, so they last only as long as this instance.
	 */
	private List<SupportedDialingCodeResponse.Country> mCountries;
	private CashOutOperatorResponse mOperator;

	private Spinner mSpCountry;
	private EditText mEtPhone;
	private TextView mTxtOperator;
	private Spinner mSpOption;
	private Button mBtnExecute;
	private TextView mTxtStatus;

	public CashOutDialogFragment()
	{
		mSpCashOutCountryId = ViewUtil.getId("spCashOutCountry");
		mEtCashOutPhoneId = ViewUtil.getId("etCashOutPhone");
		mBtnCashOutContactId = ViewUtil.getId("btnCashOutContact");
		mBtnCashOutCheckId = ViewUtil.getId("btnCashOutCheck");
		mTxtCashOutOperatorId = ViewUtil.getId("txtCashOutOperator");
		mSpCashOutOptionId = ViewUtil.getId("spCashOutOption");
		mBtnCashOutExecuteId = ViewUtil.getId("btnCashOutExecute");
		mTxtCashOutStatusId = ViewUtil.getId("txtCashOutStatus");
	}

	public static CashOutDialogFragment newInstance(Context aContext, List<SupportedDialingCodeResponse.Country> aCountries)
	{
		CashOutDialogFragment dialog = new CashOutDialogFragment();
		// A null country list becomes an empty one, so onCreateView always has a list to give the
		// spinner.
		dialog.mCountries = aCountries == null ? new ArrayList<SupportedDialingCodeResponse.Country>() : aCountries;
		dialog.setArguments(layoutArguments(aContext, "popup_raltatec_cashout"));
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained: the countries and the operator found are kept across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mSpCountry = (Spinner) mView.findViewById(mSpCashOutCountryId);
		mEtPhone = (EditText) mView.findViewById(mEtCashOutPhoneId);
		mTxtOperator = (TextView) mView.findViewById(mTxtCashOutOperatorId);
		mSpOption = (Spinner) mView.findViewById(mSpCashOutOptionId);
		mBtnExecute = (Button) mView.findViewById(mBtnCashOutExecuteId);
		mTxtStatus = (TextView) mView.findViewById(mTxtCashOutStatusId);

		// ArrayAdapter shows each Country through its toString().
		mSpCountry.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, mCountries));

		mView.findViewById(mBtnCashOutContactId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CashOutManager.getInstance(getActivity()).pickPhoneNumber();
			}
		});
		mView.findViewById(mBtnCashOutCheckId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the status line before each request so an old message is not left up
				// while the new request runs.
				mTxtStatus.setText("");
				CashOutManager.getInstance(getActivity()).checkOperator(getDialingCode(), getPhone());
			}
		});
		mBtnExecute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mTxtStatus.setText("");
				CashOutManager.getInstance(getActivity()).executeCashOut(getDialingCode(), getPhone(),
						(CashOutOperatorResponse.Option) mSpOption.getSelectedItem());
			}
		});

		// Restores the last operator after the view is rebuilt; with none yet, this clears the
		// operator text and disables execute.
		showOperator(mOperator);
		return mView;
	}

	private String getDialingCode()
	{
		SupportedDialingCodeResponse.Country country = (SupportedDialingCodeResponse.Country) mSpCountry.getSelectedItem();
		// With no selection, as with an empty country list, the dialing code is an empty string
		// rather than null.
		return country == null ? "" : country.getDialingCode();
	}

	private String getPhone()
	{
		return mEtPhone.getText().toString().trim();
	}

	public void setPhoneNumber(String aPhone)
	{
		mEtPhone.setText(aPhone);
	}

	/**
	 * Shows the operator and its options; null clears them.
	 */
	public void showOperator(CashOutOperatorResponse aOperator)
	{
		mOperator = aOperator;
		// A null operator and an operator with null options both give an empty list, which
		// disables the execute button; execute is only enabled once an operator with at least one
		// option is shown.
		List<CashOutOperatorResponse.Option> options = aOperator == null || aOperator.getOptions() == null
				? new ArrayList<CashOutOperatorResponse.Option>() : aOperator.getOptions();

		mTxtOperator.setText(aOperator == null ? "" : aOperator.getOperatorName());
		mSpOption.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, options));
		mBtnExecute.setEnabled(!options.isEmpty());
	}

	public void showStatus(String aMessage)
	{
		mTxtStatus.setText(aMessage);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs when the dialog is cancelled (back or outside touch), not when it is closed through
		// dismiss().
		CashOutManager.getInstance(getActivity()).onDialogCancelled();
	}
}
