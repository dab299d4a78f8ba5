/*
 * Drives HeartbeatThread, PrinterSdk and BluetoothConnection against links whose replies and
 * connection state the test scripts, and counts disconnect callbacks to see how each run ends.
 * ScriptedLink reports itself connected for a fixed number of isConnected checks and then reports
 * it as lost. A heartbeat loop run on the test thread therefore stops after a known number of
 * rounds. setUp enables the PrinterSwitch singleton before every test, so each test starts with it
 * on whatever an earlier test left.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.data.DataGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The heartbeat's end and the links' failures, on links whose answers the test gives.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Raised by the shared callback's onDisConnect. Each test reads it to count how often the link
     * was reported lost.
     */
    private int disconnects;

    private final Callback callback = new Callback() {
        @Override
        public void onConnectSuccess(String address, int connectMode) {
        }

        @Override
        public void onDisConnect() {
            disconnects++;
        }

        @Override
        public void onFirmErrors() {
        }
    };

    /** A link that stays up for {@code connectedChecks} checks and answers with {@code reply}. */
    private static class ScriptedLink extends PrinterConnection {
        final InputStream in;
        final OutputStream out = new ByteArrayOutputStream();
        final int connectedChecks;
        int checks;

        ScriptedLink(byte[] reply, int connectedChecks) {
            this.in = new ByteArrayInputStream(reply);
            this.connectedChecks = connectedChecks;
        }

        @Override
        public boolean connect() {
            return true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            // Every call is counted. With connectedChecks of 1, the first call returns true and
            // the second returns false, so a loop stops after one round.
            return ++checks <= connectedChecks;
        }

        @Override
        public boolean isAvailable(Context context) {
            return true;
        }

        @Override
        public InputStream getInputStream() {
            return in;
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }
    }

    private HeartbeatThread heartbeat(PrinterConnection link) {
        // Marks the heartbeat as running before its loop is called directly on the test thread.
        // The tests then check that the loop cleared the flag on its way out.
        HeartbeatThread heartbeat = new HeartbeatThread(link, callback, PrinterConstants.HEARTBEAT_COMMAND_V3, 256, 0, 3);
        heartbeat.setRunning(true);
        return heartbeat;
    }

    @Before
    public void setUp() {
        PrinterSwitch.getInstance().setEnabled(true);
    }

    @Test
    public void heartbeatEndedByALostLinkIsNotRunning() {
        // With zero connected checks, the link is lost on the very first check. That must produce
        // exactly one disconnect report and leave the thread not running.
        HeartbeatThread heartbeat = heartbeat(new ScriptedLink(new byte[0], 0));
        heartbeat.createHeartBeatSocket(callback);
        assertEquals(1, disconnects);
        assertFalse(heartbeat.isRunning());
    }

    @Test
    public void heartbeatReplyFillingTheBufferIsReadAndProbingGoesOn() {
        // A 40-byte heartbeat frame, the size of the heartbeat's reply buffer.
        ScriptedLink link = new ScriptedLink(DataGenerator.buildFrame((byte) 0xD9, new byte[33]), 1);
        // One connected check means the reply is read in the first round and the second check ends
        // the loop. Two checks in total show that a read filling the buffer did not stop the
        // probing.
        heartbeat(link).createHeartBeatSocket(callback);
        // The second round found the link gone.
        assertEquals(2, link.checks);
        assertEquals(1, disconnects);
    }

    @Test
    public void heartbeatStoppedByAnUnexpectedErrorReportsTheDisconnect() {
        // The link is up for one check, but fetching its output stream throws a runtime exception
        // rather than an IOException. That must still end the loop with a disconnect report.
        HeartbeatThread heartbeat = heartbeat(new ScriptedLink(new byte[0], 1) {
            @Override
            public OutputStream getOutputStream() {
                throw new IllegalStateException("streams gone");
            }
        });
        heartbeat.createHeartBeatSocket(callback);
        assertEquals(1, disconnects);
        assertFalse(heartbeat.isRunning());
    }

    @Test
    public void endJobBeforeAnyJobIsFalse() {
        // Clears the shared static executor so that no job looks started. Ending with a timeout
        // must then return false.
        PrinterSdk.executor = null;
        assertFalse(new PrinterSdk(callback).endJobWithTimeout());
    }

    @Test
    public void failedChunkedWriteThrows() {
        BluetoothConnection connection = new BluetoothConnection(BluetoothAdapter.getDefaultAdapter(), "AA:BB:CC:DD:EE:02");
        // The stream throws on every byte. The test requires that IOException to propagate out of
        // the 2000-byte write instead of being swallowed.
        connection.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("link lost");
            }
        };
        assertThrows(IOException.class, () -> connection.write(new byte[2000]));
    }
}
