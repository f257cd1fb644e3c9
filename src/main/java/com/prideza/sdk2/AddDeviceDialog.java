/*
 * Collects a printer's IPv4 address and port from two text fields, which start filled with the
 * given values. Pressing OK checks both values. If both pass, the optional listener gets the
 * trimmed address and the parsed port, and the dialog closes. Otherwise a toast names the rejected
 * value and the dialog stays open.
 */
package com.prideza.sdk2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class AddDeviceDialog extends AlertDialog implements View.OnClickListener {
    public EditText ipEdit, portEdit;
    public OnAddressEnteredListener listener;

    public static interface OnAddressEnteredListener {
        void onAddressEntered(String address, int port);
    }


    public AddDeviceDialog(Context context, String ip, int port) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.psdk_dialog_add_device, null, false);
        ipEdit = contentView.findViewById(R.id.et_ip);
        portEdit = contentView.findViewById(R.id.et_port);
        ipEdit.setText(ip);
        portEdit.setText(String.valueOf(port));
        contentView.findViewById(R.id.btn_ok).setOnClickListener(this);
        setView(contentView);
    }

    public AddDeviceDialog setListener(OnAddressEnteredListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        final String ip = ipEdit.getText().toString().trim();
        // If the port text is empty or not a number, parsing throws and port keeps 9100, which
        // then passes the range check below.
        int port = 9100;
        try {
            port = Integer.parseInt(portEdit.getText().toString().trim());
        } catch (Exception e) {
        }

        String regex = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
        boolean isIPValid = (ip.length() > 0 && Pattern.matches(regex, ip));
        boolean isPortValid = port > 0 && port < 65536;

        if (!isIPValid) {
            Toast.makeText(getContext(), R.string.prompt_invalid_ip, Toast.LENGTH_SHORT).show();
        } else if (!isPortValid) {
            Toast.makeText(getContext(), String.format(getContext().getString(R.string.prompt_invalid_ip_port), "1", "65535"), Toast.LENGTH_SHORT).show();
        } else {
            if (listener != null) {
                listener.onAddressEntered(ip, port);
            }
            dismiss();
        }
    }
}
