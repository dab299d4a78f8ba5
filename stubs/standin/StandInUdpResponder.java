/*
 * Stand-in for a label printer (a device): its answer to the Wi-Fi printer search, a plain UDP
 * responder on the loopback address. Not a real printer.
 */
package standin;

import com.melbebex.www.jcprintersdk.util.UdpUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers each search request ({@link UdpUtil#SEARCH_REQUEST}) with the JSON object the search
 * reads: {@code {"name": printer name, "port": print port}}, sent back to where the request came
 * from. A test points {@link UdpUtil#searchAddress} and {@link UdpUtil#searchPort} at it.
 */
public class StandInUdpResponder {

    private final String printerName;
    private final int tcpPort;
    private volatile DatagramSocket socket;
    private volatile int requests;

    /**
     * @param printerName the name it answers with
     * @param tcpPort     the port its print server takes connections on
     */
    public StandInUdpResponder(String printerName, int tcpPort) {
        this.printerName = printerName;
        this.tcpPort = tcpPort;
    }

    /**
     * Binds the loopback address and starts answering.
     *
     * @param port the port, 0 for any free one
     * @return the bound port
     */
    public int start(int port) throws IOException {
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket = udp;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                byte[] answer = answer();
                while (!udp.isClosed()) {
                    try {
                        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                        udp.receive(request);
                        String text = new String(request.getData(), request.getOffset(), request.getLength(), StandardCharsets.UTF_8);
                        if (UdpUtil.SEARCH_REQUEST.equals(text.trim())) {
                            requests++;
                            udp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        // closed by stop(), or one failed datagram
                    }
                }
            }
        }, "StandInUdpResponder");
        thread.setDaemon(true);
        thread.start();
        return udp.getLocalPort();
    }

    /** How many search requests it has answered. */
    public int getRequestsAnswered() {
        return requests;
    }

    public void stop() {
        DatagramSocket udp = socket;
        socket = null;
        if (udp != null) {
            udp.close();
        }
    }

    private byte[] answer() {
        String name = printerName.replace("\\", "\\\\").replace("\"", "\\\"");
        return ("{\"name\":\"" + name + "\",\"port\":" + tcpPort + "}").getBytes(StandardCharsets.UTF_8);
    }
}
