// Stand-in for Razorpay's Checkout (com.razorpay:checkout, left out of the build): a billing stand-in
// that takes no payment. open() asks Checkout.processor for the outcome and tells the activity (a
// PaymentResultListener) on the main thread. The default processor answers unpaid, so the activity
// hears onPaymentError(PAYMENT_CANCELED, "Payment cancelled"). Only test code may put in a processor that
// answers paid; the app's code never sets it.
package com.razorpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class Checkout {

    private static final String TAG = "Checkout";
    private static final int PAYMENT_CANCELED = 0;

    /** Decides the outcome of one checkout. */
    public interface Processor {
        /** Returns the payment id when paid, or null when unpaid. */
        String pay(Activity activity, JSONObject options);
    }

    /** The default answers unpaid. A test may replace it. */
    public static Processor processor = new Processor() {
        @Override
        public String pay(Activity activity, JSONObject options) {
            return null;
        }
    };

    public Checkout() {
    }

    public void setImage(int drawableRes) {
    }

    public void setFullScreenDisable(boolean disable) {
    }

    public void open(final Activity activity, final JSONObject options) {
        if (!(activity instanceof PaymentResultListener)) {
            Log.w(TAG, "open: the activity is not a PaymentResultListener, no result is delivered");
            return;
        }
        final PaymentResultListener listener = (PaymentResultListener) activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String paymentId = processor.pay(activity, options);
                if (paymentId != null) {
                    listener.onPaymentSuccess(paymentId);
                } else {
                    listener.onPaymentError(PAYMENT_CANCELED, "Payment cancelled");
                }
            }
        });
    }
}
