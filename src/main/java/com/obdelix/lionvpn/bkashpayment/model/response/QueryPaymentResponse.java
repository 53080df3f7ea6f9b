package com.obdelix.lionvpn.bkashpayment.model.response;

/** bKash checkout answer (JSON keys as bKash names them). */
public class QueryPaymentResponse {
    private String transactionStatus;
    private String statusMessage;
    private String statusCode;
    public String getTransactionStatus() { return transactionStatus; }
    public String getStatusMessage() { return statusMessage; }
    public String getStatusCode() { return statusCode; }
}
