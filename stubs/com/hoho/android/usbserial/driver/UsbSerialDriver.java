/*
 * Stand-in for the hoho usb-serial-for-android library (com.hoho.android.usbserial.driver), which no
 * registry here serves: a driver with the one port of its device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    private final UsbDevice device;

    UsbSerialDriver(UsbDevice device) {
        this.device = device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(new UsbSerialPort(device));
    }
}
