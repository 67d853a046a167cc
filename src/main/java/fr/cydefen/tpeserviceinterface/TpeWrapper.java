/*
 * Client-side bridge to a separately installed terminal service. Call order matters. First
 * construct the wrapper, then call initTpeService, which binds the service, registers the
 * TpeReceiver under a permission and sets up USB permission handling. setMessenger must then be
 * called, typically from the caller's ServiceConnection. Until then every send returns false and
 * does nothing. Each outgoing message carries a numeric code as its what field, plus a Bundle
 * stamped with this wrapper's transaction id. Once a USB permission is granted, the device is
 * stored twice through the same channel. releaseTpeService unbinds and unregisters.
 */
package fr.cydefen.tpeserviceinterface;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import java.util.UUID;

public class TpeWrapper {

    private static final String TAG = "ContentValues";

    private final ServiceConnection connection;
    private final TpeReceiver receiver;
    private Context context;
    /**
     * Null until setMessenger runs, and every send is skipped while it is null.
     */
    private Messenger messenger;
    private final ITpeListener listener;
    /**
     * Identifiant de la transaction (session payement)
     * Générer à l'initialisation du wrapper
     */
    private String idTransaction;

    /**
     * Message code used by storeDevice.
     */
    private static final int CONST_MESSAGE_KEY_STORE_DEVICE = 3;


    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    /**
     * Set when a request is issued and cleared by mUsbReceiver on any answer, so only one request
     * is outstanding at a time.
     */
    private boolean mPermissionRequested = false;
    /**
     * Never reset once true, so after one grant checkPermission stops requesting for any device.
     */
    private boolean mPermissionGranted = false;
    private static final String ACTION_USB_PERMISSION = "fr.galrilor.android.tpe.USB_PERMISSION";
    private static final String TPE_PERMISSION = "fr.galrilor.android.tpe.permission.TPE";

    public TpeWrapper(Context ctx, TpeReceiver tpeReceiver, ServiceConnection connection, ITpeListener listener) {
        this.context = ctx;
        this.receiver = tpeReceiver;
        this.connection = connection;
        this.listener = listener;
        this.idTransaction =  UUID.randomUUID().toString();
    }

    /**
     * Needs mUsbManager, which only initTpeService assigns. Nothing happens if permission is
     * already held.
     */
    public void checkPermission(UsbDevice device) {
        if (!mUsbManager.hasPermission(device)) {
            if (!mPermissionRequested && !mPermissionGranted) {
                Log.d(TAG, "refreshTerminalsList: requestPermission");
                mPermissionRequested = true;
                mUsbManager.requestPermission(device, mPermissionIntent);
            }
        }
    }

    public void checkPermission(String deviceName) {
        // The name must match a key of the USB manager's device map.
        UsbDevice usbDevice = mUsbManager.getDeviceList().get(deviceName);
        checkPermission(usbDevice);
    }

    public static Intent getTpeServiceIntent(Context ctx){
        Intent intent = new Intent();
        // An explicit component targets exactly one service. The extra carries the caller's
        // package name.
        intent.setComponent(new ComponentName("fr.galrilor.android.tpe", "fr.galrilor.android.tpe.TpeService"));
        intent.putExtra("PACKAGE_NAME", ctx.getPackageName());

        return  intent;
    }

    public void initTpeService(){
        Intent intent = getTpeServiceIntent(this.context);
        // BIND_AUTO_CREATE creates the service if needed. Connection callbacks go to the
        // caller-supplied ServiceConnection.
        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // The double-brace IntentFilter subclass adds six more actions to the first.
        // TPE_PERMISSION limits delivery to broadcasters holding that permission.
        this.context.registerReceiver(receiver,
                new IntentFilter("fr.idsystemes.android.tpe.action.TPE_CONNECTION") {{
                    addAction("fr.idsystemes.android.tpe.action.DEVICE_LIST");
                    addAction("fr.idsystemes.android.tpe.action.STORE");
                    addAction("fr.idsystemes.android.tpe.action.PAYEMENT_RESULT");
                    addAction("fr.idsystemes.android.tpe.action.DEVICE_STORED");
                    addAction("fr.idsystemes.android.tpe.action.CANCEL");
                    addAction("fr.idsystemes.android.tpe.action.CONCERT_INFORMATION");
                }}, TPE_PERMISSION, null);

        mUsbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (mUsbManager != null) {

            // The system fires this broadcast with the user's answer to a permission request.
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(mUsbReceiver, filter);
        }
    }

    public static boolean serviceIsAvailable(Context context){
        // True when at least one service resolves for the explicit intent, meaning the service
        // package is installed.
        return !context.getPackageManager().queryIntentServices(
                        TpeWrapper.getTpeServiceIntent(context), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }


    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // Both the grant extra and a fresh hasPermission check must agree before the
                // device counts as granted.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && mUsbManager.hasPermission(device)) {
                    mPermissionGranted = true;

                    // The same USB device is stored twice, once per protocol E then EPLUS. Its
                    // device name serves as both id and name.
                    TpeDevice tpeDevice = new TpeDevice(device.getDeviceName(), ConnexionType.USB, ConstructeurEnum.INGENICO, device.getDeviceName(), ProtocoleEnum.E);
                    storeDevice(tpeDevice);
                    tpeDevice = new TpeDevice(device.getDeviceName(), ConnexionType.USB, ConstructeurEnum.INGENICO, device.getDeviceName(), ProtocoleEnum.EPLUS);
                    storeDevice(tpeDevice);
                } else {
                    Log.w(TAG, "Permission refused for device\n" + device);
                }
                // Cleared after grant or refusal so a later checkPermission can ask again.
                mPermissionRequested = false;
            }
        }
    };

    public void releaseTpeService(){
        this.context.unbindService(connection);
        this.context.unregisterReceiver(receiver);

        this.context.unregisterReceiver(mUsbReceiver);
    }

    public void sendMessageToTpeService(int id){
        sendMessageToTpeService(id, new Bundle());
    }

    /**
     * Returns true only when a messenger exists and send did not throw. The "id" key is always
     * overwritten with idTransaction.
     */
    public boolean sendMessageToTpeService(int id, Bundle bundle){
        if(bundle == null)
            throw new IllegalArgumentException("Bundle ne doit pas être null");

        if(this.messenger != null){
            bundle.putString("id", idTransaction);
            // what is set to the code, with no target handler. The Bundle goes in obj, which is
            // valid across processes because Bundle is Parcelable.
            Message messageToSend = Message.obtain(null, id);
            messageToSend.obj = bundle;
            try {
                messenger.send(messageToSend);
                return true;
            } catch (RemoteException e) {
                // A failed send is logged and reported as false.
                e.printStackTrace();
            }
        }
        return false;
    }


    public void sendAmountToTpe(float amount){
        Bundle bundle = new Bundle();
        bundle.putFloat("amount", amount);

        // The listener hears only about sends that succeeded. With no messenger,
        // sendAmountToTpe(12.5f) returns silently.
        if(this.sendMessageToTpeService(1, bundle) && listener != null)
            listener.onAmountSendToTpe();
    }


    public void storeDevice(TpeDevice device){
        Bundle bundleStore = new Bundle();
        bundleStore.putSerializable("DEVICE", device);
        sendMessageToTpeService(CONST_MESSAGE_KEY_STORE_DEVICE, bundleStore);
    }

    public void setMessenger(IBinder iBinder){
        // Wraps the binder received when the service connects, enabling all later sends.
        messenger = new Messenger(iBinder);
    }

    public void getDeviceList() {
        sendMessageToTpeService(2);

    }

    public void getStoredDevice(){
        sendMessageToTpeService(4);
    }

    public void sendTestConcert(float amount, ProtocoleEnum protocole) {
        Bundle bundleTest = new Bundle();
        bundleTest.putFloat("amount", amount);
        // The protocol travels as its integer id, so PCL is sent as 2.
        bundleTest.putInt("protocole", protocole.getId());
        sendMessageToTpeService(6, bundleTest);
    }

    public void sendClientIsNotWaintingForTpeResponse() {
        sendMessageToTpeService(8);
    }


    public void disconnectFromTpe() {
        sendMessageToTpeService(7);
    }
}
