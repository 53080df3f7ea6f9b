package com.obdelix.lionvpn.helpers;

/** Razorpay switch and key for OrderConfirmation; set from the dashboard config; Razorpay is offered only when switched on. */
public class ConfigRazorPay {
    public static boolean RAZOR_PAY_STATUS = false;
    public static String API_KEY = "";
}
