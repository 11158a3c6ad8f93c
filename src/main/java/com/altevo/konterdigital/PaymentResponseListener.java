/*
 * Handles a transaksi.php reply for PostpaidPln and stores "rc" and "message" on the activity.
 * With "00" it starts a ten-second PaymentCountdownTimer that ticks every second and then acts on
 * the stored action. Any other code, or a body that is not an object with both keys, shows a
 * message and resets the form through the activity's cancel button.
 */
package com.altevo.konterdigital;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentResponseListener implements Response.Listener<String> {
    final PostpaidPln activity;
    final String action;
    final String msisdn;

    PaymentResponseListener(PostpaidPln activity, String action, String msisdn) {
        this.activity = activity;
        this.action = action;
        this.msisdn = msisdn;
    }

    @Override
    public void onResponse(String response) {
        activity.hideProgress();

        JSONObject jsondatanya;

        try {

            jsondatanya = new JSONObject(response);
            activity.responseCode = jsondatanya.getString("rc");
            activity.errorMessage = jsondatanya.getString("message");

            if (activity.responseCode.equals("00")) {
                // Handle delay countdown
                PaymentCountdownTimer timer = new PaymentCountdownTimer(this, 10000, 1000);
                // The timer holds this listener to reach the activity, action and msisdn when it
                // finishes.
                timer.start();

            } else {

                MessageDialog msg = new MessageDialog();
                msg.show(activity, activity.errorMessage);

                activity.btnCancel.callOnClick();
            }
        } catch (JSONException e) {
            new MessageDialog().show(activity, "Error is: " + e.getMessage());
            activity.btnCancel.callOnClick();
            e.printStackTrace();
        }
    }
}
