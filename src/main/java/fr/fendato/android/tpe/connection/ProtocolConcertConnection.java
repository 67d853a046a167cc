/*
 * Drives a payment terminal with the Concert protocol, over a USB serial link or a TCP socket, and
 * reports each outcome to the ITpeTransaction listener given at construction. sendAmountToTpe
 * picks the path from the device's connection type. The network path sends one payment line and
 * blocks until one answer line comes back. The USB path opens the port, registers
 * ProtocoleConcertCallback and writes ENQ; every later step then happens in that callback as bytes
 * arrive, sharing the serialPort and step fields with write, so one instance tracks one USB
 * exchange at a time.
 */
package fr.fendato.android.tpe.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.os.StrictMode;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import fr.cydefen.tpeserviceinterface.model.ConnexionType;
import fr.cydefen.tpeserviceinterface.model.ConstructeurEnum;
import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.cydefen.tpeserviceinterface.model.TpeDevice;
import fr.fendato.android.tpe.ITpeTransaction;
import fr.fendato.android.tpe.model.concert.ConcertAnswer;
import fr.fendato.android.tpe.model.concert.ConcertPaiement;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ProtocolConcertConnection {
    /**
     * Looked up once in the constructor; used both to list attached devices and to open a
     * connection to the chosen one.
     */
    private final UsbManager mUsbManager;
    private ITpeTransaction listener;
    /**
     * Set by each USB send and used afterwards by write and disconnect, so a new USB send replaces
     * the port used by earlier calls.
     */
    private UsbSerialDevice serialPort;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager nsdManager;
    /**
     * Current position in the USB exchange; set to ENQ_ASK before the first ENQ and then advanced
     * only by the read callback.
     */
    private STATE step;
    /**
     * ASCII control bytes that frame the serial exchange; prepareLogString also turns them into
     * their names for the log.
     */
    static byte STX = 0x02;
    static byte ETX = 0x03;
    static byte EOT = 0x04;
    static byte ENQ = 0x05;
    static byte ACK = 0x06;
    static byte NAK = 0x15;

    /**
     * Builds the list from the USB devices currently attached; nothing is found over the network
     * here.
     */
    public List<TpeDevice> getDevices(){
        List<TpeDevice> listTpeDevice = new ArrayList<>();

        for (Map.Entry<String, UsbDevice> entry : mUsbManager.getDeviceList().entrySet()){
            // The manufacturer is chosen only from two specific vendor ids; any other device is
            // still listed, marked as unknown.
            ConstructeurEnum constructeurEnum = (entry.getValue().getVendorId() == 1947 || entry.getValue().getVendorId() == 2816) ? ConstructeurEnum.INGENICO : ConstructeurEnum.INCONNU;
           // Each device yields two entries with the same id, one per protocol variant (E and
           // EPLUS), so the caller picks the variant by choosing the entry. The label is fixed for
           // product id 40 and is the device name otherwise.
           listTpeDevice.add(new TpeDevice(entry.getValue().getDeviceName(), ConnexionType.USB, constructeurEnum, entry.getValue().getProductId() == 40 ? "Move 5000" : entry.getValue().getDeviceName(), ProtocoleEnum.E));
           listTpeDevice.add(new TpeDevice(entry.getValue().getDeviceName(), ConnexionType.USB, constructeurEnum, entry.getValue().getProductId() == 40 ? "Move 5000" : entry.getValue().getDeviceName(), ProtocoleEnum.EPLUS));
        }

        return listTpeDevice;
    };

    public ProtocolConcertConnection( Context applicationContext, ITpeTransaction listener){
        mUsbManager = (UsbManager) applicationContext.getSystemService(Context.USB_SERVICE);
        nsdManager = (NsdManager) applicationContext.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    /**
     * Maps a TpeDevice back to the attached UsbDevice by comparing its id with the device name.
     * Returns null when the argument is null or nothing matches; if several matched, the last one
     * in iteration order would win.
     */
    private UsbDevice getUsbDeviceFromTpeDevice(TpeDevice tpeDevice){
        UsbDevice usbDevice = null;
        if(tpeDevice != null){
            for (Map.Entry<String, UsbDevice> entry : mUsbManager.getDeviceList().entrySet()){
                if(tpeDevice.getId().equals(entry.getValue().getDeviceName())){
                    usbDevice = entry.getValue();
                }
            }
        }
        return usbDevice;
    }

    /**
     * For USB this returns once ENQ is written and the result arrives later from the callback. For
     * network it blocks until the answer is read, and for this path the device id is used as the
     * host to connect to.
     */
    public void sendAmountToTpe(TpeDevice tpeDevice, String idTransaction, float amount){
        if(tpeDevice.getConnexionType() == ConnexionType.USB) {
            sendMessageToTpeUSB(idTransaction, getUsbDeviceFromTpeDevice(tpeDevice), tpeDevice.getProtocol(), amount );
        }else if(tpeDevice.getConnexionType() == ConnexionType.NETWORK){
            sendMessageToTpeNetwork(idTransaction, tpeDevice.getId(),tpeDevice.getProtocol(), amount );
        }else{
            listener.onReceiverLog("Impossible de communiquer avec le TPE : Type de connexion non supportée par Concert");
            this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Type de connexion non supportée par Concert");
        }
    }

    public void disconnect(){
        if(serialPort != null) {
            serialPort.close();
        }
    }

    /**
     * Reports through the listener instead of throwing: every failure, including a refused second
     * port, ends in the catch below as a network error.
     */
    private void sendMessageToTpeNetwork(String idTransaction, String ip, ProtocoleEnum protocole, float amount ) {
        try {
            // Relaxing the thread policy keeps the blocking socket calls below from being rejected
            // when this runs on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() .permitAll() .build();
            StrictMode.setThreadPolicy(policy);
            Socket socket;
            try {
                // Port 5000 is tried first; if that connection throws, port 8888 is tried, and a
                // failure there reaches the outer catch.
                socket = new Socket(ip, 5000);
            }catch(Exception e){
                socket = new Socket(ip, 8888);
            }
            if (socket.isConnected()) {
                ConcertPaiement concertPaiement = new ConcertPaiement( protocole, amount);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                out.println(concertPaiement.toEthernetString());
                // Exactly one line is read, so the terminal's whole answer must arrive on a single
                // line.
                String response = in.readLine();
                ConcertAnswer concertAnswer = new ConcertAnswer(response, ConcertAnswer.ANSWER_ORIGIN.NETWORK);
                if (concertAnswer.isSuccess()) {
                    listener.onTransactionSuccess(idTransaction);
                } else {
                    this.listener.onTransactionError(idTransaction, "La transaction n'a pas pu aboutir");
                }
                // The streams and socket are closed only on this path; when an exception is thrown
                // above, they are left to the catch.
                out.close();
                in.close();
                socket.close();
            }else
            {
                this.listener.onReceiverLog("Impossible de communiquer avec le TPE : Socket n'est pas connectée");
                this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Socket n'est pas connectée");
            }
        }catch (Exception e) {
            this.listener.onReceiverLog("Impossible de communiquer avec le TPE : Echec de connexion sur le reseau");
            this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Echec de connexion sur le reseau");
        }
    }

    /**
     * Each nested check reports its own failure message through the listener; only a fully opened
     * port starts the exchange.
     */
    private void sendMessageToTpeUSB(String idTransaction, UsbDevice device, ProtocoleEnum protocole, float amount ) {
            if(device != null){
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection != null) {
                    serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                    if (serialPort != null) {
                        if (serialPort.open()) {
                            // 9600 baud, 8 data bits, 1 stop bit, even parity and no flow control
                            // are the link settings used for the terminal.
                            serialPort.setBaudRate(9600);
                            serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                            serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                            serialPort.setParity(UsbSerialInterface.PARITY_EVEN);
                            serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                            // The callback is registered before ENQ is written so that the
                            // terminal's first reply can be handled; it carries the transaction id
                            // and amount, because the payment frame is only built once ACK
                            // arrives.
                            serialPort.read(new ProtocoleConcertCallback( idTransaction, protocole, amount ));
                            serialPort.setInitialBaudRate(9600);
                            step = STATE.ENQ_ASK;
                            write(new byte[] {ENQ});
                        } else {
                            this.listener.onReceiverLog("Impossible de communiquer avec le TPE : Echec d'ouverture du port");
                            this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Echec d'ouverture du port");
                        }
                    }else{
                        this.listener.onReceiverLog("Impossible de communiquer avec le TPE : Impossible de s'interfacer avec le TPE");
                        this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Impossible de s'interfacer avec le TPE");
                    }
                }else{
                    this.listener.onReceiverLog("Impossible de communiquer avec le TPE : Echec de connexion, vérifier que l'usb est autorisé à communiquer");
                    this.listener.onTransactionError(idTransaction, "Impossible de communiquer avec le TPE : Echec de connexion, vérifier que l'usb est autorisé à communiquer");
                }
            }else{
            this.listener.onReceiverLog("Aucun TPE sélectionné pour la communication");
            this.listener.onTransactionError(idTransaction, "Aucun TPE sélectionné pour la communication");
        }
    }

    /**
     * Converts the terminal's 8-digit amount, whose last two digits are cents, into a float:
     * "00012345" becomes "000123.45", that is 123.45. Any other length throws.
     */
    public static float castTPEAmoutToFloat(String amount) throws Exception
    {
        if(amount.length() != 8)
            throw new Exception("Le montant envoyé n'est pas au bon format");
        return Float.parseFloat(amount.substring(0,6) + "." + amount.substring(6,8));
    }

    /**
     * Stores nothing; it only reports whether the device is currently attached over USB.
     */
    public boolean storeDevice(TpeDevice device){
        return getUsbDeviceFromTpeDevice(device) != null;
    }

    /**
     * Creation d'une entrée correspondant au message selon son sens d'envoi
     *
     * @param data
     * @param direction
     */
    private String prepareLogString(byte[] data, DIRECTION direction) {
        // The direction only chooses the prefix; the bytes are rendered the same way either way.
        String logString = direction == DIRECTION.CAISSE_TO_TPE ? "CAISSE --> TPE : %s" : "TPE --> caisse : %s";

        // Decodes with the platform default charset, then replaces each control byte with its
        // name, so a bare ACK is logged as "ACK".
        String message = new String(data).
                replace(new String(new byte[]{STX}), "STX").
                replace(new String(new byte[]{ETX}), "ETX").
                replace(new String(new byte[]{EOT}), "EOT").
                replace(new String(new byte[]{ENQ}), "ENQ").
                replace(new String(new byte[]{ACK}), "ACK").
                replace(new String(new byte[]{NAK}), "NAK");

        // An empty frame gets a fixed text, so the log line is never blank.
        if (message.isEmpty()){
            message = "Message vide reçu du TPE";
        }
        message = String.format(logString, message);
        return Calendar.getInstance().getTime().toString() + "   " + message;
    }


    /**
     * Logs before writing, so the log shows the frame even if the write itself fails.
     */
    private void write(byte[] message){
        this.listener.onReceiverLog(prepareLogString(message, DIRECTION.CAISSE_TO_TPE));
        this.serialPort.write(message);
    }

    private class ProtocoleConcertCallback implements UsbSerialInterface.UsbReadCallback {
        /**
         * Counts the ENQ retries made while waiting for ACK; the retry branch stops once it
         * reaches 3.
         */
        private int compteur = 0;
        /**
         * Once set, the buffered answer has been handled; later data in TPE_SEND_MESSAGE is only
         * logged.
         */
        boolean transmissionEnded = false;
        /**
         * Accumulates the terminal's answer across calls, because one frame may arrive in several
         * chunks.
         */
        byte[] byteReceived = new byte[0];
        private final String idTransaction;
        private final ProtocoleEnum protocol;
        private final float amount;

        public ProtocoleConcertCallback(String idTransaction, ProtocoleEnum protocole, float amount) {
            this.idTransaction = idTransaction;
            this.protocol = protocole;
            this.amount = amount;
        }
        //Defining a Callback which triggers whenever data is received.
        @Override
        public void onReceivedData(byte[] data) {
            if(data.length == 0)
                return;
            listener.onReceiverLog(prepareLogString(data, DIRECTION.TPE_TO_CAISSE));
            // An ENQ from the terminal means it wants to send; it is accepted with ACK unless the
            // payment frame is waiting for its own ACK. After WAIT_FOR_RESPONSE, this is how the
            // answer phase begins.
            if (data[0] == ENQ && step != STATE.CAISSE_SEND_MESSAGE){
                step = STATE.TPE_SEND_MESSAGE;
                write(new byte[]{ACK});
            }else if(step == STATE.TPE_SEND_MESSAGE && !transmissionEnded) {
                try {
                    String messageRecu = new String(data, StandardCharsets.UTF_8);
                    if (!transmissionEnded) {
                        byte[] A_Appender = byteReceived;
                        // Concatenates the new chunk after the bytes already held, e.g. 5 held
                        // plus 3 received gives an 8-byte buffer.
                        byteReceived = new byte[A_Appender.length + data.length];
                        System.arraycopy(A_Appender, 0, byteReceived, 0, A_Appender.length);
                        System.arraycopy(data, 0, byteReceived, A_Appender.length, data.length);
                        // Only the current chunk is checked for ETX, which is the marker that the
                        // answer is complete.
                        if (messageRecu.contains(new String(new byte[]{ETX}, StandardCharsets.UTF_8))) {
                            transmissionEnded = true;
                        }
                    }
                    // The answer is acknowledged before it is parsed, so the terminal gets its ACK
                    // even when parsing throws.
                    if (transmissionEnded) {
                        write(new byte[]{ACK});
                        String message = new String(byteReceived);
                        ConcertAnswer concertAnswer = new ConcertAnswer(message, ConcertAnswer.ANSWER_ORIGIN.USB);
                        if (concertAnswer.isSuccess()) {
                            listener.onTransactionSuccess(idTransaction);
                        } else {
                            listener.onTransactionError(idTransaction, "La transaction n'a pas pu aboutir");
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building or parsing the answer ends the transaction with
                    // that exception's message.
                    listener.onTransactionError(idTransaction, e.getMessage());
                }
            } else if (step == STATE.TPE_SEND_MESSAGE) {
                listener.onReceiverLog(prepareLogString(data, DIRECTION.TPE_TO_CAISSE));
            } else if(step == STATE.ENQ_ASK && data[0] != ACK && compteur < 3) {
                compteur++;
                listener.onReceiverLog(prepareLogString(data, DIRECTION.CAISSE_TO_TPE));
                write(new byte[]{EOT});
                write(new byte[]{ENQ});
            } else if(data.length == 1 && data[0] == NAK){
                step = STATE.NACK_RECEIVED;
                write(new byte[]{EOT});
            } else if(step == STATE.ENQ_ASK && data.length == 1 && data[0] == ACK) {
                step = STATE.CAISSE_SEND_MESSAGE;
                ConcertPaiement concertPaiement = new ConcertPaiement(protocol, amount);
                write(concertPaiement.toSerialPortString().getBytes());
            }else if(step == STATE.CAISSE_SEND_MESSAGE && data.length == 1 && data[0] == ACK){
                step = STATE.WAIT_FOR_RESPONSE;
                write(new byte[]{EOT});
            }else if(step == STATE.NACK_RECEIVED){
                step = STATE.END_COMMUNICATION;
                write(new byte[]{ACK});
            }else if(step == STATE.END_COMMUNICATION && data[0] == EOT) {
                step = STATE.ENQ_ASK;
                compteur = 0;
            }
        }
    }
    /**
     * States of the USB exchange, named from the caisse's side: handshake, sending the payment,
     * handling a refusal, waiting, closing, and receiving the terminal's answer.
     */
    private enum STATE{
        ENQ_ASK,
        CAISSE_SEND_MESSAGE,
        NACK_RECEIVED,
        WAIT_FOR_RESPONSE,
        END_COMMUNICATION,
        TPE_SEND_MESSAGE
    }
    /**
     * Only used to choose the prefix of a log line.
     */
    private enum DIRECTION{
        TPE_TO_CAISSE,
        CAISSE_TO_TPE
    }
}
