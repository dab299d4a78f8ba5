/*
 * A message dialog whose type, stored in the fragment arguments with the message, decides whether
 * a second button opens the system location settings. Both buttons close the dialog.
 */
package dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beldalia.cg_app.R;

/**
 * A message with a confirm button. Type 1 is the location (GPS) prompt: it also offers a button
 * that opens the system location settings.
 */
public class MessageDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TYPE = "type";
    /** The location prompt. */
    public static final int TYPE_LOCATION = 1;

    /**
     * For the fragment manager when it recreates the dialog.
     */
    public MessageDialog() {
    }

    /**
     * Message and type are stored in arguments so they are restored when the dialog is recreated.
     */
    public MessageDialog(String message, int type) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_TYPE, type);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An empty bundle stands in for missing arguments, so the reads below get their defaults.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView tvMessage = view.findViewById(R.id.tv_dialog_message);
        tvMessage.setText(args.getString(ARG_MESSAGE, ""));
        Button btnSettings = view.findViewById(R.id.btn_dialog_settings);
        Button btnConfirm = view.findViewById(R.id.btn_dialog_confirm);
        // getInt gives 0 for an absent type, so only an explicit TYPE_LOCATION shows the settings
        // button.
        if (args.getInt(ARG_TYPE) == TYPE_LOCATION) {
            btnSettings.setVisibility(View.VISIBLE);
            // Opens the location settings and then closes this dialog; the user comes back to the
            // caller's screen.
            btnSettings.setOnClickListener(v -> {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dismiss();
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            btnSettings.setVisibility(View.GONE);
        }
        btnConfirm.setOnClickListener(v -> dismiss());
        return view;
    }
}
