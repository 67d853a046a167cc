/*
 * Callbacks through which a payment connection reports terminal state, connectivity, transaction
 * outcomes and receiver log lines.
 */
package fr.fendato.android.tpe;

public interface ITpeTransaction {
    void onStateChanged(String state);

    void onConnectionChanged(boolean connected);

    void onTransactionSuccess(String idTransaction);

    void onTransactionError(String idTransaction, String error);

    void onTransactionCanceled();

    void onReceiverLog(String log);
}
