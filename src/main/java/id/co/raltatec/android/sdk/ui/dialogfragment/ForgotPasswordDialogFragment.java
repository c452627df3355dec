/*
 * Password-reset form. The email and question list are kept in fields, set by newInstance and
 * again by each refreshView call, and applied to the views in onCreateView. The submit button
 * reports to the base click handler. The getters read the current input, and the secret-question
 * block's visibility decides whether the question getters return values or null.
 */
package id.co.raltatec.android.sdk.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.model.SSecretQuestion;

import java.util.ArrayList;

/**
 * Password reset: the e-mail first; when the server asks for a secret question, refreshView
 * shows the questions (first entry: none chosen) and the answer field.
 */
public class ForgotPasswordDialogFragment extends BaseDialogFragment
{
	public static final String KTag = "ForgotPasswordDialogFragment";

	private String mEmail;
	private ArrayList<SSecretQuestion> mQuestions;

	private EditText mEdtEmail;
	private Spinner mSpnSecretQuestion;
	private EditText mEdtSecretAnswer;
	private View mLlSecretQuestion;
	private View mBtnSubmit;

	public static ForgotPasswordDialogFragment newInstance(Context aContext, String aEmail, ArrayList<SSecretQuestion> aQuestions)
	{
		ForgotPasswordDialogFragment dialog = new ForgotPasswordDialogFragment();
		dialog.setArguments(layoutArguments(aContext, "popup_raltatec_forgot_password"));
		dialog.mEmail = aEmail;
		dialog.mQuestions = aQuestions;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mEdtEmail = (EditText) mView.findViewById(ViewUtil.getId("edtEmail"));
		mSpnSecretQuestion = (Spinner) mView.findViewById(ViewUtil.getId("spnSecretQuestion"));
		mEdtSecretAnswer = (EditText) mView.findViewById(ViewUtil.getId("edtSecretAnswer"));
		mLlSecretQuestion = mView.findViewById(ViewUtil.getId("llSecretQuestion"));
		mBtnSubmit = findClickable("btnSubmit");

		refreshView(mEmail, mQuestions);
		return mView;
	}

	public void refreshView(String aEmail, ArrayList<SSecretQuestion> aQuestions)
	{
		mEmail = aEmail;
		mQuestions = aQuestions;
		// mView is null before onCreateView, so an early call only stores the values, and
		// onCreateView applies them.
		if (mView == null) return;

		// A null email leaves whatever text the field already holds.
		if (aEmail != null)
		{
			mEdtEmail.setText(aEmail);
		}

		if (aQuestions != null && aQuestions.size() > 0)
		{
			// The prompt string comes first, so position 0 is not a question; with two questions
			// the spinner holds three entries, and getSecretQuestionId returns null while the
			// prompt is selected.
			ArrayList<Object> entries = new ArrayList<Object>();
			entries.add(getStringByName("accui_choose_secret_question"));
			entries.addAll(aQuestions);
			ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getActivity(),
					android.R.layout.simple_spinner_item, entries);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpnSecretQuestion.setAdapter(adapter);
			mLlSecretQuestion.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hiding the block also makes both secret-question getters return null.
			mLlSecretQuestion.setVisibility(View.GONE);
		}
	}

	public View getSubmitButton()
	{
		return mBtnSubmit;
	}

	public String getEmail()
	{
		// Trimmed, unlike the secret answer, which is returned exactly as typed.
		return mEdtEmail.getText().toString().trim();
	}

	/**
	 * Id of the chosen question, null when none is shown or chosen.
	 */
	public String getSecretQuestionId()
	{
		if (mLlSecretQuestion.getVisibility() != View.VISIBLE) return null;
		Object item = mSpnSecretQuestion.getSelectedItem();
		return (item instanceof SSecretQuestion) ? ((SSecretQuestion) item).getId() : null;
	}

	/**
	 * The typed answer, null while no question is shown.
	 */
	public String getSecretQuestionAnswer()
	{
		if (mLlSecretQuestion.getVisibility() != View.VISIBLE) return null;
		return mEdtSecretAnswer.getText().toString();
	}
}
