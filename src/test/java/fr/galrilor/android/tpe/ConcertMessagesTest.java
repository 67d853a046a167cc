package fr.galrilor.android.tpe;

import org.junit.Test;

import fr.cydefen.tpeserviceinterface.model.ProtocoleEnum;
import fr.fendato.android.tpe.connection.ProtocolConcertConnection;
import fr.fendato.android.tpe.model.concert.ConcertAnswer;
import fr.fendato.android.tpe.model.concert.ConcertPaiement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ConcertMessagesTest {
    private static final String STX = "\u0002", ETX = "\u0003";

    @Test
    public void serialFrames() {
        String e = "01000012501109780000000000";
        assertEquals(STX + e + ETX + (char) ConcertTerminal.lrc(e + ETX), new ConcertPaiement(ProtocoleEnum.E, 12.5f).toSerialPortString());
        String ePlus = new ConcertPaiement(12.5f).toSerialPortString();
        assertEquals(STX + e + "A010B010" + ETX, ePlus.substring(0, ePlus.length() - 1));
        assertEquals("01000003201119780000000000", new ConcertPaiement(ProtocoleEnum.E, -3.2f).toSerialPortString().substring(1, 27));
    }

    @Test
    public void ethernetString() {
        assertEquals("CZ0040300CJ012247300123456CA00201CB00800000320CD0011CE003978", new ConcertPaiement(-3.2f).toEthernetString());
    }

    @Test
    public void usbAnswers() throws Exception {
        String approved = "01" + "0" + "00001250" + "1" + "978" + "0000000000";
        assertTrue(new ConcertAnswer(STX + approved + ETX, ConcertAnswer.ANSWER_ORIGIN.USB).isSuccess());
        assertFalse(new ConcertAnswer(approved.replaceFirst("010", "017"), ConcertAnswer.ANSWER_ORIGIN.USB).isSuccess());
        String longAnswer = approved.substring(0, 12) + String.format("%-55s", "AUTORISATION 123456") + approved.substring(12);
        assertTrue(new ConcertAnswer(longAnswer, ConcertAnswer.ANSWER_ORIGIN.USB).isSuccess());
        assertFalse(new ConcertAnswer(approved + "0", ConcertAnswer.ANSWER_ORIGIN.USB).isSuccess());
    }

    @Test
    public void networkAnswers() throws Exception {
        assertTrue(new ConcertAnswer("CA00201AE00210CB00800001250CD0010CE003978", ConcertAnswer.ANSWER_ORIGIN.NETWORK).isSuccess());
        assertFalse(new ConcertAnswer("CA00201AE00201CB00800001250CD0010CE003978", ConcertAnswer.ANSWER_ORIGIN.NETWORK).isSuccess());
        Exception noAmount = assertThrows(Exception.class, () -> new ConcertAnswer("CA00201AE00210", ConcertAnswer.ANSWER_ORIGIN.NETWORK));
        assertEquals("Le montant envoyé n'est pas au bon format", noAmount.getMessage());
    }

    @Test
    public void tpeAmounts() throws Exception {
        assertEquals(12.5f, ProtocolConcertConnection.castTPEAmoutToFloat("00001250"), 0f);
        Exception wrongLength = assertThrows(Exception.class, () -> ProtocolConcertConnection.castTPEAmoutToFloat("1250"));
        assertEquals("Le montant envoyé n'est pas au bon format", wrongLength.getMessage());
    }
}
