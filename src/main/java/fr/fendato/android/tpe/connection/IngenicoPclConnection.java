/*
 * Drives payments on a card terminal through a bound PCL service. initService binds the service
 * and listens for its state broadcasts, then onServiceConnected and onReceive turn the activated
 * companion into a TpeDevice. pay builds a TransactionIn and runs it in a TransactionTask that
 * reports back to this object. Failures whose text equals TPE_NOT_JOIGNABLE are retried, with a
 * full service restart as the last attempt, and other outcomes go to the listener. getDevices
 * lists paired Bluetooth, permitted USB and discovered IP terminals, filling the companions and
 * devices lists that activateCompanion and the findCompanion lookups rely on.
 */
package fr.fendato.android.tpe.connection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ingenico.pclservice.IPclService;
import com.ingenico.pclservice.PclService;
import com.ingenico.pclservice.TransactionIn;
import com.ingenico.pclutilities.PclUtilities;

import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;
import fr.fendato.android.tpe.ITpeTransaction;
import fr.fendato.android.tpe.exceptions.UsbDevicePermissionException;
import fr.fendato.android.tpe.task.TransactionTask;
import fr.fendato.android.tpe.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Serves as the state broadcast receiver, the service connection callback and the ITpeTransaction
 * callback given to each TransactionTask, so all three paths read and write the same fields.
 */
public class IngenicoPclConnection extends BroadcastReceiver
        implements ServiceConnection, Serializable, ITpeTransaction {

    /**
     * onTransactionError compares with equals, so only this exact text starts a retry; the restart
     * task's final failure message adds a suffix and goes straight to the listener.
     */
    public static final String TPE_NOT_JOIGNABLE = "Impossible de se connecter au TPE";
    /**
     * Transient, so it is null after deserialization until initService runs again.
     */
    private transient PclUtilities pclUtilities;

    /**
     * Activated companion and its TpeDevice form, set by loadCompanionAndTpeDevice and by a
     * successful activateCompanion.
     */
    private PclUtilities.Companion storedCompanion;
    private TpeDevice storedDevice;
    /**
     * Attempt counter value at which onTransactionError stops plain retries and restarts the
     * service instead.
     */
    private final int mNbTentative = 4;
    private UsbManager mUsbManager;



    public enum ErrorEnum{
        ERROR_TRANSACTION,
        ERROR_CONNEXION;
    }

    /**
     * Transient and only set in the constructor, so a deserialized instance has no listener.
     */
    private transient ITpeTransaction listener;
    /**
     * Non-null only between onServiceConnected and releaseService or onServiceDisconnected;
     * isCompanionConnected, releaseService and onTransactionError treat null as not connected.
     */
    private transient IPclService mPclService = null;
    private Context context;
    private String packageName;

    /**
     * Filled side by side by getDevices, one device entry for each companion entry, so both lists
     * share the same order.
     */
    private ArrayList<PclUtilities.Companion> companions;
    private ArrayList<TpeDevice> devices;

    /**
     * Last request built by pay, kept so every retry and the post-restart attempt resend the same
     * amount and operation.
     */
    private TransactionIn transIn;
    /**
     * Set to 1 by pay and raised by onTransactionError on each retry; it is handed to each new
     * TransactionTask.
     */
    private int mLoopCounter = 0;
    private TransactionTask transactionTask;

    private final int mDelay = 1;

    public IngenicoPclConnection(Context context, String packageName, ITpeTransaction listener) {
        this.listener = listener;
        this.packageName = packageName;
        this.context = context;
        mUsbManager =  (UsbManager) context.getSystemService(Context.USB_SERVICE);

    }

    /**
     * Releases before binding again so the restart task gets a fresh service instance; until it
     * connects, mPclService stays null and isCompanionConnected returns false.
     */
    public void restartService() {
        releaseService();
        initService();
    }

    @Deprecated
    public TpeDevice getStoredDevice() {
        return storedDevice;
    }

    @Override
    public void onTransactionSuccess(String idTransaction) {
        listener.onTransactionSuccess(idTransaction);
    }

    @Override
    public void onTransactionError(String idTransaction, String error) {

        // Trace after pay sets the counter to 1: at 1, 2 and 3 a new task is started after a one
        // second pause, at 4 the service is restarted before one more attempt, and at 5 the error
        // falls through to the listener, giving five attempts in all. A null service skips retries
        // entirely.
        if (TPE_NOT_JOIGNABLE.equals(error) && mPclService != null) {
            if (mLoopCounter <= mNbTentative) {

                //Callback & Services are finish.
                //One or more transactions occurs
                if (mLoopCounter < mNbTentative) {
                    Utils.sleep(1000);
                    // We are trying with an another transaction
                    transactionTask = new TransactionTask(idTransaction, mPclService, mLoopCounter, this);
                    transactionTask.execute(transIn);
                } else{
                    //Restart the service.
                    new RestartPclServicesAndMakePayment(idTransaction).execute();
                }

                // Runs on the calling thread right after the task is started, so by the time the
                // restart task's onPostExecute reads it, it already holds 5.
                mLoopCounter++;
                return;
            }
        }



        // Reached for any other error text, when no service is bound, or once the counter is past
        // mNbTentative.
        listener.onTransactionError(idTransaction, error);
    }

    @Override
    public void onReceiverLog(String log) {
        listener.onReceiverLog(log);
    }

    /**
     * Binds the PCL service with the package name, pairing file name and logging flag as extras,
     * and registers this object for its state broadcasts.
     */
    public void initService() {
        Intent intent = new Intent(context, PclService.class);

        intent.putExtra("PACKAGE_NAME", packageName);
        intent.putExtra("FILE_NAME", "pairing_addr.txt");
        intent.putExtra("ENABLE_LOG", true);

        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.ingenico.pclservice.intent.action.STATE_CHANGED");
        context.registerReceiver(this, filter);

        // Uses the same package and pairing file as the service; loadCompanionAndTpeDevice reads
        // this field from onServiceConnected and onReceive, so it must be set before those
        // callbacks run.
        pclUtilities = new PclUtilities(context, packageName, "pairing_addr.txt");
    }

    /**
     * Does nothing unless the service is connected; otherwise it unbinds, unregisters the
     * receiver, stops the service and clears the reference so later status checks report
     * disconnected.
     */
    public void releaseService() {
        if(mPclService == null) return;
        context.unbindService(this);
        context.unregisterReceiver(this);
        //Stop Service
        Intent intent = new Intent(context, PclService.class);
        context.getApplicationContext().stopService(intent);
        //Release
        mPclService = null;

    }

    /**
     * Asks the service to fill a one-byte status and reports connected only when the call succeeds
     * and that byte equals 0x10.
     */
    public boolean isCompanionConnected() {
        if(mPclService == null) return false;
        byte[] companionStatus = new byte[1];
        return mPclService.serverStatus(companionStatus) &&
                companionStatus[0] == (byte) 0x10;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes a local binder from PclService running in this process.
        mPclService = ((PclService.LocalBinder) iBinder).getService();
        //chek if companion is activated.
        boolean isConnected = isCompanionConnected();
        // Refreshes storedDevice before the listener hears about the connection, so the listener
        // can read the activated device right away.
        loadCompanionAndTpeDevice();
        //Call the Activity - notify
        if(this.listener!=null){

            this.listener.onConnectionChanged(isConnected);
        }
    }

    /**
     * Infers the link type from an ID string, checked in this order: a colon-separated MAC such as
     * 00:11:22:33:44:55 gives BLUETOOTH, text with at least three underscores gives NETWORK, and
     * anything else, including /dev/ paths, gives USB.
     */
    private ConnexionType findDeviceConnexionTypeByString(String device) {
        ConnexionType connexionType = ConnexionType.USB;
        //Bluetooth pattern - MAC regex
        if (device.matches("^([0-9A-Fa-f]{2}:){5}([0-9A-Fa-f]{2})$")) {
            connexionType = ConnexionType.BLUETOOTH;
        }
        else if (device.matches("(.*)_(.*)_(.*)_(.*)")){ //network text
            connexionType = ConnexionType.NETWORK;
        }
        else if (device.startsWith("/dev/")){
            connexionType = ConnexionType.USB;
        }
        return connexionType;
    }


    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the reference makes releaseService a no-op and sends later TPE_NOT_JOIGNABLE
        // errors straight to the listener.
        mPclService = null;
        //Call the Activity - notify
        if(this.listener!=null){
            this.listener.onConnectionChanged(false);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a state extra equal to CONNECTED, ignoring case, reloads the device and reports
        // true; any other or missing state reports false.
        String state = intent.getStringExtra("state");

        if("CONNECTED".equalsIgnoreCase(state)){
            loadCompanionAndTpeDevice();
        }
        if(this.listener!=null){
            this.listener.onConnectionChanged("CONNECTED".equalsIgnoreCase(state));
        }
    }

    /**
     * Empty, so state and connection callbacks coming in through ITpeTransaction are not
     * forwarded; the listener hears of connection changes only from the service connection and
     * broadcast callbacks.
     */
    public void onStateChanged(String state) {

    }

    public void onConnectionChanged(boolean isConnected) {

    }
    public void onTransactionCanceled() {
        listener.onTransactionCanceled();
    }

    /**
     * Looks up the companion activated in the PCL utilities by its ID string and mirrors it into
     * storedDevice, or clears storedDevice when none matches.
     */
    private void loadCompanionAndTpeDevice() {
        //load the activated device.
        storedCompanion = findCompanion(pclUtilities.getActivatedCompanion());
        if(storedCompanion != null) {
            //convert TpeDevice
            ConnexionType connexionType = ConnexionType.BLUETOOTH;
            // Fallback values, used only when the companion is none of the three known subclasses.
            String deviceId = "";
            if (storedCompanion instanceof PclUtilities.BluetoothCompanion) {
                connexionType = ConnexionType.BLUETOOTH;
                deviceId = ((PclUtilities.BluetoothCompanion) storedCompanion).getBluetoothDevice().getAddress();
            }
            else if (storedCompanion instanceof PclUtilities.UsbCompanion) {
                connexionType = ConnexionType.USB;
                deviceId = ((PclUtilities.UsbCompanion) storedCompanion).getUsbDevice().getDeviceName();
            }
            else if (storedCompanion instanceof PclUtilities.IpTerminal){
                connexionType = ConnexionType.NETWORK;
                deviceId = ((PclUtilities.IpTerminal) storedCompanion).getIp();
            }
            storedDevice = new TpeDevice(deviceId, connexionType, ConstructeurEnum.INGENICO, storedCompanion.getName(), ProtocoleEnum.PCL);
        }
        else {
            storedDevice = null;
        }
    }

    /**
     * Starts a new payment; its outcome arrives through the ITpeTransaction callbacks of this
     * object.
     */
    public void pay(String idTransaction, final Float amount) {
        //launch the payment.
        transIn = new TransactionIn();
        transIn.setAmount(castFloatForTPE(amount));
        // A positive amount is a debit; zero or a negative amount is a credit, and castFloatForTPE
        // drops the sign.
        transIn.setOperation(amount > 0 ?
                TransactionIn.OperationType.OPERATION_DEBIT.toString()
                : TransactionIn.OperationType.OPERATION_CREDIT.toString());
        // ISO 4217 numeric code for EUR
        transIn.setCurrencyCode("978");

        // Restarts retry counting for this payment.
        mLoopCounter = 1;

        transactionTask = new TransactionTask(idTransaction, mPclService, mLoopCounter, this);
        transactionTask.execute(transIn);
    }

    /**
     * Cancels whichever task is current, which may be a retry rather than the one pay started.
     */
    public void cancel() {
        transactionTask.cancel(true);
    }

    /**
     * Converts to whole cents, rounding half up and then dropping the sign: 12.5 becomes 1250.5
     * and floors to 1250; -3.2 becomes -319.5, floors to -320 and ends as 320.
     */
    public static String castFloatForTPE(float amount){
        return String.valueOf((long)Math.abs(Math.floor(amount * 100 + 0.5f)));
    }

    /**
     * Overwrites the same pairing file that initService names, in the storage of the package given
     * at construction.
     */
    private boolean storeCompanion(String companionList) {
        boolean ret = true;
        try
        {
            Log.d("PCLUTIL_2.07.00","storeCompanion: " + this.packageName + " " + "pairing_addr.txt");
            // Writes into the file area of packageName rather than that of this context.
            Context theContext = this.context.createPackageContext(this.packageName, 0);
            FileOutputStream fOut = theContext.openFileOutput("pairing_addr.txt", Context.MODE_PRIVATE);

            OutputStreamWriter osw = new OutputStreamWriter(fOut);

            // Write the string to the file
            osw.write(companionList);

            // Ensure that everything is
            // really written out and close
            osw.flush();
            osw.close();
            fOut.close();
        }
        catch (Exception e)
        {
            // Any failure, from the package context to the write, returns false instead of
            // throwing.
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Activates the device through the call that matches its link type; each call returns 0 on
     * success. On success the device and its companion become the stored ones.
     */
    public boolean activateCompanion(TpeDevice device) {

        boolean isConnected = false;
        if(device.getConnexionType() == ConnexionType.BLUETOOTH &&
                pclUtilities.ActivateCompanion(device.getId()) == 0)
            isConnected = true;

        if(device.getConnexionType() == ConnexionType.USB &&
                pclUtilities.activateUsbCompanion(device.getId()) == 0)
            isConnected = true;

        if(device.getConnexionType() == ConnexionType.NETWORK) {
            // IP activation needs the IpTerminal object itself, so it is looked up in the
            // companions list first.
            PclUtilities.Companion companion = findCompanion(device);
            isConnected = pclUtilities.activateIpTerminal((PclUtilities.IpTerminal) companion) == 0;
        }

        if(isConnected){
            this.storedDevice = device;
            this.storedCompanion = findCompanion(device);
        }

        return isConnected;
    }

    /**
     * Derives the link type from the ID text, so the ID must match one of the patterns in
     * findDeviceConnexionTypeByString.
     */
    private PclUtilities.Companion findCompanion(String deviceId) {
        return findCompanion(deviceId, findDeviceConnexionTypeByString(deviceId));
    }

    private PclUtilities.Companion findCompanion(String deviceId, ConnexionType connexionType) {
        PclUtilities.Companion companion = null;
        //fill the Companion list.
        if(companions==null) {
            // Fills the companions list on first use; a missing USB permission is only logged,
            // because getDevices fills the lists before it throws.
            try {
                getDevices();
            } catch (UsbDevicePermissionException e) {
                e.printStackTrace();
            }
        }

        // Linear scan returning the first companion whose subclass matches the link type and whose
        // IP, USB device name or Bluetooth address equals the ID, or null.
        for (int i = 0; i < companions.size() && companion == null; i++) {
            if(connexionType == ConnexionType.NETWORK && (companions.get(i) instanceof PclUtilities.IpTerminal) && ((PclUtilities.IpTerminal)companions.get(i)).getIp().equals(deviceId)){
                companion = companions.get(i);
                break;
            }else if(connexionType == ConnexionType.USB && (companions.get(i) instanceof PclUtilities.UsbCompanion) &&
                    ((PclUtilities.UsbCompanion)companions.get(i)).getUsbDevice().getDeviceName().equals(deviceId)) {
                companion = companions.get(i);
                break;
            }
            else if(connexionType == ConnexionType.BLUETOOTH && (companions.get(i) instanceof PclUtilities.BluetoothCompanion) &&
                    ((PclUtilities.BluetoothCompanion)companions.get(i)).getBluetoothDevice().getAddress().equals(deviceId)) {
                companion = companions.get(i);
                break;
            }
        }
        return companion;
    }

    private PclUtilities.Companion findCompanion(TpeDevice device) {
        return findCompanion(device.getId(), device.getConnexionType());
    }

    private Set<PclUtilities.BluetoothCompanion> getPairedCompanionList(){
        return this.pclUtilities.GetPairedCompanions();
    }

    /**
     * Returns the first non-null port of the driver that the default prober matches, or null when
     * no driver matches.
     */
    public UsbSerialPort getUsbSerialPort(UsbDevice device){
        UsbSerialPort port = null;
        // Find the driver matching the device.
        UsbSerialDriver serialDriver = UsbSerialProber.getDefaultProber().probeDevice(device);

        // Take the first available port of the driver.
        if (serialDriver != null) {
            List<UsbSerialPort> lst = serialDriver.getPorts();
            for (UsbSerialPort prt : lst) {
                if(prt != null) {
                    port = prt;
                    break;
                }
            }
        }
        return port;
    }

    /**
     *Try to detect the  usb device
     *
     * */
    private String detectIngenicoDevice(UsbDevice device) {

        // Returns null unless the device has permission, opens, exposes a serial port and answers
        // the version command in the expected frame.
        if (device != null) {

            if (mUsbManager.hasPermission(device)) {

                UsbDeviceConnection usbConnection = mUsbManager.openDevice(device);

                // Each read fills at most 64 bytes and waits about one second.
                final byte[] buffer = new byte[64];
                final int TIMEOUT = 1000;
                String response = new String();
                int nBytes = 0;

                if (usbConnection != null) {

                    UsbSerialPort serialPort = getUsbSerialPort(device);

                    if (serialPort != null) {
                        int count;

                        try {
                            serialPort.open(usbConnection);
                            // throw away previous response
                            nBytes = serialPort.read(buffer, TIMEOUT);
                            // Drains stale input: reading continues only after a first non-empty
                            // read and stops on an empty read or once 256 bytes have been
                            // discarded.
                            if (nBytes > 0) {
                                do {
                                    count = serialPort.read(buffer, TIMEOUT + 100);
                                    nBytes += count;
                                } while ((count > 0) && (nBytes < 256));
                            }

                            // retrieve version string
                            serialPort.purgeHwBuffers(true, true);
                            // Sends the version query after purging both hardware buffers, so the
                            // reply is not mixed with older data.
                            serialPort.write("ATI\r".getBytes(), TIMEOUT);

                            nBytes = 0;
                            // Collects the reply until it ends with the OK trailer, a read returns
                            // nothing, or 256 bytes arrive.
                            do {
                                count = serialPort.read(buffer, TIMEOUT);
                                if (count == 0) break;

                                response = response.concat(new String(buffer, 0, count));
                                nBytes += count;
                            } while (!response.endsWith("\r\n\r\nOK\r\n") && (nBytes < 256));

                        } catch (IOException ex) {
                            ex.printStackTrace();

                        } finally {

                            try {
                                serialPort.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    usbConnection.close();
                }

                // A valid reply is CRLF, text, then the 8-character CRLF CRLF OK CRLF trailer, so
                // more than 10 bytes means at least one character of text. Example: a 14-byte
                // reply with text V1.0 gives substring(2, 6), which is V1.0.
                if (nBytes > 10) {
                    if (response.startsWith("\r\n") && response.endsWith("\r\n\r\nOK\r\n")) {
                        response = response.substring(2, nBytes - 8);
                        return response;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Probes every attached USB device for a version string; devices that fail detection all add
     * null, which the set keeps only once.
     */
    public Set<String> getUsbCompanions() {
        // POUR LE MOMENT: ON RETOURNE SETLEMENT LIST DES VERSIONS
        Set<String> arrCompanion = new HashSet<String>();
        for(UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager)) {

        }
        HashMap<String,UsbDevice> mHashMap = mUsbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : mHashMap.entrySet()) {
            arrCompanion.add(detectIngenicoDevice(entry.getValue()));
        }
        return arrCompanion;
    }



    /**
     * Rebuilds both lists from Bluetooth pairings, USB companions and IP terminals in that order,
     * leaving out USB devices without permission.
     */
    public  ArrayList<TpeDevice> getDevices() throws UsbDevicePermissionException {

        devices = new ArrayList<>();
        companions = new  ArrayList<PclUtilities.Companion>();

        //Get paired list (bluetooth).
        Set<PclUtilities.BluetoothCompanion> bluetoothCompaions = this.getPairedCompanionList();
        if(bluetoothCompaions!=null) {
            for (PclUtilities.BluetoothCompanion tpe : bluetoothCompaions) {
                companions.add(tpe);
                devices.add(new TpeDevice(tpe.getBluetoothDevice().getAddress(), ConnexionType.BLUETOOTH,
                        ConstructeurEnum.INGENICO, tpe.getName(), ProtocoleEnum.PCL));

            }
        }

        //Get USB list

        ArrayList<PclUtilities.UsbCompanion> listUsbCompanions = pclUtilities.getUsbCompanions();
        boolean usbPermissionMissing = false;
        for(PclUtilities.UsbCompanion tpe : listUsbCompanions){

            // A device without permission is left out of both lists, and the exception is thrown
            // only after the lists are complete.
            if (!mUsbManager.hasPermission(tpe.getUsbDevice())) {
                usbPermissionMissing = true;
                continue;
            }

            companions.add(tpe);
            devices.add(new TpeDevice(tpe.getUsbDevice().getDeviceName(), ConnexionType.USB,
                    ConstructeurEnum.INGENICO, tpe.getName(), ProtocoleEnum.PCL));

        }

        //Get IP list
        try {
            // Runs the IP scan on the thread pool but blocks here until it ends; if it fails or is
            // interrupted, IP terminals are left out.
            for (PclUtilities.IpTerminal tpe : new GetIpTerminalsTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get()) {
                companions.add(tpe);
                devices.add(new TpeDevice(tpe.getIp(), ConnexionType.NETWORK, ConstructeurEnum.INGENICO, tpe.getName(), ProtocoleEnum.PCL));
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // Callers that catch this still find the companions and devices fields filled, but get no
        // return value.
        if (usbPermissionMissing) {
            throw new UsbDevicePermissionException();
        }
        return devices;
    }

    /**
     * Final retry step: restarts the PCL service on a background thread, waits for the companion,
     * then resends the stored request.
     */
    private class RestartPclServicesAndMakePayment extends AsyncTask<Void, Void, Boolean> {

        private final String idTransaction;
        private int nbRetries = 1;
        private final static int maxRetries = 7;
        private final static int delay = 3000;

        RestartPclServicesAndMakePayment(String idTransaction) {
            this.idTransaction = idTransaction;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            restartService();

            // One pause first, then up to seven more checks three seconds apart, so at most 24
            // seconds of waiting before giving up.
            Utils.sleep(delay);

            while (nbRetries <= maxRetries && !isCompanionConnected()) {

                nbRetries++;
                Utils.sleep(delay);
            }
            // If the companion never connects, the counter reaches 8 and this returns false.
            return nbRetries <= maxRetries;
        }

        @Override
        protected void onPostExecute(Boolean isRestarted) {
            super.onPostExecute(isRestarted);

            if (isRestarted) {
                // Uses the service instance bound by the restart and the current counter value.
                transactionTask = new TransactionTask(idTransaction, mPclService, mLoopCounter, IngenicoPclConnection.this);
                transactionTask.execute(transIn);
            } else {
                // Sent directly to the listener, so this failure is not retried again.
                listener.onTransactionError(idTransaction, TPE_NOT_JOIGNABLE + ": apr\u00e9s le restart du service");
            }
        }


    }

    /**
     * Merges the IP terminals reported over four successive scans, keeping each distinct terminal
     * once.
     */
    private class GetIpTerminalsTask extends AsyncTask<Object, PclUtilities.IpTerminal, ArrayList<PclUtilities.IpTerminal>> {
        Context context;

        public GetIpTerminalsTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<PclUtilities.IpTerminal> doInBackground(Object... params) {
            ArrayList<PclUtilities.IpTerminal> newTerminals = new ArrayList<PclUtilities.IpTerminal>();
            for(int count=0; count < 4; ++count) {

                ArrayList<PclUtilities.IpTerminal> devices = pclUtilities.getIPTerminals();
                for (PclUtilities.IpTerminal dev : devices) {
                    // Deduplicates using the terminal's equals, so a terminal found in several
                    // scans appears only once.
                    if (!newTerminals.contains(dev)) {
                        newTerminals.add(dev);
                    }
                }
            }
            return newTerminals;
        }
    }
}
