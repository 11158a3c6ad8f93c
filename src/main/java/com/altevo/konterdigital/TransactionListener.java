/*
 * Handles the server's reply to a transaction posted by tvberbayar. It parses the JSON and stores
 * rc and message on the activity. On success it starts a six-second countdown; otherwise it shows
 * the message and resets the form.
 */
package com.altevo.konterdigital;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TransactionListener implements Response.Listener<String> {

    final tvberbayar activity;
    final String transactionType;
    final String msisdn;

    TransactionListener(final tvberbayar activity, String transactionType, String msisdn) {
        this.activity = activity;
        this.transactionType = transactionType;
        this.msisdn = msisdn;
    }

    @Override
    public void onResponse(String response) {
        activity.hideProgress();
        try {
            JSONObject jsonObj = new JSONObject(response);
            activity.responseCode = jsonObj.getString("rc");
            activity.responseMessage = jsonObj.getString("message");

            if (activity.responseCode.equals("00")){
                // Only rc "00" counts as success. With 6000 and 1000 ms, the countdown ticks about
                // once a second for six seconds before onFinish runs.
                new PaymentCountdown(this,6000,1000).start();
            }
            else {
                MessageDialog alert = new MessageDialog();
                alert.show(activity,activity.responseMessage);
                // The batal click handler clears the customer ID and the detail text and brings
                // back the proses button.
                activity.batalButton.callOnClick();
            }
        }
        catch (JSONException e) {new MessageDialog().show(activity, "Error is: " + e.getMessage()); activity.batalButton.callOnClick(); e.printStackTrace();}
    }
}
