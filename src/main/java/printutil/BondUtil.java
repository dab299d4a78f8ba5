/*
 * Starts Bluetooth pairing with a device.
 */
package printutil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * Starts pairing with a Bluetooth device.
 */
public class BondUtil {

    private BondUtil() {
    }

    /**
     * Starts bonding; the result arrives later as ACTION_BOND_STATE_CHANGED.
     *
     * @return true if bonding was started
     */
    @SuppressLint("MissingPermission")
    public static boolean createBond(BluetoothDevice device) throws Exception {
        // Returns at once. false means pairing could not start; the outcome of a pairing that did
        // start comes only through the broadcast.
        return device.createBond();
    }
}
