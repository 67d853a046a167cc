/*
 * Turns broadcasts from the terminal service into calls to abstract hooks that a subclass
 * implements. onReceive reads the action and pulls that action's extras. For most actions a
 * TpeDevice or device list sits in a nested "bundle" extra, while flags and text are top-level
 * extras. It then calls exactly one hook. For payment results the shared ITpeListener is told
 * before the success or error hook runs. TpeWrapper.initTpeService registers an instance for these
 * seven actions.
 */
package fr.cydefen.tpeserviceinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import java.util.ArrayList;

public abstract class TpeReceiver extends BroadcastReceiver {

    private final String ACTION_USB_PERMISSION = "fr.idsystemes.android.tpe.action.USB_PERMISSION";
    /**
     * Nullable. Only the payment-result branch reads it, behind a null check.
     */
    protected ITpeListener listener;

    public TpeReceiver(ITpeListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored rather than logged.
        if (action == null)
            return;
        switch (action){
            case "fr.idsystemes.android.tpe.action.TPE_CONNECTION":

                Bundle bundle = intent.getBundleExtra("bundle");
                TpeDevice device = (TpeDevice) bundle.getSerializable("DEVICE");
                // An absent flag reads as false, so a missing extra is reported as disconnected.
                boolean connected = intent.getBooleanExtra("CONNECTED", false);

                onReceiveTpeConnectionChanged(connected, device);

                break;
            case "fr.idsystemes.android.tpe.action.CANCEL":
                onReceiveCanceled(intent.getBooleanExtra("CANCELED", false));
                break;
            case "fr.idsystemes.android.tpe.action.DEVICE_LIST":
                // The bundle and device variables declared in the first case are reused here,
                // since all cases share the switch's scope.
                bundle = intent.getBundleExtra("bundle");
                // Unchecked cast: the list's element type is not verified at runtime.
                ArrayList<TpeDevice> deviceList = (ArrayList<TpeDevice>) bundle.getSerializable("deviceList");

                onReceiveDeviceList(deviceList);
                break;
            case "fr.idsystemes.android.tpe.action.STORE":
                bundle = intent.getBundleExtra("bundle");
                device = (TpeDevice) bundle.getSerializable("DEVICE");
                boolean sucess = intent.getBooleanExtra("SUCCESS", false);

                onReceiveStoreResult(sucess, device);

                break;
            case "fr.idsystemes.android.tpe.action.DEVICE_STORED":
                bundle = intent.getBundleExtra("bundle");
                device = (TpeDevice) bundle.getSerializable("DEVICE");
                onReceiveDeviceStoredResult(device);

                break;
            case "fr.idsystemes.android.tpe.action.PAYEMENT_RESULT":
                // The listener hears about every result, success or not, before the matching hook
                // runs.
                if(listener != null)
                    listener.onPaymentResultReceived();
                boolean success = intent.getBooleanExtra("SUCCESS", false);
                if(success){
                    onPaymentSuccess();
                }
                else{
                    // The error text is whatever the sender put in "ERROR". It may be null if the
                    // extra is absent.
                    String error = intent.getStringExtra("ERROR");
                    onPaymentError(error);
                }
                break;
            case "fr.idsystemes.android.tpe.action.CONCERT_INFORMATION":
                String text = intent.getStringExtra("TEXT");

                onReceiveConcertLogTextInformation(text);
                break;
            default:
                // Unknown actions are only logged, so the receiver never throws on them.
                Log.e("TPE", "Unexpected value: " + action);
        }
    }


    /**
     * Every hook runs synchronously inside onReceive, so a slow hook delays the delivery thread.
     */
    protected abstract void onReceiveTpeConnectionChanged(Boolean connected, TpeDevice tpeDevice);
    protected abstract void onReceiveDeviceList(ArrayList<TpeDevice> deviceList);
    protected abstract void onReceiveDeviceStoredResult(TpeDevice storedDevice);
    protected abstract void onReceiveStoreResult(boolean success, TpeDevice device);
    protected abstract void onReceiveCanceled(boolean canceled);
    protected abstract void onReceiveConcertLogTextInformation(String text);
    protected abstract void onPaymentError(String error);
    protected abstract void onPaymentSuccess();


}
