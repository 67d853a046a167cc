/*
 * Parses a payment terminal reply into the fields noCaisse, success, amount, mode, devise, privat
 * and reponse. The constructor picks the format from the origin. A USB reply is read at fixed
 * character positions. A network reply is read as tagged values, each a two-letter code, a
 * three-digit length, then that many characters.
 */
package fr.fendato.android.tpe.model.concert;

import fr.fendato.android.tpe.connection.ProtocolConcertConnection;

public class ConcertAnswer {

    private void answerForNetworkConnexion(String resp) throws Exception {
        noCaisse = getCodeValue(resp, "CA");
        // Success needs the AE value to be exactly "10"; a missing AE tag gives null, which counts
        // as failure.
        success = "10".equals(getCodeValue(resp, "AE"));
        // A missing CB tag gives null, which makes parseAmount throw, so the constructor fails.
        amount = parseAmount(getCodeValue(resp, "CB"));
        mode = getCodeValue(resp, "CD");
        devise = getCodeValue(resp, "CE");
        privat = getCodeValue(resp, "CF");
    }

    private void answerForUSBConnexion(String resp) throws Exception {
        // Removes every character except ASCII letters, digits and spaces, so control characters
        // around the payload do not count toward the length checks below.
        resp = resp.replaceAll("[^A-Za-z0-9 ]", "");
        // Only payloads of 25 or 80 characters are parsed; any other length leaves every field at
        // its default, with success false.
        if (resp.length() == 25 || resp.length() == 80) {
            noCaisse = resp.substring(0, 2);
            // Success means the character at index 2 is '0'.
            success = resp.startsWith("0", 2);
            amount = ProtocolConcertConnection.castTPEAmoutToFloat(resp.substring(3, 11));
            mode = resp.substring(11, 12);
            if (resp.length() == 25) {
                devise = resp.substring(12, 15);
                privat = resp.substring(15, 25);
            } else {
                // The 80-character form puts a 55-character reponse between mode and devise.
                reponse = resp.substring(12, 67);
                devise = resp.substring(67, 70);
                privat = resp.substring(70, 80);
            }
        } else {
            success = false;
        }
    }

    public ConcertAnswer(String resp, ANSWER_ORIGIN origin) throws Exception {
        if (origin == ANSWER_ORIGIN.USB) {
            answerForUSBConnexion(resp);
        } else {
            answerForNetworkConnexion(resp);
        }
    }

    private String getCodeValue(String resp, String code) {
        if (resp.contains(code)) {
            int pos = resp.indexOf(code) + code.length();
            // indexOf takes the first match anywhere in resp. For example, "CA00201" gives length
            // 2 and value "01". A non-numeric length or a short string throws.
            int length = Integer.parseInt(resp.substring(pos, pos + 3));
            return resp.substring(pos + 3, pos + 3 + length);
        } else {
            return null;
        }
    }

    private float parseAmount(String str) throws Exception {
        if (str == null || str.length() < 2) {
            throw new Exception("Le montant envoyé n'est pas au bon format");
        }
        // Puts a decimal point before the last two digits, so "1250" becomes "12.50", which is
        // 12.5, and "05" becomes ".05", which is 0.05.
        return Float.parseFloat(str.substring(0, str.length() - 2) + "." + str.substring(str.length() - 2));
    }

    protected String noCaisse;
    protected boolean success;
    protected float amount;
    protected String devise;
    protected String mode;
    protected String privat;
    protected String reponse;

    public boolean isSuccess() {
        return success;
    }

    public enum ANSWER_ORIGIN {NETWORK, USB}

}
