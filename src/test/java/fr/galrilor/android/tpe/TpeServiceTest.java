/*
 * Covers the service contract seen by a client: binding and its refusal without a package name,
 * device listing, remembering the chosen device, and paying with none chosen. Each test builds its
 * own PointOfSale and drives the service through the wrapper. It then waits with await until the
 * expected callback has arrived.
 */
package fr.galrilor.android.tpe;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.cydefen.tpeserviceinterface.TpeWrapper;
import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import static fr.galrilor.android.tpe.PointOfSale.await;
import static fr.galrilor.android.tpe.PointOfSale.describe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TpeServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bindingTheServiceTellsTheClientItsConnection() throws Exception {
        assertTrue(TpeWrapper.serviceIsAvailable(application));
        PointOfSale pos = new PointOfSale(application, null).bind();
        await(() -> pos.connected != null, 5);

        // Before any device is stored, the first connection report is false.
        assertEquals(Boolean.FALSE, pos.connected);
    }

    @Test
    public void aBindWithoutPackageNameIsRefused() {
        Intent intent = TpeWrapper.getTpeServiceIntent(application);
        // Without this extra, the bind fails when the main looper runs the service, and the thrown
        // message is ERROR_MANDATORY formatted with the key.
        intent.removeExtra("PACKAGE_NAME");
        application.bindService(intent, new PointOfSale(application, null), Context.BIND_AUTO_CREATE);

        Exception refusal = assertThrows(IllegalArgumentException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals(application.getString(R.string.ERROR_MANDATORY, "PACKAGE_NAME"), refusal.getMessage());
    }

    @Test
    public void listingTheTerminals() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A bonded Bluetooth device is listed as PCL, before the USB entries.
        shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
        String usb = ConcertTerminal.usb(application, true).device.getDeviceName();
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.getDeviceList();
        await(() -> pos.deviceList != null, 5);

        // One USB terminal with permission yields three entries: PCL, E and EPLUS, in that order.
        assertEquals(Arrays.asList("BLUETOOTH PCL 00:11:22:33:44:55", "USB PCL " + usb, "USB E " + usb, "USB EPLUS " + usb),
                pos.deviceList.stream().map(PointOfSale::describe).collect(Collectors.toList()));
    }

    @Test
    public void listingWithAUsbCompanionNotAllowedStartsMainActivity() throws Exception {
        ConcertTerminal.usb(application, false);
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.getDeviceList();
        // Idling once is enough for the activity start. No device list arrives while permission is
        // missing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, pos.deviceList);
    }

    @Test
    public void theChosenTerminalIsKeptForAServiceCreatedLater() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        TpeDevice chosen = new TpeDevice(terminal.device.getDeviceName(), ConnexionType.USB, ConstructeurEnum.INGENICO, "Move 5000", ProtocoleEnum.EPLUS);
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.storeDevice(chosen);
        await(() -> pos.stored.size() == 1, 5);
        // Releasing this client before binding a new one shows the choice outlives the first
        // binding.
        pos.wrapper.releaseTpeService();

        PointOfSale later = new PointOfSale(application, null).bind();
        await(() -> later.connected != null, 5);
        assertEquals(describe(chosen), describe(later.connectedDevice));
    }

    @Test
    public void askingWhichTerminalIsInUse() throws Exception {
        TpeDevice chosen = new TpeDevice("127.0.0.1", ConnexionType.NETWORK, ConstructeurEnum.INGENICO, "Desk 5000", ProtocoleEnum.E);
        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.storeDevice(chosen);
        // Both requests are queued before waiting, and the stored device comes back as it was
        // stored.
        pos.wrapper.getStoredDevice();
        await(() -> pos.device != null, 5);

        assertEquals(describe(chosen), describe(pos.device));
    }

    @Test
    public void payingWithNoTerminalChosen() throws Exception {
        PointOfSale pos = new PointOfSale(application, null);
        // Sent before bind(), so it never reaches the service. The assertions below count only one
        // onAmountSendToTpe.
        pos.wrapper.sendAmountToTpe(12.5f);
        pos.bind().wrapper.sendAmountToTpe(12.5f);
        await(() -> !pos.payments.isEmpty(), 5);

        assertEquals(Collections.singletonList("Aucun TPE enregistré"), pos.payments);
        assertEquals(1, Collections.frequency(pos.heard, "ITpeListener.onAmountSendToTpe"));
        // The result ends the heard lines: the listener call, then the error text.
        assertEquals(Arrays.asList("ITpeListener.onPaymentResultReceived", "PAYEMENT_RESULT : erreur Aucun TPE enregistré"),
                pos.heard.subList(pos.heard.size() - 2, pos.heard.size()));
    }
}
