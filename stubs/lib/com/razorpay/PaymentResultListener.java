// Stand-in for Razorpay's PaymentResultListener (com.razorpay:checkout, left out of the build): the
// activity that opens Checkout implements it to hear the outcome.
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
