/*
 * Stand-in for a vendor printer SDK's Bluetooth printer: a plain device stand-in written from the
 * SDK's callers, not the real library. It keeps the state the calls give it (open, address,
 * darkness, pages printed) and answers from it.
 */
package zpSDK.zpSDK;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.regex.Pattern;

/**
 * A printer reached by its Bluetooth address.
 */
public class zpBluetoothPrinter implements PrinterInterface {

    /** {@link #getPrintersState()} while no printer is open. */
    public static final int STATE_CLOSED = 0;
    /** {@link #getPrintersState()} while a printer is open. */
    public static final int STATE_OPEN = 3;

    private static final Pattern MAC = Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    private final Context context;
    private int state = STATE_CLOSED;
    private String address;
    private int blackness;
    private int pagesPrinted;
    private int lastLabelType;

    public zpBluetoothPrinter(Context context) {
        this.context = context;
    }

    /**
     * Opens the printer at a well-formed Bluetooth address, waiting until it is open.
     */
    public synchronized boolean openPrinterSync(String macAddress) {
        // This stub treats any well-formed address as an open printer and makes no Bluetooth
        // connection, whereas the vendor's class connects to the device.
        if (macAddress == null || !MAC.matcher(macAddress).matches()) {
            state = STATE_CLOSED;
            return false;
        }
        address = macAddress;
        state = STATE_OPEN;
        return true;
    }

    public synchronized int getPrintersState() {
        return state;
    }

    public synchronized void close() {
        state = STATE_CLOSED;
        address = null;
    }

    @Override
    public synchronized boolean settingblackness(int value) {
        if (state != STATE_OPEN) {
            return false;
        }
        blackness = value;
        return true;
    }

    /**
     * Prints one label holding the bitmap.
     *
     * @return true when the printer is open and the bitmap was printed
     */
    public synchronized boolean drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate,
                                           int labelType) {
        if (state != STATE_OPEN || bitmap == null || width <= 0 || height <= 0) {
            return false;
        }
        // Only the label type and page count are kept; the bitmap, position and rotation are
        // ignored, and nothing is sent to a printer.
        lastLabelType = labelType;
        pagesPrinted++;
        return true;
    }

    /** The opened printer's address, or null. */
    public synchronized String getAddress() {
        return address;
    }

    /** The darkness last set. */
    public synchronized int getBlackness() {
        return blackness;
    }

    /** Labels printed since the stand-in was made. */
    public synchronized int getPagesPrinted() {
        return pagesPrinted;
    }

    /** The label type of the last print. */
    public synchronized int getLastLabelType() {
        return lastLabelType;
    }
}
