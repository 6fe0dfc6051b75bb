package ru.cn.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import ru.cn.tw.R;

/**
 * Asks for the kids-mode password and shows itself at once. The presenter reads the typed text and
 * handles both buttons; a rejected password keeps the dialog open.
 */
public final class PasswordDialog extends AlertDialog {

	public PasswordDialog(Context context, PasswordDialogPresenter.PasswordDialogListener listener) {
		super(context);
		final PasswordDialogPresenter presenter = new PasswordDialogPresenter(context, listener);

		EditText password = new EditText(context);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.addTextChangedListener(presenter);

		setTitle(R.string.kids_password_title);
		setView(password);
		setButton(BUTTON_POSITIVE, context.getString(R.string.button_ok), presenter);
		setButton(BUTTON_NEUTRAL, context.getString(R.string.cancel), presenter);
		show();

		// The stock positive button always dismisses; this one leaves that to the presenter.
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenter.onClick(PasswordDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
	}
}
