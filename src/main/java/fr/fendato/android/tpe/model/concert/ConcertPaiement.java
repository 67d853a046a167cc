/*
 * Builds a payment request from an amount as fixed-width text fields. It then renders the request
 * either as a serial frame or as a tagged string for Ethernet. The constructor builds message once
 * from the field values it holds at that moment. Changing the public fields later affects
 * toEthernetString but not toSerialPortString.
 */
package fr.fendato.android.tpe.model.concert;

import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;

import java.util.Locale;

public class ConcertPaiement {

    char STX = 0x02;
    char ETX = 0x03;

    public String noCaisse = "01";
    public String ind = "1";
    public String mode = "1";
    public String typeOp;
    public String devise = "978";
    public String prive = "0000000000";
    public String delay = "A010";
    public String auto = "B010";
    public String montant;
    protected String message;

    /*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-
     * CONSTRUCTORS
     *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*/

    public ConcertPaiement(ProtocoleEnum protocol, float montant) {
        // The amount is turned into whole cents padded to 8 digits, so 12.5 gives 1250, which
        // becomes "00001250".
        this.montant = String.format(Locale.getDefault(), "%08d", castFloatForTPE(montant));
        // typeOp is "0" for a positive amount and "1" for zero or a negative one, because the sign
        // is dropped from montant.
        typeOp = montant > 0 ? "0" : "1";
        if (protocol == ProtocoleEnum.EPLUS) {
            // EPLUS appends the delay and auto fields; other protocols stop after prive.
            message = noCaisse + this.montant + ind + mode + typeOp + devise + prive + delay + auto;
        } else {
            message = noCaisse + this.montant + ind + mode + typeOp + devise + prive;
        }
    }

    public ConcertPaiement(float montant) {
        this(ProtocoleEnum.EPLUS, montant);
    }

    /*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-
     * GENERATORS METHODS
     *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*/

    public String toSerialPortString() {
        // The LRC covers the message plus ETX but not STX, and is appended as one character.
        return STX + message + ETX + ((char) calculateLRC(message + ETX));
    }

    public String toEthernetString() {
        // Each value follows its tag and a length prefix. The indexed arguments put noCaisse after
        // CA, montant after CB, typeOp after CD and devise after CE.
        return String.format("CZ0040300CJ012247300123456CA002%4$sCB008%1$sCD001%2$sCE003%3$s", montant, typeOp, devise,
                noCaisse);
    }

    /*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-
     * HELPERS & UTILS
     *-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*-*/

    public static byte calculateLRC(String s) {
        char[] chars = s.toCharArray();
        byte LRC = 0;
        for (char aChar : chars) {
            // XORs the low byte of each character into the running check value.
            LRC = (byte) (LRC ^ aChar);
        }
        return LRC;
    }

    private long castFloatForTPE(float montant) {
        // Adding .5 before floor rounds to the nearest cent, so 12.345 gives 1234.5 + .5, which is
        // 1235. For -12.5, floor gives -1250 and abs gives 1250.
        return (long) Math.abs(Math.floor(montant * 100 + .5f));
    }

}
