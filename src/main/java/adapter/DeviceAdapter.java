/*
 * Binds a list of PrinterDevice records to item_device rows and turns a row tap into a position
 * report. The constructor keeps the caller's list itself rather than a copy, so the owner changes
 * that list and must notify the adapter. The click handler is attached once per created view and
 * reads the holder's current position at tap time. This lets the listener be set or replaced after
 * rows exist.
 */
package adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldalia.cg_app.R;

import java.util.List;

import model.PrinterDevice;

/**
 * The list of found printers: name, address and bond state per row; a tap reports the row's
 * position.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    /**
     * Told the position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<PrinterDevice> devices;
    private OnItemClickListener onItemClickListener;

    public DeviceAdapter(List<PrinterDevice> devices) {
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read at the moment of the tap, not captured at creation, because a
        // recycled holder shows different rows over time. NO_POSITION, for a row being removed or
        // not yet laid out, is ignored.
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PrinterDevice device = devices.get(position);
        holder.tvName.setText(device.getName());
        holder.tvAddress.setText(device.getAddress());
        // stateText returns a string resource id, so this is the setText(int) overload, which
        // looks the text up.
        holder.tvState.setText(stateText(device.getBondState()));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    private static int stateText(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDING:
                return R.string.state_bonding;
            case BluetoothDevice.BOND_BONDED:
                return R.string.state_bonded;
            case 13:
                return R.string.state_connected;
            // Any bond value not listed above, including values outside BluetoothDevice's
            // constants, shows the not-bonded text.
            default:
                return R.string.state_not_bonded;
        }
    }

    /**
     * Finds the three text views once per inflated row, so binding only has to set text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvAddress;
        final TextView tvState;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_device_name);
            tvAddress = itemView.findViewById(R.id.tv_device_address);
            tvState = itemView.findViewById(R.id.tv_device_state);
        }
    }
}
