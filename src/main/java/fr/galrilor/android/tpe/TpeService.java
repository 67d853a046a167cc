/*
 * Runs payment terminals over two connections, Ingenico PCL and a Concert connection for protocols
 * E and E+, and reports every outcome to clients as broadcast Intents. Bound clients send Messages
 * to TpeServiceHandler, which dispatches them to pay, cancel, device listing and device storage.
 * The connection objects call back through ITpeTransaction, and those callbacks become broadcasts.
 * The selected device is saved to a private file and reloaded in onCreate. currentTransactions
 * decides which transaction ids still get a payment result, and a 40 s Timer reports failure when
 * the terminal does not answer.
 */
package fr.galrilor.android.tpe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;
import fr.fendato.android.tpe.ITpeTransaction;
import fr.fendato.android.tpe.connection.IngenicoPclConnection;
import fr.fendato.android.tpe.connection.ProtocolConcertConnection;
import fr.fendato.android.tpe.exceptions.UsbDevicePermissionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TpeService extends IntentService implements ITpeTransaction, Serializable {

    /**
     * Timeout de réponse du TPE lors d'un paiement (40s)
     */
    private Timer timeout;

    /**
     * Wrapper de la librairie Ingenico
     */
    transient IngenicoPclConnection pclConnection;

    /**
     * Wrapper de la protocol en concert
     */
    transient ProtocolConcertConnection protocolConcert;

    /**
     * Messenger pour communiquer avec le service (lors de binding)
     */
    transient Messenger mMessenger;

    /**
     * TPE actuellement en utilisation. Chargé au lancement du service et lors du changement du tpe
     * en cours
     */
    private TpeDevice tpeDevice;

    /**
     * Liste des transactions entrantes et leur état
     */
    private final HashMap<String, Boolean> currentTransactions = new HashMap<>();

    /**
     * Nom de l'application à qui appartient le service
     */
    static final String INTENT_EXTRA_PACKAGE = "PACKAGE_NAME";

    /**
     * Constructeur par défaut
     */
    public TpeService() {
        super("TpeService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null on first run or when the file cannot be read; pay then answers "Aucun TPE
        // enregistré" until a device is stored.
        this.tpeDevice = loadTpeDevice();
        this.pclConnection = new IngenicoPclConnection(getApplicationContext(), getPackageName(), this);
        this.protocolConcert = new ProtocolConcertConnection(getApplicationContext(), this);
        // The PCL service is started here and released in onUnbind and onDestroy.
        this.pclConnection.initService();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        pclConnection.releaseService();
        // Returning true makes Android call onRebind instead of onBind on later binds, reusing the
        // binder returned by the first bind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Same PACKAGE_NAME check as in onBind: a missing or empty extra throws
        // IllegalArgumentException with ERROR_MANDATORY formatted with the extra's name.
        if (!intent.hasExtra(INTENT_EXTRA_PACKAGE) || "".equals(intent.getStringExtra(INTENT_EXTRA_PACKAGE))) {
            throw new IllegalArgumentException(String.format(getBaseContext().getString(R.string.ERROR_MANDATORY), INTENT_EXTRA_PACKAGE));
        }

        sendTpeConnected(this.pclConnection.isCompanionConnected());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(getPackageName(), "TpeService: start handleintent");
        if (!intent.hasExtra(INTENT_EXTRA_PACKAGE) || "".equals(intent.getStringExtra(INTENT_EXTRA_PACKAGE))) {
            throw new IllegalArgumentException(String.format(getBaseContext().getString(R.string.ERROR_MANDATORY), INTENT_EXTRA_PACKAGE));
        }
        Log.v("TPESERVICE", "TpeService: end handleintent");
        // One handler is created per bind and holds this service. It has no Looper argument, so it
        // runs on the thread that calls onBind, the main thread.
        this.mMessenger = new Messenger(new TpeServiceHandler(this));
        return this.mMessenger.getBinder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("TPESERVICE", "TpeService: start handleintent");
        if (!intent.hasExtra(INTENT_EXTRA_PACKAGE) || "".equals(intent.getStringExtra(INTENT_EXTRA_PACKAGE))) {
            throw new IllegalArgumentException(String.format(getBaseContext().getString(R.string.ERROR_MANDATORY), INTENT_EXTRA_PACKAGE));
        }
        Log.v("TPESERVICE", "TpeService: end handleintent");

        // For started intents onHandleIntent runs on the IntentService worker thread and only
        // broadcasts the current connection state.
        sendTpeConnected(this.pclConnection.isCompanionConnected());
    }

    /**
     * Saves the device, makes it current, activates it on the matching connection and broadcasts
     * STORE with SUCCESS and the device.
     */
    private void storeDevice(TpeDevice device) {
        boolean result = storeTpeDevice(device);
        // Replaced whether or not the write succeeded; after a restart, whatever is in the file is
        // loaded instead.
        this.tpeDevice = device;

        // A failed write skips activation. PCL activates the companion and restarts the PCL
        // service only on success. E and E+ go to the Concert connection. For any other protocol,
        // SUCCESS is just the write result.
        if (result && device.getProtocol() == ProtocoleEnum.PCL) {
            result = this.pclConnection.activateCompanion(device);
            if (result)
                this.pclConnection.restartService();
        } else if (result && (device.getProtocol() == ProtocoleEnum.E || device.getProtocol() == ProtocoleEnum.EPLUS)) {
            result = this.protocolConcert.storeDevice(device);
        }

        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.STORE");
        Bundle bundle = new Bundle();
        bundle.putSerializable("DEVICE", device);
        intent.putExtra("SUCCESS", result);
        intent.putExtra("bundle", bundle);
        sendBroadcast(intent);
    }

    private boolean storeTpeDevice(TpeDevice device) {
        boolean result = false;

        // MODE_PRIVATE overwrites the previous device. The content is Java object serialization,
        // not JSON.
        try (FileOutputStream fileOuputStream = getApplicationContext().openFileOutput("tpe_in_use.json", MODE_PRIVATE)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(fileOuputStream)) {
                oos.writeObject(device);

                oos.close();
                fileOuputStream.close();
                // True only once writeObject and both closes have succeeded; any IOException is
                // printed and false is returned.
                result = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private TpeDevice loadTpeDevice() {

        TpeDevice result = null;
        // A missing file, an I/O error or an unknown class all end with null being returned.
        try (FileInputStream fileInputStream = getApplicationContext().openFileInput("tpe_in_use.json")) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream)) {
                result = (TpeDevice) objectInputStream.readObject();
                objectInputStream.close();
                fileInputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void sendDevicesToClient(ArrayList<TpeDevice> devices) {
        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.DEVICE_LIST");
        Bundle bundle = new Bundle();
        // Clients read the list from the "deviceList" key of the "bundle" extra.
        bundle.putSerializable("deviceList", devices);
        intent.putExtra("bundle", bundle);
        sendBroadcast(intent);
    }

    private void sendDeviceStoreToClient() {
        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.DEVICE_STORED");
        Bundle bundle = new Bundle();
        // Sends the device currently held, which is null when none was loaded or stored.
        bundle.putSerializable("DEVICE", this.tpeDevice);
        intent.putExtra("bundle", bundle);

        sendBroadcast(intent);
    }

    private void sendTpeConnected(boolean tpeConnected) {
        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.TPE_CONNECTION");
        intent.putExtra("CONNECTED", tpeConnected);
        Bundle bundle = new Bundle();
        // The connection flag is sent together with the current device, possibly null.
        bundle.putSerializable("DEVICE", this.tpeDevice);
        intent.putExtra("bundle", bundle);
        sendBroadcast(intent);
    }

    private void sendPaymentResult(String id, boolean success) {
        sendPaymentResult(id, success, "");
    }

    /**
     * Broadcasts only when the id is non-empty, present in currentTransactions and still marked
     * true. Removing it afterwards limits each id to one result. For example, if the timeout
     * reports a failure at 40 s, a later onTransactionSuccess for the same id finds no entry and
     * sends nothing.
     */
    private void sendPaymentResult(String id, boolean success, String error) {
        if (!id.isEmpty() && this.currentTransactions != null && this.currentTransactions.containsKey(id)) {
            boolean isWaitingForResponse = this.currentTransactions.get(id);
            if (isWaitingForResponse) {
                Intent intent = new Intent();
                intent.setAction("fr.idsystemes.android.tpe.action.PAYEMENT_RESULT");
                intent.putExtra("SUCCESS", success);
                intent.putExtra("ERROR", error);

                sendBroadcast(intent);
                this.currentTransactions.remove(id);
            }
        }
    }

    private void sendPaymentCanceledResult() {
        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.CANCEL");
        // Carries no transaction id, so it is not gated by currentTransactions.
        intent.putExtra("CANCELED", true);

        sendBroadcast(intent);
    }

    private void sendLogInformation(String text) {
        Intent intent = new Intent();
        intent.setAction("fr.idsystemes.android.tpe.action.CONCERT_INFORMATION");
        intent.putExtra("TEXT", text);
        sendBroadcast(intent);
    }

    @Override
    public void onStateChanged(String status) {

    }

    @Override
    public void onConnectionChanged(boolean statusConnection) {
        Log.v("TPESERVICE", "TpeService: connection changed");
        sendTpeConnected(statusConnection);
    }

    @Override
    public void onTransactionCanceled() {
        sendPaymentCanceled();
    }

    private void sendPaymentCanceled() {
        sendPaymentCanceledResult();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("TPESERVICE", "TpeService: destroy");
        if (this.pclConnection != null) {
            Log.v("TPESERVICE", "TpeService: release connexion");
            this.pclConnection.releaseService();
        }
    }

    /**
     * Starts the timeout, then sends the amount over the connection matching the current device's
     * protocol.
     */
    public void pay(final String idTransaction, final float amount) {
        // Fails at once without a timer. The broadcast still goes out because the handler has
        // registered the id as true.
        if(this.tpeDevice == null) {
            sendPaymentResult(idTransaction, false, "Aucun TPE enregistré");
            return;
        }

        timeout = new Timer();
        // First run after 40 000 ms. Inside the TimerTask, cancel() resolves to TimerTask.cancel,
        // so the task fires at most once.
        timeout.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendPaymentResult(idTransaction, false, "Le TPE n'a pas répondu dans le délai imparti (40s)");
                cancel();
            }
        }, 40000, 40000);

        // For a protocol other than PCL, E or E+, nothing is sent, and only the timer answers
        // after 40 s.
        if(this.tpeDevice.getProtocol() == ProtocoleEnum.PCL)
            this.pclConnection.pay(idTransaction, amount);
        else if (this.tpeDevice.getProtocol() == ProtocoleEnum.E || this.tpeDevice.getProtocol() == ProtocoleEnum.EPLUS)
            this.protocolConcert.sendAmountToTpe(this.tpeDevice, idTransaction, amount);
    }

    /**
     * Only the PCL connection is told to cancel, whatever the current device's protocol.
     */
    private void cancel() {
        this.pclConnection.cancel();
    }

    @Override
    public void onTransactionSuccess(String id) {
        // The timer is stopped first so the 40 s failure cannot follow a real result; even if it
        // ran, the removed id would block a second broadcast.
        if (timeout != null) timeout.cancel();
        sendPaymentResult(id, true);
    }

    @Override
    public void onTransactionError(String id, String error) {
        if (timeout != null) timeout.cancel();
        sendPaymentResult(id, false, error);
    }

    @Override
    public void onReceiverLog(String logText) {
        sendLogInformation(logText);
    }

    private void testPayment(String id, float amount) {
        // Goes through the same path as a normal payment, including the timeout.
        pay(id, amount);
    }

    private void disconnectFromTpe() {
        this.protocolConcert.disconnect();
    }

    private void isWaitingForResponse(String id, boolean waiting) {
        // false silences later results for the id; MSG_PAY sets it back to true.
        currentTransactions.put(id, waiting);
    }

    /**
     * Turns client Messages into calls on the service. The payload is a Bundle in msg.obj that may
     * hold "id", "amount" and "DEVICE".
     */
    static class TpeServiceHandler extends Handler {
        /**
         * Clients put these codes in Message.what; other codes go to Handler's default handling.
         */
        private static final int MSG_PAY = 1;
        private static final int MSG_DEVICE_LIST = 2;
        private static final int MSG_STORE_DEVICE = 3;
        private static final int MSG_DEVICE_STORE = 4;
        private static final int MSG_CANCELED = 5;
        private static final int MSG_TEST_CONCERT = 6;
        private static final int MSG_DISCONNECT_CONCERT = 7;
        private static final int MSG_CLIENT_NOT_WAITING_RESPONSE = 8;

        private TpeService service;

        TpeServiceHandler(TpeService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Casting null is allowed, and the bundle is read only when obj is non-null.
            Bundle bundle = (Bundle) msg.obj;
            String id = "";
            if(msg.obj != null)
                id = bundle.getString("id", "");
            // Any message carrying a new id registers it as awaiting a result. Existing entries,
            // including ones marked false, are left untouched here.
            if (!id.isEmpty() && !this.service.currentTransactions.containsKey(id))
                this.service.currentTransactions.put(id, true);
            switch (msg.what) {
                case MSG_PAY:
                    if(msg.obj != null){
                        this.service.isWaitingForResponse(id, true);

                        float amount = bundle.getFloat("amount");

                        this.service.pay(id, amount);
                    }
                    break;
                case MSG_CANCELED:
                    this.service.cancel();
                    break;
                case MSG_DEVICE_LIST:
                    try {
                        // The Concert devices are appended to the list returned by the PCL
                        // connection, and that combined list is broadcast.
                        ArrayList<TpeDevice> devices = this.service.pclConnection.getDevices();
                        devices.addAll(this.service.protocolConcert.getDevices());
                        this.service.sendDevicesToClient(devices);
                    } catch (UsbDevicePermissionException e) {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context. MainActivity then checks permission for each attached USB
                        // device.
                        Intent i = new Intent(service, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.service.startActivity(i);
                    }
                    break;
                case MSG_STORE_DEVICE:
                    if(msg.obj != null) {
                        TpeDevice device = (TpeDevice) bundle.getSerializable("DEVICE");
                        this.service.storeDevice(device);
                    }
                    break;
                case MSG_DEVICE_STORE:
                    // Replies with the device held in memory, not the one read from the file.
                    this.service.sendDeviceStoreToClient();
                    break;
                case MSG_TEST_CONCERT:
                    if(msg.obj != null){
                        float amount = bundle.getFloat("amount");

                        this.service.testPayment(id, amount);
                    }
                    break;
                case MSG_DISCONNECT_CONCERT:
                    this.service.disconnectFromTpe();
                    break;
                case MSG_CLIENT_NOT_WAITING_RESPONSE:
                    // A new id is first registered as true above, then switched to false here.
                    this.service.isWaitingForResponse(id, false);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
