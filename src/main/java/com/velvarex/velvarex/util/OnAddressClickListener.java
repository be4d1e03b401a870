/*
 * Holds the display view, the entry field and the activity whose input service raises the
 * keyboard. Nothing is read back from the field here.
 */
package com.velvarex.velvarex.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A click on the shown address leads the user to its manual-entry field: the field is shown,
 * filled with the shown text, focused, and the soft keyboard is brought up for it.
 */
public class OnAddressClickListener implements View.OnClickListener {

	private TextView addressView;
	private EditText manualAddress;
	private Activity activity;

	public OnAddressClickListener(TextView addressView, EditText manualAddress, Activity activity) {
		this.addressView = addressView;
		this.manualAddress = manualAddress;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		manualAddress.setVisibility(View.VISIBLE);
		// Each click overwrites whatever was typed before with the currently shown text.
		manualAddress.setText(addressView.getText());
		// The cursor goes to the end, so typing continues the shown address.
		manualAddress.setSelection(manualAddress.getText().length());
		// showSoftInput works on the view that has focus, so the focus request has to come first.
		manualAddress.requestFocus();

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(manualAddress, InputMethodManager.SHOW_IMPLICIT);
	}
}
