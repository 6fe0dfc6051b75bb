/*
 * Dialog fragment for editing the UDP proxy settings. onCreateDialog loads a UDPProxySettings,
 * fills the address, port and checkbox views from it and builds an AlertDialog whose Save button
 * has no listener. onStart then attaches its own click handler to that button, so a failed
 * validation can keep the dialog open. Saving writes through the same settings object, then calls
 * update on the channels content URI with no values and dismisses.
 */
package ru.cn.tw.settings;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ru.cn.api.provider.TvContentProviderContract;
import ru.cn.tw.R;
import ru.cn.utils.validation.CompositeValidator;
import ru.cn.utils.validation.NetworkPortValidator;
import ru.cn.utils.validation.NotEmptyValidator;
import ru.cn.utils.validation.Validator;

public class UdpProxyDialog extends DialogFragment {
    private EditText addressText;
    private EditText portText;
    private CheckBox enabled;

    private UDPProxySettings settings;

    /**
     * Builds the validator for the two text fields; its error strings come from resources, and
     * getDescription supplies the one shown by showErrorMessage when validation fails.
     */
    private CompositeValidator getUdpProxyValidator(String address, String port) {
        return new CompositeValidator(
                new NotEmptyValidator(address, getString(R.string.settings_udp_proxy_address_empty)),
                new NetworkPortValidator(port, getString(R.string.settings_udp_proxy_port_incorrect)));
    }

    private void showErrorMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        settings = new UDPProxySettings(getActivity());
        View view = factory.inflate(R.layout.preference_udp_proxy, null);
        addressText = (EditText) view.findViewById(R.id.address);
        portText = (EditText) view.findViewById(R.id.port);
        enabled = (CheckBox) view.findViewById(R.id.enabled);

        addressText.setText(settings.getAddress());
        // A port of 0 or less, the value when none is stored, shows an empty field rather than
        // "0".
        portText.setText(settings.getPort() > 0 ? Integer.toString(settings.getPort()) : "");
        enabled.setChecked(settings.isEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addressText.setEnabled(isChecked);
                portText.setEnabled(isChecked);
            }
        });

        // The checkbox listener fires only on later changes, so the starting enabled state of both
        // fields is set here by hand.
        addressText.setEnabled(enabled.isChecked());
        portText.setEnabled(enabled.isChecked());

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.preference_udp_proxy_title))
                .setView(view)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The soft keyboard opens with the dialog only when the proxy is already enabled;
        // otherwise the text fields start disabled.
        if (settings.isEnabled()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // The button can be looked up once super.onStart has shown the dialog; replacing its click
        // listener means Save closes the dialog only through an explicit dismiss.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(saveClickListener);
        }
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String address = addressText.getText().toString();
            String port = portText.getText().toString();
            Context context = getActivity();

            // Turning the proxy off skips validation: the typed text is ignored, and the address
            // and port loaded at creation are saved again with enabled set to false.
            if (!enabled.isChecked()) {
                settings.enabled(false).save(context);

                Uri uri = TvContentProviderContract.channels();
                context.getContentResolver().update(uri, null, null, null);

                UdpProxyDialog.this.dismiss();

            } else {
                Validator validator = getUdpProxyValidator(address, port);
                if (validator.validate()) {

                    // parseInt is reached only after the validator accepted the port text; e.g.
                    // "8080" is saved as 8080.
                    settings.enabled(true).address(address).port(Integer.parseInt(port)).save(context);

                    Uri uri = TvContentProviderContract.channels();
                    context.getContentResolver().update(uri, null, null, null);

                    UdpProxyDialog.this.dismiss();
                } else {
                    // On failure the dialog stays open and an error alert with the validator's
                    // description is shown over it.
                    showErrorMessage(context, validator.getDescription());
                }
            }
        }
    };
}
