/*
 * Stand-in for a label printer (a device): the text-command printer of the SDK's T2S path, the far
 * end of its Bluetooth socket. Not a real printer and not any vendor's code.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The far end of the text-command printer's socket: answers the print method query, the
 * status request and each printed page, and keeps the commands it was sent.
 */
public class TextCommandPeer extends Thread {
    private static final String STX = "\u0002";
    private static final String ETX = "\u0003";

    private final InputStream fromSdk;
    private final OutputStream toSdk;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile int pages;
    public volatile boolean running = true;

    public TextCommandPeer(InputStream fromSdk, OutputStream toSdk) {
        super("TextCommandPeer");
        setDaemon(true);
        this.fromSdk = fromSdk;
        this.toSdk = toSdk;
    }

    @Override
    public void run() {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        while (running) {
            int read;
            try {
                read = fromSdk.available() > 0 ? fromSdk.read(buffer) : 0;
            } catch (IOException e) {
                // The pipe's last writer thread ended: idle until the SDK writes again.
                read = 0;
            }
            if (read <= 0) {
                sleepQuietly();
                continue;
            }
            text.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
            answer(text);
        }
    }

    private void answer(StringBuilder text) {
        String[] known = {"~~WN00@eep,r,0D,0,1~\r\n", "~HS\r\n", "^XZ\r\n", "~JA", "\r\n"};
        while (true) {
            int at = -1;
            String found = null;
            for (String command : known) {
                int i = text.indexOf(command);
                if (i >= 0 && (at < 0 || i < at)) {
                    at = i;
                    found = command;
                }
            }
            if (found == null) {
                return;
            }
            String command = text.substring(0, at + found.length()).trim();
            text.delete(0, at + found.length());
            commands.add(command);
            if (command.startsWith("~~WN00@eep")) {
                // Print method 0: direct thermal.
                send("0000\r\n");
            } else if (command.equals("~HS")) {
                send(hostStatus());
            } else if (command.contains("^PQ")) {
                pages++;
                // [count paper-state status status]: paper state 0 is a printed label.
                send(STX + String.format("%-17s", pages + " 0 00 00") + ETX + "\r\n");
            }
        }
    }

    /** Three status lines of 82 bytes in all, every flag clear. */
    private static String hostStatus() {
        String head = STX + "0,0,0,0,0,0,0,0,0,0,0,0" + ETX + "\r\n" + STX + "0,0,0,0,0,0,0,0,0,0" + ETX + "\r\n";
        StringBuilder last = new StringBuilder(STX);
        while (head.length() + last.length() + 3 < 82) {
            last.append('0');
        }
        return head + last + ETX + "\r\n";
    }

    private void send(String reply) {
        try {
            toSdk.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            toSdk.flush();
        } catch (IOException e) {
            running = false;
        }
    }

    private static void sleepQuietly() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
