/*
 * Stand-in for the hoho usb-serial-for-android library (com.hoho.android.usbserial.driver), which no
 * registry here serves: a blocking port over the felhr stand-in's serial device. What arrives is kept
 * until read; read answers 0 when nothing arrived within the timeout.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.felhr.usbserial.UsbSerialDevice;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbSerialPort {
    private final UsbDevice device;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();
    private UsbSerialDevice serialDevice;

    UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serialDevice == null || !serialDevice.open())
            throw new IOException("Ouverture du port impossible");
        serialDevice.read(data -> received.add(data[0]));
    }

    public int read(byte[] buffer, int timeout) throws IOException {
        try {
            Byte first = received.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null)
                return 0;
            buffer[0] = first;
            int count = 1;
            for (Byte next; count < buffer.length && (next = received.poll(50, TimeUnit.MILLISECONDS)) != null; count++)
                buffer[count] = next;
            return count;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
        if (purgeReadBuffers)
            received.clear();
        return true;
    }

    public int write(byte[] data, int timeout) throws IOException {
        int written = serialDevice.write(data);
        if (written < 0)
            throw new IOException("Ecriture impossible");
        return written;
    }

    public void close() throws IOException {
        serialDevice.close();
    }
}
