// Stand-in for Razorpay: payment details handed to the result listeners (none are known here).
package com.razorpay;

public class PaymentData {
}
