/*
 * Exercises the PCL path of the service: payments, cancel, and a client that stops waiting on a
 * USB companion, plus retries when that companion disappears. It also covers IP terminals found
 * through the pcl.ip.terminal property, and reading the USB companion version. announceIpTerminal
 * stands in for the IP terminal and must run before the service is bound, since the property names
 * its port.
 */
package fr.galrilor.android.tpe;

import android.app.Application;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;
import fr.fendato.android.tpe.connection.IngenicoPclConnection;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import static fr.galrilor.android.tpe.PointOfSale.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PclTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /** Binds a client that has chosen the USB terminal as PCL companion, once PclService sees it. */
    private PointOfSale choosePclUsbTerminal(ConcertTerminal terminal) throws Exception {
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.storeDevice(new TpeDevice(terminal.device.getDeviceName(), ConnexionType.USB, ConstructeurEnum.INGENICO, "Move 5000", ProtocoleEnum.PCL));
        // Both conditions are needed: the service reports the connection as true, and the store
        // result has come back.
        await(() -> Boolean.TRUE.equals(pos.connected) && pos.stored.size() == 1, 5);
        return pos;
    }

    @Test
    public void payingOnAPclTerminal() throws Exception {
        PointOfSale pos = choosePclUsbTerminal(ConcertTerminal.usb(application, true));
        pos.wrapper.sendAmountToTpe(12.5f);
        await(() -> !pos.payments.isEmpty(), 5);

        assertEquals(Collections.singletonList("SUCCESS"), pos.payments);
    }

    @Test
    public void cancelingAPclPayment() throws Exception {
        PointOfSale pos = choosePclUsbTerminal(ConcertTerminal.usb(application, true));
        pos.wrapper.sendAmountToTpe(12.5f);
        // Message code 5 is sent while the payment is still pending, and the test expects a cancel
        // broadcast carrying true.
        pos.wrapper.sendMessageToTpeService(5);
        await(() -> pos.canceled != null, 5);

        assertEquals(Boolean.TRUE, pos.canceled);
    }

    @Test
    public void aClientNoLongerWaitingHearsNoResult() throws Exception {
        PointOfSale pos = choosePclUsbTerminal(ConcertTerminal.usb(application, true));
        pos.wrapper.sendAmountToTpe(12.5f);
        pos.wrapper.sendClientIsNotWaintingForTpeResponse();
        // After the client says it no longer waits, the end of the exchange shows only as a log
        // containing FIN, and no payment result reaches payments.
        await(() -> pos.logs.stream().anyMatch(log -> log.contains("FIN")), 5);

        assertEquals(Collections.emptyList(), pos.payments);
    }

    @Test
    public void anAbsentTerminalIsRetriedBeforeGivingUp() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        PointOfSale pos = choosePclUsbTerminal(terminal);
        // The device is removed after it was chosen, so every attempt fails to reach it.
        shadowOf((UsbManager) application.getSystemService(UsbManager.class)).removeUsbDevice(terminal.device);
        pos.wrapper.sendAmountToTpe(12.5f);
        // Four FIN logs mark four finished attempts before the service restarts.
        await(() -> pos.logs.stream().filter(log -> log.contains("FIN")).count() == 4, 10);
        long asked = System.currentTimeMillis();
        pos.wrapper.getDeviceList();
        await(() -> pos.deviceList != null, 5);
        // A device list asked for during the restart must come back within five seconds.
        assertTrue("liste attendue pendant le restart", System.currentTimeMillis() - asked < 5000);
        // The final result may take up to 40 seconds. It is the not-reachable text with the
        // after-restart suffix, and four DEBUT logs confirm four attempts.
        await(() -> !pos.payments.isEmpty(), 40);

        assertEquals(Collections.singletonList(IngenicoPclConnection.TPE_NOT_JOIGNABLE + ": apr\u00e9s le restart du service"), pos.payments);
        assertEquals(4, pos.logs.stream().filter(log -> log.contains("DEBUT")).count());
    }

    /** Plays an IP terminal on a loopback port, announcing its name to each probe. */
    private static void announceIpTerminal(ServerSocket terminal) {
        Thread announcer = new Thread(() -> {
            while (true) {
                // Each probe gets one name line and is closed. When the test's try-with-resources
                // closes the socket, accept throws and the thread returns.
                try (Socket probe = terminal.accept()) {
                    new PrintWriter(probe.getOutputStream(), true).println("Desk 5000");
                } catch (Exception e) {
                    return;
                }
            }
        });
        announcer.setDaemon(true);
        announcer.start();
        // The property points the service at this loopback port. Each test clears it in finally so
        // later tests do not probe a closed port.
        System.setProperty("pcl.ip.terminal", "127.0.0.1:" + terminal.getLocalPort());
    }

    @Test
    public void anIpTerminalIsListedAndChosen() throws Exception {
        // Port 0 lets the system choose a free port, which the property then carries.
        try (ServerSocket terminal = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            announceIpTerminal(terminal);
            PointOfSale pos = new PointOfSale(application, null).bind();
            pos.wrapper.getDeviceList();
            await(() -> pos.deviceList != null, 5);
            TpeDevice listed = pos.deviceList.get(0);
            assertEquals("NETWORK PCL 127.0.0.1 Desk 5000", PointOfSale.describe(listed) + " " + listed.getName());

            pos.wrapper.storeDevice(listed);
            await(() -> !pos.stored.isEmpty(), 5);
        } finally {
            System.clearProperty("pcl.ip.terminal");
        }
    }

    @Test
    public void anIpTerminalIsChosenBesideAUsbTerminalNotAllowed() throws Exception {
        try (ServerSocket terminal = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            announceIpTerminal(terminal);
            // The USB companion is attached without permission, next to the IP terminal.
            ConcertTerminal.usb(application, false);
            PointOfSale pos = new PointOfSale(application, null).bind();
            // Waits for the first connection report, so the store request is not sent before the
            // service has settled.
            await(() -> pos.connected != null, 5);
            pos.wrapper.storeDevice(new TpeDevice("127.0.0.1", ConnexionType.NETWORK, ConstructeurEnum.INGENICO, "Desk 5000", ProtocoleEnum.PCL));
            await(() -> pos.heard.stream().anyMatch(line -> line.startsWith("STORE")), 5);

            // Only the IP terminal is stored, even with a USB companion present.
            assertEquals(1, pos.stored.size());
        } finally {
            System.clearProperty("pcl.ip.terminal");
        }
    }

    @Test
    public void readingTheVersionOfUsbTerminals() {
        ConcertTerminal.usb(application, true);
        // Built directly, with no service, so getUsbCompanions queries the attached device and
        // reads the ATI reply.
        IngenicoPclConnection connection = new IngenicoPclConnection(application, application.getPackageName(), null);

        assertEquals(Collections.singleton(ConcertTerminal.VERSION), connection.getUsbCompanions());
    }
}
