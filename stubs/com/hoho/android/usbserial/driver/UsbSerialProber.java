/*
 * Stand-in for the hoho usb-serial-for-android library (com.hoho.android.usbserial.driver), which no
 * registry here serves: only what IngenicoPclConnection calls. A device gets a driver when it has a
 * bulk in/out pair, as the felhr stand-in opens it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        return UsbSerialDevice.createUsbSerialDevice(device, null) == null ? null : new UsbSerialDriver(device);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null)
                drivers.add(driver);
        }
        return drivers;
    }
}
