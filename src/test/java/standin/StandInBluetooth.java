package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test glue: a Bluetooth device, as Robolectric's adapter returns it for an address, named and
 * served by a printer stand-in. Each RFCOMM socket the app opens to it is a new socket whose
 * streams the stand-in answers. Use with {@code @Config(shadows = StandInBluetooth.DeviceShadow.class)}.
 */
public final class StandInBluetooth {

    static final Map<String, StandInPrinter> printers = new ConcurrentHashMap<>();

    private StandInBluetooth() {
    }

    /** Names the device at this address and has the printer serve the sockets opened to it. */
    public static BluetoothDevice attach(String address, String name, StandInPrinter printer) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        printers.put(address, printer);
        return device;
    }

    /** Stops every attached printer. */
    public static void reset() {
        for (StandInPrinter printer : printers.values()) {
            printer.stop();
        }
        printers.clear();
    }

    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return serve();
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return serve();
        }

        private BluetoothSocket serve() {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            StandInPrinter printer = printers.get(device.getAddress());
            if (printer != null) {
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                printer.start(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
            return socket;
        }
    }
}
