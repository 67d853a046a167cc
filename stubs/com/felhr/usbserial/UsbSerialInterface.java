/*
 * Stand-in for the felhr usb-serial library (com.felhr.usbserial), which no registry here serves:
 * only what ProtocolConcertConnection calls. The values are those of CDC SET_LINE_CODING.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_EVEN = 2;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
