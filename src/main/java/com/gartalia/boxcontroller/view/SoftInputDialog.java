/*
 * Builds one dialog in the constructor and reuses it for every opening. show resets the input type
 * and the field each time, and one shared click listener serves both buttons. Only OK sends a
 * request, through the ControlClient singleton, and either button then dismisses the dialog.
 */
package com.gartalia.boxcontroller.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.gartalia.boxcontroller.R;
import com.gartalia.control.sdk.ControlClient;
import com.gartalia.control.sdk.protocol.TextControlRequest;

/**
 * Text entry for the box's input field. It opens with the input type the box reports, and OK
 * sends the text to the box as a TEXT message.
 */
public class SoftInputDialog {

	private final Dialog mDialog;
	private final EditText mEditText;

	public SoftInputDialog(Activity activity) {
		mDialog = new Dialog(activity, R.style.Dialog_Gartalia);
		View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_softinput, null);
		mEditText = (EditText) contentView.findViewById(R.id.editText);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click other than OK, which here means Cancel, only closes the dialog.
				if (v.getId() == R.id.btnOk) {
					ControlClient.getInstance().sendRequest(new TextControlRequest(mEditText.getText().toString()));
				}
				dismiss();
			}
		};
		contentView.findViewById(R.id.btnOk).setOnClickListener(listener);
		contentView.findViewById(R.id.btnCancel).setOnClickListener(listener);
		mDialog.setContentView(contentView);
	}

	public void show(int inputType) {
		mEditText.setInputType(inputType);
		// Clears the text from the previous opening so an old entry is not sent again.
		mEditText.setText("");
		// Calling show while the dialog is already open only updates the input type and clears the
		// field.
		if (!mDialog.isShowing())
			mDialog.show();
	}

	public void dismiss() {
		if (mDialog.isShowing())
			mDialog.dismiss();
	}
}
