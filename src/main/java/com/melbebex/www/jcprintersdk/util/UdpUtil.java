/*
 * Finds Wi-Fi printers on the local network by UDP broadcast. search starts a daemon thread, and
 * runSearch repeats the request once a second while it listens for answers until the time is up.
 * Each datagram goes to reportAnswer, which parses it and reports a printer only the first time
 * its address and port pair is seen. The callback runs on the search thread, not on the caller's
 * thread, and onScanFinish comes once at the end, even when the socket fails.
 */
package com.melbebex.www.jcprintersdk.util;

import com.melbebex.www.jcprintersdk.SdkLog;
import com.melbebex.www.jcprintersdk.callback.ScanCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Search for Wi-Fi printers on the local network over UDP.
 * <p>
 * The search sends {@link #SEARCH_REQUEST} (UTF-8 text) to {@link #searchAddress}:{@link #searchPort}
 * once a second for the given time. A printer answers with a UTF-8 JSON object
 * {@code {"name": "...", "port": 9100}}: its name and the TCP port it takes print connections on
 * ({@link #DEFAULT_PRINTER_PORT} when absent). Its address is where the answer comes from, unless
 * the object carries an {@code "ip"}. Each printer is reported once.
 * <p>
 * The target is the local broadcast address by default. The system properties
 * {@code jcsdk.udp.search.address} and {@code jcsdk.udp.search.port}, or the static fields, point
 * it elsewhere (a test sets the loopback address), so no datagram need leave the machine.
 */
public class UdpUtil {

    /**
     * Tag for SdkLog messages from this class.
     */
    private static final String TAG = "UdpUtil";

    /** The search request. */
    public static final String SEARCH_REQUEST = "PRINTER_SEARCH";
    /** The port printers listen on for the search. */
    public static final int DEFAULT_SEARCH_PORT = 3000;
    /** The print port assumed when an answer does not give one. */
    public static final int DEFAULT_PRINTER_PORT = 9100;

    /** Where the search is sent. */
    public static volatile String searchAddress = System.getProperty("jcsdk.udp.search.address", "255.255.255.255");
    /** The port the search is sent to. */
    public static volatile int searchPort = Integer.getInteger("jcsdk.udp.search.port", DEFAULT_SEARCH_PORT);

    private UdpUtil() {
    }

    /**
     * Searches on a background thread for {@code seconds} seconds, reporting each printer through
     * {@link ScanCallback#onScan(String, String, int)} and the end through
     * {@link ScanCallback#onScanFinish()}.
     */
    public static void search(final ScanCallback callback, final int seconds) {
        // Each call starts its own thread, socket and found set, so two searches at the same time
        // do not share results.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch(callback, seconds);
            }
        }, "UdpUtil-search");
        // A daemon thread, so a search in progress does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void runSearch(ScanCallback callback, int seconds) {
        // The keys are "ip:port" strings, so one printer that answers every second is reported
        // only once.
        Set<String> found = new HashSet<>();
        DatagramSocket socket = null;
        try {
            // An unbound socket on a port the system picks. Answers come back to that port.
            socket = new DatagramSocket();
            // Broadcast has to be enabled before sending to 255.255.255.255. Sending to a single
            // address works either way.
            socket.setBroadcast(true);
            // The address and port fields are read once per search, so a change applies to the
            // next search, not to one already running.
            InetAddress target = InetAddress.getByName(searchAddress);
            byte[] request = SEARCH_REQUEST.getBytes(StandardCharsets.UTF_8);
            byte[] buffer = new byte[1024];
            // Searches of 0 or fewer seconds still run for one second. The 1000L keeps the
            // multiplication in long arithmetic.
            long end = System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
            // 0 makes the first pass send at once.
            long nextSend = 0;
            while (true) {
                long now = System.currentTimeMillis();
                if (now >= end) {
                    break;
                }
                if (now >= nextSend) {
                    socket.send(new DatagramPacket(request, request.length, target, searchPort));
                    // The next send is one second after this one, so a 3-second search sends at
                    // about 0, 1 and 2 seconds.
                    nextSend = now + 1000;
                }
                // Each receive waits only until the next send or the end, whichever is sooner. The
                // floor of 1 matters because a timeout of 0 would make receive wait with no limit.
                socket.setSoTimeout((int) Math.max(1, Math.min(end, nextSend) - now));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // A timeout just means it is time to send again or to stop, which the top of
                    // the loop decides.
                    continue;
                }
                // The same buffer is reused for every receive. reportAnswer reads only the length
                // this datagram filled.
                reportAnswer(callback, answer, found);
            }
        } catch (IOException e) {
            // A socket failure ends the search early; what was found so far has already been
            // reported.
            SdkLog.error(TAG, "search", "search failed: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        // Outside the try block, so onScanFinish comes once after a normal end and after a failure
        // alike.
        if (callback != null) {
            callback.onScanFinish();
        }
    }

    private static void reportAnswer(ScanCallback callback, DatagramPacket answer, Set<String> found) {
        // Only the bytes this packet received are decoded. Data left in the buffer from a longer
        // earlier datagram is not included.
        String text = new String(answer.getData(), answer.getOffset(), answer.getLength(), StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(text);
            String name = json.optString("name", "");
            // An "ip" in the answer takes precedence over the datagram's source address.
            String ip = json.optString("ip", answer.getAddress().getHostAddress());
            int port = json.optInt("port", DEFAULT_PRINTER_PORT);
            // add returns false for a pair already seen, so repeat answers are neither logged nor
            // reported.
            if (found.add(ip + ":" + port) && callback != null) {
                SdkLog.info(TAG, "search", "found " + name + " at " + ip + ":" + port);
                callback.onScan(name, ip, port);
            }
        } catch (JSONException e) {
            // Our own request echoed back, or another device's datagram.
            SdkLog.debug(TAG, "search", "ignored datagram: " + text);
        }
    }
}
