/*
 * One entry in the printer list: a fixed name and address, plus a bond state that changes as
 * pairing and connection progress.
 */
package model;

/**
 * A Bluetooth printer in the device list: its name, address and bond state (BluetoothDevice's
 * BOND_NONE 10, BOND_BONDING 11, BOND_BONDED 12, and the app's own 13 for connected).
 */
public class PrinterDevice {

    private final String name;
    private final String address;
    /**
     * The only mutable field, so a list entry can be updated in place when the bond state changes.
     */
    private int bondState;

    public PrinterDevice(String name, String address, int bondState) {
        this.name = name;
        this.address = address;
        this.bondState = bondState;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }
}
