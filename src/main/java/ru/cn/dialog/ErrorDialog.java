/*
 * Builds plain alert dialogs that show a title, a message and one OK button.
 */
package ru.cn.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class ErrorDialog {

	public static Dialog create(Context context, CharSequence message) {
		// Uses the error string resource as the title when the caller gives none.
		return create(context, context.getResources().getString(R.string.error), message);
	}
	
	public static Dialog create(Context context, CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// With a null listener, tapping OK does nothing beyond dismissing the dialog.
		builder.setPositiveButton(context.getResources().getString(R.string.ok), null);
		return builder.create();
	}
}
