/*
 * Checks how MainActivity and the USB permission broadcast decide which protocol the attached
 * terminal is stored under. Each test attaches the terminal first, then reads the stored device or
 * devices back through a bound PointOfSale.
 */
package fr.galrilor.android.tpe;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static fr.galrilor.android.tpe.PointOfSale.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void launchingStoresTheSingleUsbDeviceAsPcl() throws Exception {
        // Permission not granted, so launching the activity leads to it finishing itself and the
        // device being kept as PCL.
        ConcertTerminal terminal = ConcertTerminal.usb(application, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(android.R.id.content));
        await(activity::isFinishing, 5);

        PointOfSale pos = new PointOfSale(application, null).bind();
        pos.wrapper.getStoredDevice();
        await(() -> pos.device != null, 5);
        assertEquals("USB PCL " + terminal.device.getDeviceName(), PointOfSale.describe(pos.device));
    }

    @Test
    public void aGrantedUsbPermissionStoresTheDeviceForConcert() throws Exception {
        ConcertTerminal terminal = ConcertTerminal.usb(application, true);
        PointOfSale pos = new PointOfSale(application, null).bind();
        // The broadcast carries the device and a granted flag, as the system would send after the
        // user agrees. The action string must match the one the app listens for.
        application.sendBroadcast(new Intent("fr.galrilor.android.tpe.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, terminal.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // One broadcast gives two store results, E first and then EPLUS.
        await(() -> pos.stored.size() == 2, 5);

        assertEquals("USB E " + terminal.device.getDeviceName(), PointOfSale.describe(pos.stored.get(0)));
        assertEquals("USB EPLUS " + terminal.device.getDeviceName(), PointOfSale.describe(pos.stored.get(1)));
    }
}
