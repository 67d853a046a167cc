/*
 * Stand-in for Ingenico's PCL SDK (com.ingenico.pclservice), which no registry here serves. The real
 * service drives a card terminal; this one only tells whether the activated companion (kept by
 * PclUtilities in the pairing file its binder names) is there, and answers a transaction when it is.
 */
package com.ingenico.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ingenico.pclutilities.PclUtilities;

import java.util.ArrayList;
import java.util.List;

public class PclService extends Service implements IPclService {
    private PclUtilities pclUtilities;

    public class LocalBinder extends Binder {
        public IPclService getService() {
            return PclService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        pclUtilities = new PclUtilities(this, intent.getStringExtra("PACKAGE_NAME"), intent.getStringExtra("FILE_NAME"));
        return new LocalBinder();
    }

    private boolean isCompanionPresent() {
        String activated = pclUtilities.getActivatedCompanion();
        List<PclUtilities.Companion> present = new ArrayList<>(pclUtilities.GetPairedCompanions());
        present.addAll(pclUtilities.getUsbCompanions());
        present.addAll(pclUtilities.getIPTerminals());
        return present.stream().anyMatch(companion -> companion.toString().equals(activated));
    }

    @Override
    public boolean serverStatus(byte[] status) {
        status[0] = (byte) (isCompanionPresent() ? 0x10 : 0);
        return true;
    }

    @Override
    public boolean doTransaction(TransactionIn transactionIn, TransactionOut transactionOut) {
        if (!isCompanionPresent())
            return false;
        boolean known = TransactionIn.OperationType.OPERATION_DEBIT.toString().equals(transactionIn.getOperation())
                || TransactionIn.OperationType.OPERATION_CREDIT.toString().equals(transactionIn.getOperation());
        boolean valid = known && transactionIn.getAmount() != null && transactionIn.getAmount().matches("[0-9]+")
                && transactionIn.getCurrencyCode() != null;
        transactionOut.setC3Error((valid ? TransactionOut.ErrorCode.SUCCESS : TransactionOut.ErrorCode.REFUSED).toString());
        return true;
    }
}
