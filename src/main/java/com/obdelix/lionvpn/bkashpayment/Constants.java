package com.obdelix.lionvpn.bkashpayment;

import android.app.ProgressDialog;

import androidx.lifecycle.MutableLiveData;

/** bKash checkout state shared by OrderConfirmation, HomeViewModel and BkashPaymentMethod. */
public class Constants {
    /** bKash is offered only when switched on (the dashboard config's bkash_status). */
    public static boolean BKASH_STATUS = false;
    public static String amount;
    public static ProgressDialog pd;
    /** Set true by BkashPaymentMethod when the checkout page reports status=success. */
    public static final MutableLiveData<Boolean> liveData = new MutableLiveData<>(false);
    public static String sessionIdToken;
    public static String paymentIDBkash;
}
