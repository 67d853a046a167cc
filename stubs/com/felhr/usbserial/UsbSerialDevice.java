/*
 * Stand-in for the felhr usb-serial library (com.felhr.usbserial), which no registry here serves:
 * a serial port over the bulk endpoints of a USB device, line settings sent as CDC SET_LINE_CODING.
 * Incoming data is read with UsbRequest and handed to the callback on a reader thread, a byte at a time.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0, 0, STOP_BITS_1, 0, DATA_BITS_8};
    private Thread reader;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    /** The serial port of the first interface with a bulk in/out pair, or null when the device has none. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in != null && out != null)
                return new UsbSerialDevice(connection, usbInterface, in, out);
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(usbInterface, true) && setLineCoding();
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++)
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        setLineCoding();
    }

    public void setInitialBaudRate(int baudRate) {
        setBaudRate(baudRate);
    }

    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) stopBits;
        setLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        setLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        setLineCoding();
    }

    /** CDC has no flow control request: the line always runs without it. */
    public void setFlowControl(int flowControl) {
    }

    private boolean setLineCoding() {
        // bmRequestType host-to-device, class, interface; bRequest SET_LINE_CODING
        return connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, TIMEOUT) >= 0;
    }

    public int write(byte[] data) {
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void read(final UsbReadCallback callback) {
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        reader = new Thread("usbserial-reader") {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(1);
                while (!isInterrupted() && request.queue(buffer) && connection.requestWait() == request) {
                    callback.onReceivedData(new byte[]{buffer.get(0)});
                    buffer.clear();
                }
                request.close();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        if (reader != null)
            reader.interrupt();
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
