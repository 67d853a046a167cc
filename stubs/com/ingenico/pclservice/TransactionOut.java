/*
 * Stand-in for Ingenico's PCL SDK (com.ingenico.pclservice), which no registry here serves:
 * the terminal's answer, its C3 error code.
 */
package com.ingenico.pclservice;

public class TransactionOut {
    private String c3Error;

    public enum ErrorCode {
        SUCCESS, REFUSED
    }

    public String getC3Error() {
        return c3Error;
    }

    public void setC3Error(String c3Error) {
        this.c3Error = c3Error;
    }
}
