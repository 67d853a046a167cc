/*
 * Runs one payment attempt through IPclService on a background thread and reports to an
 * ITpeTransaction listener. onPreExecute logs the start. doInBackground sends the first input to
 * doTransaction, which fills transOut. onPostExecute counts the attempt as a success only when the
 * call returned true and the C3 error code equals SUCCESS. It then calls the success or error
 * callback and logs the end. The listener receives idTransaction in each log line and in the
 * success and error callbacks.
 */
package fr.fendato.android.tpe.task;

import android.os.AsyncTask;

import com.ingenico.pclservice.IPclService;
import com.ingenico.pclservice.TransactionIn;
import com.ingenico.pclservice.TransactionOut;

import fr.fendato.android.tpe.ITpeTransaction;

public class TransactionTask extends AsyncTask<TransactionIn, Void, Boolean> {

    private final transient IPclService pclService;
    /**
     * Filled on the background thread by doTransaction and read afterwards in onPostExecute;
     * getTransOut returns this same instance.
     */
    private final transient TransactionOut transOut = new TransactionOut();
    private final transient ITpeTransaction listener;

    /**
     * Used only as the attempt number in log messages.
     */
    private final transient int mLoopCounter;

    private final String idTransaction;

    public TransactionTask(final String idTransaction, final IPclService pclService, final int loopCounter,
                           final ITpeTransaction listener) {
        this.idTransaction = idTransaction;
        this.pclService = pclService;
        this.listener = listener;
        this.mLoopCounter = loopCounter;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.listener.onReceiverLog(this.idTransaction + " - DEBUT  Tentative de connexion n°" + mLoopCounter);
    }

    @Override
    protected Boolean doInBackground(TransactionIn... transactionIn) {
        // With no argument, null is passed to doTransaction.
        TransactionIn transactionInput = transactionIn.length > 0 ? transactionIn[0] : null;
        this.listener.onReceiverLog(this.idTransaction + "- Envoi de la demande de paiement n°" + mLoopCounter);
        return this.pclService.doTransaction(transactionInput, transOut);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        final boolean success =
                result && TransactionOut.ErrorCode.SUCCESS.toString().equals(this.transOut.getC3Error());
        listener.onReceiverLog(this.idTransaction + "- Le TPE a retourné " + this.transOut.getC3Error()
                + ", le resultat attendu était " + TransactionOut.ErrorCode.SUCCESS.toString() + "- Tentative n°"
                + mLoopCounter);
        if (success) {
            listener.onTransactionSuccess(this.idTransaction);
        } else {
            // A true result with a non-SUCCESS code is reported as a failed transaction; a false
            // result is reported as a connection failure.
            listener.onTransactionError(this.idTransaction,
                                        result ? "La transaction n'a pas pu aboutir" : "Impossible de se connecter au TPE");
        }
        listener.onReceiverLog(this.idTransaction + " - FIN  Tentative de connexion n°" + mLoopCounter);
    }

    @SuppressWarnings ("UnusedDeclaration")
    public TransactionOut getTransOut() {
        return this.transOut;
    }

    @Override
    protected void onCancelled() {
        listener.onTransactionCanceled();
    }


}
