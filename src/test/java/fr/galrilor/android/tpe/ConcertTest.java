/*
 * Runs full payments through the bound service against the simulated terminal, over USB with
 * protocols E and E+, over loopback TCP, and on paths that end in refusal or error. The pay()
 * helper stores one device, sends 12.5 and waits until the client hears a payment result. Each
 * test then compares that result and the requests the terminal recorded.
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

import java.util.Arrays;
import java.util.Collections;

import static fr.galrilor.android.tpe.PointOfSale.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConcertTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Binding must finish before storeDevice, because bind() waits for the messenger. The
     * 10-second wait ends on either success or error, since both add to payments.
     */
    private PointOfSale pay(ConnexionType type, String id, ProtocoleEnum protocol) throws Exception {
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.storeDevice(new TpeDevice(id, type, ConstructeurEnum.INGENICO, "Move 5000", protocol));
        pos.wrapper.sendAmountToTpe(12.5f);
        await(() -> !pos.payments.isEmpty(), 10);
        return pos;
    }

    @Test
    public void payingOnAUsbTerminal() throws Exception {
        // Attaching with permission granted makes the plugged terminal serve any interface the app
        // claims.
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        // Both payments reuse the same terminal, so its messages list collects the E frame and
        // then the E+ frame.
        PointOfSale e = pay(ConnexionType.USB, terminal.device.getDeviceName(), ProtocoleEnum.E);
        PointOfSale ePlus = pay(ConnexionType.USB, terminal.device.getDeviceName(), ProtocoleEnum.EPLUS);

        assertEquals(Arrays.asList("SUCCESS", "SUCCESS"), Arrays.asList(e.payments.get(0), ePlus.payments.get(0)));
        assertEquals(Arrays.asList("01000012501109780000000000", "01000012501109780000000000A010B010"), terminal.messages);
        // Each log line holds a prefix, three spaces and the exchange text. Splitting on three
        // spaces and taking index 1 keeps the text, and the first two lines show the ENQ/ACK
        // opening.
        assertEquals(Arrays.asList("CAISSE --> TPE : ENQ", "TPE --> caisse : ACK"),
                Arrays.asList(e.logs.get(0).split("   ")[1], e.logs.get(1).split("   ")[1]));
    }

    @Test
    public void refusedOnAUsbTerminalThenDisconnected() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        // With approve off, usbAnswer puts 7 instead of 0 in the status position, and the client
        // hears the error text.
        terminal.approve = false;
        PointOfSale pos = pay(ConnexionType.USB, terminal.device.getDeviceName(), ProtocoleEnum.E);
        assertEquals(Collections.singletonList("La transaction n'a pas pu aboutir"), pos.payments);

        // Disconnecting should release the interface, which ends serve() and sets closed.
        pos.wrapper.disconnectFromTpe();
        await(() -> terminal.closed, 5);
    }

    @Test
    public void payingOnANetworkTerminal() throws Exception {
        // The port is fixed at 5000 and the terminal is stopped in finally, so the next test can
        // bind the same port.
        ConcertTerminal terminal = ConcertTerminal.network(5000);
        try {
            PointOfSale pos = pay(ConnexionType.NETWORK, "127.0.0.1", ProtocoleEnum.EPLUS);

            assertEquals(Collections.singletonList("SUCCESS"), pos.payments);
            assertEquals(Collections.singletonList("CZ0040300CJ012247300123456CA00201CB00800001250CD0010CE003978"), terminal.messages);
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void testingAPaymentOnConcert() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.network(5000);
        try {
            PointOfSale pos = new PointOfSale(application, null).bind();
            pos.wrapper.storeDevice(new TpeDevice("127.0.0.1", ConnexionType.NETWORK, ConstructeurEnum.INGENICO, "Desk 5000", ProtocoleEnum.E));
            // The terminal is told to refuse before the test payment, so the expected result is
            // the failure text.
            terminal.approve = false;
            pos.wrapper.sendTestConcert(3.2f, ProtocoleEnum.E);
            await(() -> !pos.payments.isEmpty(), 5);

            assertEquals(Collections.singletonList("La transaction n'a pas pu aboutir"), pos.payments);
        } finally {
            terminal.stop();
        }
    }

    @Test
    public void aUsbTerminalGoneOrNeverThereIsNotSelected() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        // Removing the device after attaching leaves its name valid but unlisted, so storing it
        // and paying reports that no terminal is selected.
        shadowOf((UsbManager) application.getSystemService(UsbManager.class)).removeUsbDevice(terminal.device);
        PointOfSale pos = pay(ConnexionType.USB, terminal.device.getDeviceName(), ProtocoleEnum.E);

        assertEquals(Collections.singletonList("Aucun TPE sélectionné pour la communication"), pos.payments);
    }

    @Test
    public void bluetoothIsNotAConcertConnection() throws Exception {
        // No terminal is attached; the error comes only from the connection type.
        PointOfSale pos = pay(ConnexionType.BLUETOOTH, "00:11:22:33:44:55", ProtocoleEnum.E);

        assertEquals(Collections.singletonList("Impossible de communiquer avec le TPE : Type de connexion non supportée par Concert"), pos.payments);
    }
}
