/*
 * Stand-in for Ingenico's PCL SDK (com.ingenico.pclservice), which no registry here serves:
 * the payment request handed to the terminal.
 */
package com.ingenico.pclservice;

public class TransactionIn {
    private String amount;
    private String operation;
    private String currencyCode;

    public enum OperationType {
        OPERATION_DEBIT, OPERATION_CREDIT
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
