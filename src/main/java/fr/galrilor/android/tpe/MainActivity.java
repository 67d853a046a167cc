/*
 * Starts the terminal service wrapper, registers the single attached USB device as an Ingenico PCL
 * terminal and then closes itself. In onCreate the wrapper is built with a receiver whose handlers
 * are all empty, so the service's broadcasts are received but ignored here. Once the service
 * connection comes up, onServiceConnected hands over the binder, checks permission for every
 * attached USB device, stores the device when exactly one is attached and finishes the activity.
 * onDestroy then releases the wrapper's service.
 */
package fr.galrilor.android.tpe;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import fr.cydefen.tpeserviceinterface.ITpeListener;
import fr.cydefen.tpeserviceinterface.TpeReceiver;
import fr.cydefen.tpeserviceinterface.TpeWrapper;
import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ITpeListener, ServiceConnection {

    TpeWrapper tpeWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The activity itself fills the last two parameters, since it implements both ITpeListener
        // and ServiceConnection. Every receiver handler below is left empty.
        this.tpeWrapper = new TpeWrapper(this, new TpeReceiver(this) {
            @Override
            protected void onReceiveConcertLogTextInformation(String concertInformation) {

            }

            @Override
            protected void onReceiveDeviceList(ArrayList<TpeDevice> deviceList) {

            }

            @Override
            protected void onReceiveDeviceStoredResult(TpeDevice storedDevice) {

            }

            @Override
            protected void onReceiveTpeConnectionChanged(Boolean isConnected, TpeDevice device) {

            }

            @Override
            protected void onPaymentError(String error) {

            }

            @Override
            protected void onPaymentSuccess() {

            }

            @Override
            protected void onReceiveStoreResult(boolean success, TpeDevice storedDevice) {

            }

            @Override
            protected void onReceiveCanceled(boolean canceled) {

            }
        }, this, this);

        this.tpeWrapper.initTpeService();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is handed to the wrapper before the device calls that follow.
        this.tpeWrapper.setMessenger(iBinder);

        // Enregistre le TPE USB s'il est le seul périphérique connecté
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>(manager.getDeviceList().values());

        // Permission is checked for each device, even when more than one is attached and nothing
        // gets stored.
        for (UsbDevice device: devices) {
            this.tpeWrapper.checkPermission(device);
        }

        // With zero or several devices nothing is stored. With exactly one, its device name is
        // used for both the first and the fourth TpeDevice arguments, with USB, INGENICO and PCL.
        // On the service side, PCL takes the companion activation branch.
        if(devices.size() == 1)
            this.tpeWrapper.storeDevice(new TpeDevice(
                            devices.get(0).getDeviceName(),
                            ConnexionType.USB,
                            ConstructeurEnum.INGENICO,
                            devices.get(0).getDeviceName(),
                            ProtocoleEnum.PCL
                    ));

        // The activity ends right after the first connection, so it stays up only long enough to
        // register the device; onDestroy then releases the service.
        this.finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    public void onPaymentResultReceived() {

    }

    @Override
    public void onAmountSendToTpe() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is set in onCreate, so this check only matters if onCreate did not get that
        // far.
        if(this.tpeWrapper != null) {
            this.tpeWrapper.releaseTpeService();
        }
    }
}
