package com.obdelix.lionvpn.bkashpayment.model.response;

/** bKash checkout answer (JSON keys as bKash names them). */
public class GrantTokenResponse {
    private String id_token;
    private String statusCode;
    private String statusMessage;
    public String getIdToken() { return id_token; }
    public String getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
}
