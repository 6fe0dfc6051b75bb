/*
 * Shows a dialog that enters, shows or changes the parental pin, with the layout chosen by
 * DialogType. The caller sets the listener, the type and the current pin through setters before
 * show, and these values live only in fields. onCreateView inflates the layout for the type, and
 * onViewCreated wires its ok and no buttons. Input is validated against the stored pin, and only
 * valid data reaches the listener. Invalid input shows a message inside the dialog and leaves it
 * open.
 */
package ru.cn.tw.stb.parental;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.cn.tw.R;

public final class PinCodeDialogFragment extends DialogFragment {

    /**
     * Called without a null check in every click handler, so it must be set before the dialog is
     * shown.
     */
    PinCodeDialogListener listener;

    private DialogType currentDialogType;
    /**
     * The pin that entries are compared against. If it is null, every comparison in enterPin and
     * changePin fails.
     */
    private String currentRealPinCode = null;

    private EditText currentPinCodeEditView = null;
    private TextView invalidCurrentPinView = null;


    public interface PinCodeDialogListener {
        void okButtonClickDataValid(String newPinCode);
        void noButtonClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView;
        // Without a type, the default fragment view is used.
        if (currentDialogType == null) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Removes the title bar and makes the window background transparent, so only the
            // inflated layout is drawn. This runs before the fragment's view becomes the dialog
            // content, which requestWindowFeature requires.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            getDialog().getWindow().setBackgroundDrawable(colorDrawable);

            switch (currentDialogType) {
                case enterPin:
                    rootView = inflater.inflate(R.layout.enter_pincode, container, false);
                    break;
                case showPin:
                    rootView = inflater.inflate(R.layout.show_pincode, container, false);
                    break;
                case changePin:
                    rootView = inflater.inflate(R.layout.change_pincode, container, false);
                    break;
                // The error type has no layout here and falls back to the default view.
                default:
                    rootView = super.onCreateView(inflater, container, savedInstanceState);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both buttons are looked up in every layout, and each case below attaches its own
        // handlers to them.
        Button okButton = (Button) view.findViewById(R.id.dialog_button_ok);
        Button noButton = (Button) view.findViewById(R.id.dialog_button_no);

        switch (currentDialogType) {
            case enterPin:
                currentPinCodeEditView = (EditText) view.findViewById(R.id.currentPinCode);
                invalidCurrentPinView = (TextView) view.findViewById(R.id.invalidPinCodeInfo);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pinCodeEdit = currentPinCodeEditView.getText().toString();
                        // Requires an exact string match. On success the entered value, equal to
                        // the stored pin, goes to the listener, and closing the dialog is left to
                        // the listener.
                        if(pinCodeEdit.equals(currentRealPinCode)){
                            listener.okButtonClickDataValid(pinCodeEdit);
                        }else {
                            // A wrong pin shows the message, clears the field and puts focus back
                            // in it, so the user can retry without the dialog closing.
                            invalidCurrentPinView.setText(R.string.wrongCurrentPinCode);
                            currentPinCodeEditView.setText("");
                            invalidCurrentPinView.setVisibility(View.VISIBLE);
                            currentPinCodeEditView.requestFocus();
                        }
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.noButtonClick();
                    }
                });

                break;

            case showPin:
                TextView currentPinCode = (TextView) view.findViewById(R.id.showCurrentPinCode);
                // Shows the label and the stored pin separated by one space.
                currentPinCode.setText(String.format("%1$s %2$s", getString(R.string.currentPinCodeInfo), currentRealPinCode));

                okButton.requestFocus();
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ok passes the stored pin back unchanged.
                        listener.okButtonClickDataValid(currentRealPinCode);
                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.noButtonClick();
                    }
                });

                break;

            case changePin:
                final EditText currentPinEditText = (EditText) view.findViewById(R.id.currentPinCode);
                final EditText newPinEditText = (EditText) view.findViewById(R.id.newPinCode);
                final EditText repeatNewEditText = (EditText) view.findViewById(R.id.repeatNewPinCode);
                invalidCurrentPinView = (TextView) view.findViewById(R.id.invalidPinCodeInfo);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String currentPinEdit = currentPinEditText.getText().toString();
                        String newPinEdit = newPinEditText.getText().toString();
                        String repeatNewEdit = repeatNewEditText.getText().toString();

                        // Checks run in order and stop at the first failure: the current pin, then
                        // a non-empty new pin, then a matching repeat. Example: a correct current
                        // pin, new 1234 and repeat 1243 give pinCodeNotMatch and clear both new
                        // fields while keeping the current one.
                        if(!currentPinEdit.equals(currentRealPinCode)){
                            invalidCurrentPinView.setText(R.string.wrongCurrentPinCode);
                            currentPinEditText.setText("");
                            invalidCurrentPinView.setVisibility(View.VISIBLE);
                            currentPinEditText.requestFocus();
                        }else if(newPinEdit.length() < 1) {
                            invalidCurrentPinView.setText(R.string.youMustEnterNewPinCode);
                            newPinEditText.setText("");
                            repeatNewEditText.setText("");
                            invalidCurrentPinView.setVisibility(View.VISIBLE);
                            newPinEditText.requestFocus();
                        }else if(!newPinEdit.equals(repeatNewEdit)) {
                            invalidCurrentPinView.setText(R.string.pinCodeNotMatch);
                            invalidCurrentPinView.setVisibility(View.VISIBLE);
                            newPinEditText.setText("");
                            repeatNewEditText.setText("");
                            newPinEditText.requestFocus();
                        } else {
                            // The dialog only reports the new pin. Saving it is left to the
                            // listener.
                            listener.okButtonClickDataValid(newPinEdit);
                        }
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.noButtonClick();
                    }
                });
                break;
        }
    }

    public void setCurrentRealPinCode(String currentRealPinCode) {
        this.currentRealPinCode = currentRealPinCode;
    }

    /**
     * Must be called before show, because onCreateView and onViewCreated both read the type.
     */
    public void setDialogType(DialogType dialogType){
        currentDialogType = dialogType;
    }

    public void setPinCodeDialogListener(PinCodeDialogListener pinCodeDialogListener) {
        listener = pinCodeDialogListener;
    }

    /**
     * error has no case of its own in either method, so it uses the default view and gets no
     * button wiring.
     */
    public enum DialogType {enterPin, changePin, showPin, error}
}
