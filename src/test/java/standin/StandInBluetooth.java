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
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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

    /**
     * Names the device at this address and has the printer serve the sockets opened to it. Every
     * socket opened to any device reads from a {@link SocketInput}.
     */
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
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            SocketInput input = new SocketInput();
            ReflectionHelpers.setField(shadow, "inputStream", input);
            StandInPrinter printer = printers.get(device.getAddress());
            if (printer != null) {
                printer.start(shadow.getOutputStreamSink(), input.feeder);
            }
            return socket;
        }
    }

    /** Where a peer of an opened socket writes what the app reads from it. */
    public static OutputStream feeder(BluetoothSocket socket) {
        SocketInput input = ReflectionHelpers.getField(Shadow.extract(socket), "inputStream");
        return input.feeder;
    }

    /**
     * The stream the app reads from the socket, written by the printer's thread. It stands in for
     * Robolectric's piped stream, which refuses every write once the thread that last read it has
     * ended ("Read end dead"), as the SDK's job threads do; a socket has no such tie to threads.
     */
    static final class SocketInput extends InputStream {
        private byte[] buffer = new byte[0];
        private int position;
        private boolean closed;

        final OutputStream feeder = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                feed(b, off, len);
            }

            @Override
            public void close() {
                SocketInput.this.close();
            }
        };

        private synchronized void feed(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Pipe closed");
            }
            int left = buffer.length - position;
            byte[] next = new byte[left + len];
            System.arraycopy(buffer, position, next, 0, left);
            System.arraycopy(b, off, next, left, len);
            buffer = next;
            position = 0;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return buffer.length - position;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (position >= buffer.length) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            int n = Math.min(len, buffer.length - position);
            System.arraycopy(buffer, position, b, off, n);
            position += n;
            return n;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
