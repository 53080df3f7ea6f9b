package com.obdelix.lionvpn.bkashpayment.model.response;

/** bKash checkout answer (JSON keys as bKash names them). */
public class ExecutePaymentResponse {
    private String trxID;
    private String statusCode;
    public String getTrxID() { return trxID; }
    public String getStatusCode() { return statusCode; }
}
