/*
 * Stand-in for Ingenico's PCL SDK (com.ingenico.pclservice), which no registry here serves: what
 * IngenicoPclConnection and TransactionTask ask of the service that drives the terminal.
 */
package com.ingenico.pclservice;

public interface IPclService {
    boolean serverStatus(byte[] status);

    boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut);
}
