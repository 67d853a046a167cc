/*
 * Acts as the client app in every test. It owns a TpeWrapper that binds to the service and sends
 * requests, and it receives results as a TpeReceiver and as an ITpeListener. Each callback stores
 * what it got in a public field or list and records a line through hear(). Tests poll those fields
 * with await(), which also runs the main looper so that queued broadcasts and the service
 * connection are delivered. bind() must come first, because the wrapper needs the binder before
 * requests reach the service.
 */
package fr.galrilor.android.tpe;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import fr.cydefen.tpeserviceinterface.ITpeListener;
import fr.cydefen.tpeserviceinterface.TpeReceiver;
import fr.cydefen.tpeserviceinterface.TpeWrapper;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A point-of-sale app: drives TpeService through TpeWrapper and keeps what its TpeReceiver and
 * ITpeListener hear.
 */
public class PointOfSale extends TpeReceiver implements ServiceConnection, ITpeListener {
    public final TpeWrapper wrapper;
    /**
     * Every callback line in order, optionally echoed to out. Like logs, it is synchronized.
     */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Receives "SUCCESS" or the error text, so a non-empty list means some result arrived.
     */
    public final List<String> payments = new ArrayList<>();
    /**
     * Only devices whose store succeeded.
     */
    public final List<TpeDevice> stored = new ArrayList<>();
    public boolean bound;
    public Boolean connected;
    public TpeDevice connectedDevice;
    public TpeDevice device;
    public ArrayList<TpeDevice> deviceList;
    public Boolean canceled;
    private final PrintStream out;

    public PointOfSale(Context context, PrintStream out) {
        // An explicit super call cannot pass this, so the receiver's listener is set to this
        // object right after.
        super(null);
        this.listener = this;
        this.out = out;
        // This object serves as both listeners and as the ServiceConnection.
        this.wrapper = new TpeWrapper(context, this, this, this);
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // For example, 5 seconds gives a deadline 5000 ms ahead. The condition is tested before
        // the deadline, so one that is already true returns at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Queued main-thread work, such as broadcasts and service connection, only runs when
            // the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails with the message once the deadline has passed without the condition.
            assertTrue("rien reçu à temps", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    public PointOfSale bind() throws InterruptedException {
        // Waits until onServiceConnected has handed the binder to the wrapper.
        wrapper.initTpeService();
        await(() -> bound, 5);
        return this;
    }

    public static String describe(TpeDevice device) {
        // Type, protocol and id joined by spaces, e.g. "USB E /dev/bus/usb/001/002".
        return device.getConnexionType() + " " + device.getProtocol() + " " + device.getId();
    }

    private void hear(String line) {
        heard.add(line);
        if (out != null)
            out.println(line);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The wrapper needs the messenger before any request can reach the service; bound is set
        // after it so await() sees both.
        wrapper.setMessenger(binder);
        bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onReceiveTpeConnectionChanged(Boolean connected, TpeDevice tpeDevice) {
        this.connected = connected;
        this.connectedDevice = tpeDevice;
        hear("TPE_CONNECTION : connecté " + connected + ", TPE " + tpeDevice);
    }

    @Override
    protected void onReceiveDeviceList(ArrayList<TpeDevice> deviceList) {
        this.deviceList = deviceList;
        hear("DEVICE_LIST : " + deviceList);
    }

    @Override
    protected void onReceiveDeviceStoredResult(TpeDevice storedDevice) {
        this.device = storedDevice;
        hear("DEVICE_STORED : " + storedDevice);
    }

    @Override
    protected void onReceiveStoreResult(boolean success, TpeDevice device) {
        // A failed store is only heard, not added to stored.
        if (success)
            stored.add(device);
        hear("STORE : succès " + success + ", TPE " + device);
    }

    @Override
    protected void onReceiveCanceled(boolean canceled) {
        this.canceled = canceled;
        hear("CANCEL : annulé " + canceled);
    }

    @Override
    protected void onReceiveConcertLogTextInformation(String text) {
        logs.add(text);
        hear("CONCERT_INFORMATION : " + text);
    }

    @Override
    protected void onPaymentError(String error) {
        payments.add(error);
        hear("PAYEMENT_RESULT : erreur " + error);
    }

    @Override
    protected void onPaymentSuccess() {
        payments.add("SUCCESS");
        hear("PAYEMENT_RESULT : succès");
    }

    @Override
    public void onAmountSendToTpe() {
        hear("ITpeListener.onAmountSendToTpe");
    }

    @Override
    public void onPaymentResultReceived() {
        hear("ITpeListener.onPaymentResultReceived");
    }
}
