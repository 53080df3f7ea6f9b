/*
 * Gson fills these fields by name from the create reply, so each name must match its JSON key
 * exactly, since no annotation renames them.
 */
package com.obdelix.lionvpn.bkashpayment.model.response;

/** bKash checkout answer (JSON keys as bKash names them). */
public class CreatePaymentResponse {
    private String statusCode;
    private String statusMessage;
    private String paymentID;
    private String bkashURL;
    public String getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
    public String getPaymentID() { return paymentID; }
    public String getBkashURL() { return bkashURL; }
}
