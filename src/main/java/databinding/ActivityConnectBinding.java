/*
 * Binds the connect screen's views from the activity_connect layout. inflate creates the view
 * tree, and the private constructor looks up each view once by its id. The public fields then give
 * the activity direct access, and getRoot is what gets set as the content view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldalia.cg_app.R;

/**
 * View binding of res/layout/activity_connect.xml, written by hand (no binding generator runs in
 * this build): the views ConnectActivity uses.
 */
public final class ActivityConnectBinding {

    /**
     * The layout's top view, which must be a LinearLayout.
     */
    private final LinearLayout rootView;

    public final RadioGroup rgModel;
    public final EditText etCustomName;
    public final Button btnScan;
    public final ProgressBar progressBar;
    public final RecyclerView rvDevices;
    public final TextView connectedHeader;
    public final LinearLayout layoutConnected;
    public final TextView tvConnectedName;
    public final TextView tvConnectedAddress;
    public final Button btnDisconnect;
    public final Button btnCancel;

    /**
     * Each findViewById result is stored as-is, so a field is null when the layout has no view
     * with that id.
     */
    private ActivityConnectBinding(LinearLayout rootView) {
        this.rootView = rootView;
        rgModel = rootView.findViewById(R.id.rg_model);
        etCustomName = rootView.findViewById(R.id.et_custom_name);
        btnScan = rootView.findViewById(R.id.btn_scan);
        progressBar = rootView.findViewById(R.id.progress_bar);
        rvDevices = rootView.findViewById(R.id.rv_devices);
        connectedHeader = rootView.findViewById(R.id.connected_header);
        layoutConnected = rootView.findViewById(R.id.layout_connected);
        tvConnectedName = rootView.findViewById(R.id.tv_connected_name);
        tvConnectedAddress = rootView.findViewById(R.id.tv_connected_address);
        btnDisconnect = rootView.findViewById(R.id.btn_disconnect);
        btnCancel = rootView.findViewById(R.id.btn_cancel);
    }

    public static ActivityConnectBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so layout parameters on the root are not
        // resolved against a container. The caller attaches the root itself.
        View root = inflater.inflate(R.layout.activity_connect, null, false);
        // The cast throws ClassCastException if the layout's root element is not a LinearLayout.
        return new ActivityConnectBinding((LinearLayout) root);
    }

    /**
     * Pass this to setContentView. The fields above refer to views inside this tree.
     */
    public LinearLayout getRoot() {
        return rootView;
    }
}
