/*
 * Callbacks fired after an amount is sent to the terminal service and when a payment result
 * broadcast arrives.
 */
package fr.cydefen.tpeserviceinterface;

public interface ITpeListener {
    void onAmountSendToTpe();
    void onPaymentResultReceived();
}
