/*
 * Two-button dialog that shows a message, where both buttons only dismiss until callers replace
 * their listeners through the setters.
 */
package com.velvarex.velvarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvarex.velvarex.views.R;

public class QuestionDialog extends Dialog {

	private Button btnAccept;
	private Button btnCancel;
	private TextView tvMessage;

	public QuestionDialog(Context context) {
		super(context);
		setContentView(R.layout.question_dialog);

		btnAccept = (Button) findViewById(R.id.questionDialogAccept);
		btnCancel = (Button) findViewById(R.id.questionDialogCancel);
		tvMessage = (TextView) findViewById(R.id.questionDialogMessage);

		// These default listeners only close the dialog; setOnAcceptClickListener and
		// setOnCancelClickListener replace them, so a replacement has to call dismiss itself if
		// the dialog should close.
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	public void setAcceptButtonText(String text) {
		btnAccept.setText(text);
	}

	public void setCancelButtonText(String text) {
		btnCancel.setText(text);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public void setOnAcceptClickListener(View.OnClickListener onClickListener) {
		btnAccept.setOnClickListener(onClickListener);
	}

	public void setOnAcceptLongClickListener(View.OnLongClickListener onLongClickListener) {
		btnAccept.setOnLongClickListener(onLongClickListener);
	}

	public void setOnCancelClickListener(View.OnClickListener onClickListener) {
		btnCancel.setOnClickListener(onClickListener);
	}

	public void setOnCancelLongClickListener(View.OnLongClickListener onLongClickListener) {
		btnCancel.setOnLongClickListener(onLongClickListener);
	}
}
