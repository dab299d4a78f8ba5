/*
 * Stand-in for a label printer (a device): its Wi-Fi print port, a plain TCP server on the
 * loopback address serving a StandInPrinter's protocol. Not a real printer.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes TCP connections on a loopback port and serves each one with the printer's protocol. A new
 * connection replaces the one served before (as a printer takes one host at a time).
 */
public class StandInTcpServer {

    private final StandInPrinter printer;
    private volatile ServerSocket serverSocket;

    public StandInTcpServer(StandInPrinter printer) {
        this.printer = printer;
    }

    /**
     * Binds the loopback address and starts accepting.
     *
     * @param port the port, 0 for any free one
     * @return the bound port
     */
    public int start(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        serverSocket = server;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        socket.setTcpNoDelay(true);
                        printer.start(socket.getInputStream(), socket.getOutputStream(), socket);
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept: try again while open
                    }
                }
            }
        }, "StandInTcpServer");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** The bound port, or -1 when not started. */
    public int getPort() {
        ServerSocket server = serverSocket;
        return server == null ? -1 : server.getLocalPort();
    }

    /** Stops accepting and closes the link being served. */
    public void stop() {
        ServerSocket server = serverSocket;
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        printer.stop();
    }
}
