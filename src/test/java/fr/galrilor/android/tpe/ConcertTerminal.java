/*
 * Simulates a payment terminal for the tests in two ways. usb() attaches a shadowed USB device and
 * records itself as the plugged terminal, so that when the app claims that device's interface the
 * Cable shadow starts serve() on a daemon thread. network() instead answers one request line per
 * TCP connection on a loopback port. Both paths read the approve flag to build their reply and add
 * every request they get to messages. stop() closes the socket and unplugs, so a later test cannot
 * reach this terminal.
 */
package fr.galrilor.android.tpe;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays an Ingenico terminal speaking Concert, on an attached USB device (through the connection that
 * Robolectric shadows) or on a loopback TCP port. It approves unless told not to, and keeps what it got.
 */
public class ConcertTerminal {
    /**
     * Control bytes of the serial exchange: serve() reacts to ENQ, STX, EOT and ACK coming from
     * the app, and replies with ACK, NAK, ENQ or EOT.
     */
    static final byte STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 0x15;
    /**
     * Text sent back after an ATI line; the PCL tests expect it as the companion version read from
     * USB.
     */
    static final String VERSION = "MOVE5000 v1.02";

    /** The USB terminal whose device the app opens next. */
    private static volatile ConcertTerminal plugged;

    /**
     * Requests in arrival order: for USB, the frame text between STX and ETX without its checksum;
     * for the network, the whole request line. It is synchronized because serving threads add to
     * it while test threads read it.
     */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean approve = true;
    /**
     * Set once serve() leaves its loop, which happens after the app releases the interface or the
     * stream fails.
     */
    public volatile boolean closed;
    public UsbDevice device;
    /**
     * The USB reply waiting to be sent. Only the serve thread reads or writes this field and the
     * next one.
     */
    private String answer;
    /**
     * True between sending the reply frame and sending the closing EOT.
     */
    private boolean answered;
    /**
     * Null for a USB terminal, which is why stop() checks it.
     */
    private ServerSocket server;

    /** Attaches an Ingenico USB device with a bulk in/out interface, its permission granted or not. */
    public static ConcertTerminal usb(Context context, boolean granted) {
        // The endpoints follow the USB rule that bit 7 of the address gives the direction: 0x81 is
        // bulk in to the host and 0x01 is bulk out.
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "concert", 0, 0);
        configuration.setInterfaces(new Parcelable[]{serial});
        ConcertTerminal terminal = new ConcertTerminal();
        terminal.device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1947, 40, 0, 0, 0, "Ingenico", "Move 5000",
                "1.0", new UsbConfiguration[]{configuration}, "12345678", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "12345678";
                    }
                });
        // The shadowed manager lists the device with the granted flag as its permission. Setting
        // plugged afterwards means the next interface claim on any connection is served by this
        // terminal.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(terminal.device, granted);
        plugged = terminal;
        return terminal;
    }

    /** Listens on the loopback port where the app looks for a network Concert terminal. */
    public static ConcertTerminal network(int port) throws IOException {
        ConcertTerminal terminal = new ConcertTerminal();
        // A backlog of one, bound to loopback only. A port that is still bound makes this throw,
        // so the tests stop the terminal in finally.
        terminal.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Each pass serves one connection: read one line, record it, write one answer line,
            // then close. Closing the server makes accept throw; the catch swallows the error and
            // the loop condition ends the thread.
            while (!terminal.server.isClosed()) {
                try (Socket socket = terminal.server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    terminal.messages.add(request);
                    new PrintWriter(socket.getOutputStream(), true).println(terminal.networkAnswer(request));
                } catch (IOException e) {
                    // fermé
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return terminal;
    }

    public void stop() throws IOException {
        if (server != null)
            server.close();
        plugged = null;
    }

    /** Answers with the tags of the request, AE 10 when it approves. */
    private String networkAnswer(String request) {
        StringBuilder answer = new StringBuilder();
        // Walks the request as a two-letter tag, a three-digit length and a value, and stops when
        // fewer than five characters remain. Example: CZ0040300 and CJ012… are dropped, CA00201 is
        // copied and followed by AE00210, and CB… is copied, giving CA00201AE00210CB….
        for (int pos = 0; pos + 5 <= request.length(); ) {
            String tag = request.substring(pos, pos + 2);
            int length = Integer.parseInt(request.substring(pos + 2, pos + 5));
            if (!tag.equals("CZ") && !tag.equals("CJ"))
                answer.append(request, pos, pos + 5 + length);
            if (tag.equals("CA"))
                answer.append("AE002").append(approve ? "10" : "01");
            pos += 5 + length;
        }
        // The CF tag is always added last, whatever the request held.
        return answer.append("CF0100000000000").toString();
    }

    /** The answer to a payment frame: the E layout (25 characters) or, for E+, the long one (80). */
    private String usbAnswer(String request) {
        // For "01000012501109780000000000": "01", then the status 0 (or 7 when refused), then
        // chars 2–9 "00001250", then char 11 "1". Chars 10 and 12 are skipped, and the tail is
        // chars 13–25 "9780000000000". The result is 25 characters. Any request longer than 26
        // characters gets 55 padded characters between head and tail.
        String head = request.substring(0, 2) + (approve ? "0" : "7") + request.substring(2, 10) + request.substring(11, 12);
        String tail = request.substring(13, 26);
        return request.length() > 26 ? head + String.format("%-55s", "AUTORISATION 123456") + tail : head + tail;
    }

    /**
     * XOR of every character. For example, "A" plus ETX gives 0x41 ^ 0x03 = 0x42. Callers append
     * ETX first, because the checksum covers it.
     */
    static byte lrc(String message) {
        byte lrc = 0;
        for (char c : message.toCharArray())
            lrc ^= c;
        return lrc;
    }

    private static void send(Cable connection, byte... bytes) throws IOException {
        connection.writeIncomingData(bytes);
        // Robolectric's pipe does not wake its reader when written to: a flush does
        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(connection, "dataListener"), "this$0");
        ((PipedOutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
    }

    /** The next byte the app writes, or -1 once it released the interface (the pipe's read would wait a second). */
    private static int next(Cable connection, InputStream in) throws IOException, InterruptedException {
        // Polls every 5 ms. Bytes already written are still returned after release, because
        // release is only checked while nothing is available.
        while (in.available() == 0) {
            if (connection.released)
                return -1;
            Thread.sleep(5);
        }
        return in.read();
    }

    private static String readUntil(Cable connection, InputStream in, int end) throws IOException, InterruptedException {
        StringBuilder text = new StringBuilder();
        // The end byte is consumed but not kept. If the stream ends first, the text read so far is
        // returned.
        for (int b = next(connection, in); b >= 0 && b != end; b = next(connection, in))
            text.append((char) b);
        return text.toString();
    }

    private void serve(Cable connection) {
        InputStream in = connection.getOutgoingDataStream();
        try {
            // One byte at a time, until next() reports that the interface was released.
            for (int b = next(connection, in); b >= 0; b = next(connection, in)) {
                if (b == ENQ) {
                    send(connection, ACK);
                } else if (b == STX) {
                    String message = readUntil(connection, in, ETX);
                    // read() gives 0–255 while lrc() returns a signed byte, so masking with 0xff
                    // lets checksums above 0x7f compare equal. The frame is recorded even when the
                    // check fails; then NAK is sent and no reply is kept.
                    boolean valid = next(connection, in) == (lrc(message + (char) ETX) & 0xff);
                    messages.add(message);
                    answer = valid ? usbAnswer(message) : null;
                    send(connection, valid ? ACK : NAK);
                } else if (b == EOT && answer != null) {
                    send(connection, ENQ);
                } else if (b == ACK && answer != null) {
                    String frame = answer + (char) ETX;
                    send(connection, ((char) STX + frame + (char) lrc(frame)).getBytes());
                    answer = null;
                    answered = true;
                } else if (b == ACK && answered) {
                    send(connection, EOT);
                    answered = false;
                } else if (b == 'A' && readUntil(connection, in, '\r').equals("TI")) {
                    send(connection, ("\r\n" + VERSION + "\r\n\r\nOK\r\n").getBytes());
                }
            }
        } catch (IOException | InterruptedException e) {
            // le port est fermé
        }
        closed = true;
    }

    /** Hands each USB connection the app claims to the plugged terminal, as the cable would. */
    @Implements(UsbDeviceConnection.class)
    public static class Cable extends ShadowUsbDeviceConnection {
        private volatile boolean released;

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean claimed = super.claimInterface(usbInterface, force);
            // Read once into a local, so a stop() that clears plugged cannot change it between the
            // check and the thread start.
            ConcertTerminal terminal = plugged;
            if (claimed && terminal != null) {
                // Each successful claim starts its own serve thread on this connection.
                Thread thread = new Thread(() -> terminal.serve(this));
                thread.setDaemon(true);
                thread.start();
            }
            return claimed;
        }

        @Override
        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            // Set before the super call so that next() sees the release and serve() returns.
            released = true;
            return super.releaseInterface(usbInterface);
        }
    }
}
