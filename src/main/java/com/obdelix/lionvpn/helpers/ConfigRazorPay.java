package com.obdelix.lionvpn.helpers;

/** Razorpay switch and key for OrderConfirmation; Razorpay is offered only when switched on (nothing in the program does). */
public class ConfigRazorPay {
    public static boolean RAZOR_PAY_STATUS = false;
    public static String API_KEY = "";
}
