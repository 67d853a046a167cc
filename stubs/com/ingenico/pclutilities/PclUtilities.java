/*
 * Stand-in for Ingenico's PCL SDK (com.ingenico.pclutilities), which no registry here serves: the
 * companions a PCL terminal can be reached by (bonded Bluetooth devices, Ingenico USB devices, IP
 * terminals), and the activated one, kept in the pairing file named by the caller in its package's files.
 * IP terminals are found by connecting to the address of the setting pcl.ip.terminal (host:port,
 * by default this machine): a terminal there sends its name on a line.
 */
package com.ingenico.pclutilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PclUtilities {
    private static final int TIMEOUT = 300;

    private final Context context;
    private final String packageName;
    private final String fileName;

    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context;
        this.packageName = packageName;
        this.fileName = fileName;
    }

    /** A companion's string is its address: what the pairing file holds when it is activated. */
    public static class Companion {
        private final String address;
        private final String name;

        Companion(String address, String name) {
            this.address = address;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return address;
        }

        @Override
        public boolean equals(Object other) {
            return other != null && other.getClass() == getClass() && address.equals(other.toString());
        }

        @Override
        public int hashCode() {
            return address.hashCode();
        }
    }

    public static class BluetoothCompanion extends Companion {
        private final BluetoothDevice device;

        BluetoothCompanion(BluetoothDevice device) {
            super(device.getAddress(), device.getName());
            this.device = device;
        }

        public BluetoothDevice getBluetoothDevice() {
            return device;
        }
    }

    public static class UsbCompanion extends Companion {
        private final UsbDevice device;

        UsbCompanion(UsbDevice device) {
            super(device.getDeviceName(), device.getProductName() != null ? device.getProductName() : device.getDeviceName());
            this.device = device;
        }

        public UsbDevice getUsbDevice() {
            return device;
        }
    }

    public static class IpTerminal extends Companion {
        IpTerminal(String ip, String name) {
            super(ip, name);
        }

        public String getIp() {
            return toString();
        }
    }

    public Set<BluetoothCompanion> GetPairedCompanions() {
        Set<BluetoothCompanion> companions = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices())
                companions.add(new BluetoothCompanion(device));
        }
        return companions;
    }

    public ArrayList<UsbCompanion> getUsbCompanions() {
        ArrayList<UsbCompanion> companions = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 1947 || device.getVendorId() == 2816)
                companions.add(new UsbCompanion(device));
        }
        return companions;
    }

    public ArrayList<IpTerminal> getIPTerminals() {
        ArrayList<IpTerminal> terminals = new ArrayList<>();
        String setting = System.getProperty("pcl.ip.terminal", "127.0.0.1:5188");
        String host = setting.substring(0, setting.lastIndexOf(':'));
        int port = Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            String name = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (name != null)
                terminals.add(new IpTerminal(host, name));
        } catch (Exception e) {
            // aucun terminal à cette adresse
        }
        return terminals;
    }

    public String getActivatedCompanion() {
        try (FileInputStream in = context.createPackageContext(packageName, 0).openFileInput(fileName)) {
            String address = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
            return address == null ? "" : address;
        } catch (Exception e) {
            return "";
        }
    }

    public int ActivateCompanion(String address) {
        return activate(GetPairedCompanions(), address);
    }

    public int activateUsbCompanion(String deviceName) {
        return activate(getUsbCompanions(), deviceName);
    }

    public int activateIpTerminal(IpTerminal terminal) {
        return terminal == null ? -1 : store(terminal.getIp());
    }

    private int activate(Collection<? extends Companion> companions, String address) {
        for (Companion companion : companions) {
            if (companion.toString().equals(address))
                return store(address);
        }
        return -1;
    }

    private int store(String address) {
        try (FileOutputStream out = context.createPackageContext(packageName, 0).openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(address.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
