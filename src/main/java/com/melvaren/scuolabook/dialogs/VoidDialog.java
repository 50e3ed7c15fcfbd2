/*
 * Builds a confirmation dialog from the void_annotation layout and routes all three buttons'
 * clicks through one onClick handler. Close and cancel both report onCancel, confirm reports
 * onConfirm, and either path then dismisses the dialog. Clicks from any other view return early
 * without dismissing. The listener given to the constructor is called unchecked, so it must not be
 * null.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;

public class VoidDialog extends BaseDialog {
	private Button cancelButton;

	private Button confirmButton;

	private ImageButton closeButton;

	public interface VoidListener {
		public void onConfirm();

		public void onCancel();
	}

	private VoidListener listener;

	public VoidDialog(Context context, VoidListener l) {
		super(context, R.layout.void_annotation);

		cancelButton = (Button) findViewById(R.id.void_cancel_button);
		confirmButton = (Button) findViewById(R.id.void_confirm_button);
		closeButton = (ImageButton) findViewById(R.id.void_close_button);

		listener = l;

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(closeButton) || v.equals(cancelButton)) {
			listener.onCancel();
		} else if (v.equals(confirmButton)) {
			listener.onConfirm();
		} else {
			return;
		}

		dismiss();
	}
}
