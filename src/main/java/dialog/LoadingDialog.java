/*
 * A modal progress dialog. Its message is stored in the fragment arguments, so it is still there
 * when the system recreates the dialog.
 */
package dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beldalia.cg_app.R;

/**
 * A spinner with a message, shown while pairing or connecting; the caller dismisses it.
 */
public class LoadingDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * For the fragment manager when it recreates the dialog.
     */
    public LoadingDialog() {
    }

    /**
     * The message goes into arguments, not a field, because only arguments survive recreation
     * through the no-argument constructor.
     */
    public LoadingDialog(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
        // Back presses and outside taps do not close it, so it stays until the caller dismisses
        // it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        TextView tvMessage = view.findViewById(R.id.tv_loading_message);
        // A missing argument bundle or message shows empty text instead of failing.
        tvMessage.setText(getArguments() != null ? getArguments().getString(ARG_MESSAGE, "") : "");
        return view;
    }
}
