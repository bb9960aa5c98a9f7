/*
 * Edits a free-text description capped at a length read from preferences, showing the characters
 * left and a dialog once the cap is passed. initView fills the field from the "desc" argument
 * unless it is the "ADD DESCRIPTION" placeholder, then installs a length filter one above the cap
 * and the watcher that trims overflow. Save requires non-empty text and sends it to the target
 * fragment's onActivityResult as "name" in a map under "result_hashmap", inside the "result"
 * extra, then pops the back stack; Cancel pops without a result. onCreate must set mPreference
 * before onCreateView, since initView reads the cap from it.
 */
package org.norraren.android.snapshop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.norraren.android.snapshop.R;
import org.norraren.android.snapshop.storage.Preference;
import org.norraren.android.snapshop.util.Log;

public class DescriptionFragment extends Fragment implements View.OnClickListener {

	public static final String ARG_DESC = "descrpition";
	/**
	 * Used when no "desc_text_limit" preference is stored.
	 */
	private static final int DEFAULT_TEXT_LIMIT = 200;
	private EditText ev_descrption;
	private TextView tv_char_remaining;
	private AlertDialog textLimitExceededDialog;
	/**
	 * The cap in characters, set in initView and read by the watcher and the dialog message.
	 */
	int length;
	Preference mPreference;
	private View rootView;

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			traceD("onTextChanged");

			if (ev_descrption.getText().toString() != null) {
				int tempLength = ev_descrption.getText().toString().length();

				// Example with cap 200: 150 characters shows "50 characters remaining"; a 201st
				// character takes the else branch, which trims to 200 and opens the dialog, and
				// that setText runs this method again with 200, showing 0 remaining.
				if (tempLength <= length) {

					tv_char_remaining.setText((length - tempLength)
							+ " characters remaining");

				} else {
					String text = ev_descrption.getText().toString();
					ev_descrption.setText(TextUtils.substring(text, 0, length));
					// The dialog builder needs an activity, so no dialog is shown once the
					// fragment is detached.
					if (getActivity() != null) {
						showTextLimitDialog();
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			traceD("beforeTextChanged");
		}

		@Override
		public void afterTextChanged(Editable s) {
			traceD("afterTextChanged");
		}
	};

	private void initView() {

		rootView.findViewById(R.id.tv_cancel).setOnClickListener(DescriptionFragment.this);
		rootView.findViewById(R.id.tv_save).setOnClickListener(DescriptionFragment.this);

		ev_descrption = ((EditText) rootView.findViewById(R.id.ev_descrption));
		tv_char_remaining = (TextView) rootView
				.findViewById(R.id.tv_char_remaining);

		// set text if previously entered
		if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("desc")) && !getArguments().getString("desc").equalsIgnoreCase("ADD DESCRIPTION")) {
			// Setting the text before the watcher is added keeps this initial fill from triggering
			// trimming or the dialog.
			ev_descrption.setText(getArguments().getString("desc"));
		}

		length = mPreference.getInt("desc_text_limit",
				DEFAULT_TEXT_LIMIT);

		int ev_length = ev_descrption.getText().toString().length();
		tv_char_remaining.setText((length - ev_length) + " characters remaining");
		ev_descrption.requestFocus();
		// The filter lets one character past the cap through so the watcher sees the overflow and
		// can show the dialog; with the exact cap the filter would drop the input silently.
		ev_descrption.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length + 1) });
		ev_descrption.addTextChangedListener(textWatcher);

		// show the soft keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open for the focused field when the screen appears.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	void traceD(String msg) {
		Log.d("DescriptionFragment", msg);
	}

	@Override
	public void onStop() {

		// Dismissed here so the dialog does not outlive the stopped fragment.
		if (textLimitExceededDialog != null
				&& textLimitExceededDialog.isShowing()) {
			textLimitExceededDialog.dismiss();
		}
		super.onStop();
	}

	private void showTextLimitDialog() {
		// Builds a dialog only when none is showing, so repeated overflow gives one dialog.
		if (textLimitExceededDialog == null || textLimitExceededDialog.isShowing() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.msg_desc_text_limit, String.valueOf(length)));
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();

				}
			});
			textLimitExceededDialog = builder.show();
		}
	}

	public DescriptionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView, which needs mPreference for the cap.
		mPreference = Preference.initialize(getActivity()
				.getApplicationContext());
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_descrption,
				container, false);

		initView();

		return rootView;
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Cancel leaves without notifying the target fragment.
			case R.id.tv_cancel:
				hideSoftKeypad();
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.tv_save:
				attemptSave();
				break;
		}
	}

	private void attemptSave() {
		boolean cancel = false;
		View focusView = null;

		// Check if the message body is empty
		if (TextUtils.isEmpty(ev_descrption.getText().toString())) {
			ev_descrption.setError(getString(R.string.error_field_required));
			focusView = ev_descrption;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			hideSoftKeypad();
			HashMap<String, String> selectedhm = new HashMap<String, String>();
			selectedhm.put("name", ev_descrption.getText().toString());

			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("result_hashmap", selectedhm);
			data.putExtra("result", bundle);
			// The target fragment and request code must have been set by the caller; the result is
			// delivered synchronously before the back stack is popped.
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					Activity.RESULT_OK, data);

			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Uses the description field's window token to close the keyboard opened in initView.
	 */
	private void hideSoftKeypad() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ev_descrption.getWindowToken(), 0);

	}
}
