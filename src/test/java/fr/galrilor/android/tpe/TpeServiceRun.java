/*
 * Runs the app by hand against the simulated USB terminal and prints each step and every callback.
 * It launches MainActivity and waits for it to finish, binds a client whose lines go to standard
 * output, lists devices, stores the EPLUS entry, reads it back, and pays. Each step waits for the
 * callback the next step depends on.
 */
package fr.galrilor.android.tpe;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import static fr.galrilor.android.tpe.PointOfSale.await;

/**
 * Starts the app in its host, Robolectric, with an Ingenico USB terminal attached, and uses it as a
 * point-of-sale app would: {@code mvn test -Dtest=TpeServiceRun -Damount=12.50}. Not a test: the plain
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class TpeServiceRun {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The amount comes from the amount system property, and is 12.50 when the property is not
        // set.
        float amount = Float.parseFloat(System.getProperty("amount", "12.50"));

        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        System.out.println("== Terminal USB Ingenico branché : " + terminal.device.getDeviceName());

        System.out.println("== Lancement de MainActivity");
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is destroyed only after it has finished.
        await(launcher.get()::isFinishing, 10);
        launcher.destroy();

        // Passing System.out makes every callback line print as it is heard.
        PointOfSale pos = new PointOfSale(application, System.out);
        System.out.println("== initTpeService");
        pos.bind();
        await(() -> pos.connected != null, 10);

        System.out.println("== getDeviceList");
        pos.wrapper.getDeviceList();
        await(() -> pos.deviceList != null, 10);

        // Takes the first EPLUS device. get() throws if the list has none.
        TpeDevice ePlus = pos.deviceList.stream().filter(device -> device.getProtocol() == ProtocoleEnum.EPLUS).findFirst().get();
        System.out.println("== storeDevice " + ePlus);
        pos.wrapper.storeDevice(ePlus);
        // Waits for the store line for the EPLUS device specifically, not just any store result.
        await(() -> pos.heard.stream().anyMatch(line -> line.startsWith("STORE : succès true, TPE EPLUS")), 10);

        System.out.println("== getStoredDevice");
        pos.wrapper.getStoredDevice();
        await(() -> pos.device != null, 10);

        System.out.println("== sendAmountToTpe " + amount);
        pos.wrapper.sendAmountToTpe(amount);
        // The payment wait is the longest here, 45 seconds, for the full USB exchange.
        await(() -> !pos.payments.isEmpty(), 45);
        System.out.println("== Fin");
    }
}
