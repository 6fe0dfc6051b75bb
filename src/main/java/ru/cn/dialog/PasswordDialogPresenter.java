/*
 * Acts as both the text watcher and the button handler of a password dialog. Typing keeps the
 * latest text, and the positive button checks it through KidsObject.checkPassword. A match tells
 * the listener and closes the dialog. A mismatch calls onForgotPassword and leaves the dialog
 * open. The neutral button only dismisses.
 */
package ru.cn.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import ru.cn.utils.KidsObject;

public final class PasswordDialogPresenter implements DialogInterface.OnClickListener, TextWatcher {
	
	public interface PasswordDialogListener {
		
		public void onPasswordAccepted();
		public void onForgotPassword();
	}
	
	private final PasswordDialogListener dialogListener;
	/**
	 * Holds the field's whole current text. It stays null until afterTextChanged first runs, so
	 * pressing OK on an untouched field passes null to the check.
	 */
	private String password;
	private Context c;
	
	PasswordDialogPresenter(Context context, PasswordDialogListener listener) {
		dialogListener = listener;
		c = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (KidsObject.checkPassword(c, password)) {
				dialogListener.onPasswordAccepted();
				dialog.dismiss();
			} else {
				// A failed check never dismisses the dialog, so the user can retry after the
				// listener reacts.
				dialogListener.onForgotPassword();
			}
			break;
		// Any other button, such as negative, falls through without action.
		case DialogInterface.BUTTON_NEUTRAL:
			dialog.dismiss();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		password = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
