/*
 * Handles the reply to a Bpjs transaction: stores rc and message on the owning activity, then on
 * rc "00" starts a six-second ReceiptTimer carrying this request's type and msisdn. Any other rc,
 * or a parse error, shows a message and resets the form through the cancel button.
 */
package com.altevo.konterdigital;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentListener implements Response.Listener<String> {
    final String type;
    final String msisdn;

    final Bpjs owner;

    PaymentListener(Bpjs owner, String type, String msisdn) {
        this.owner = owner;
        this.type = type;
        this.msisdn = msisdn;
    }

    @Override
    public void onResponse(String response) {
        owner.hideProgress();
        try {
            JSONObject json = new JSONObject(response);
            owner.resultCode = json.getString("rc");
            owner.message = json.getString("message");

            if (owner.resultCode.equals("00")) {
                // 6000 ms in total with a tick every 1000 ms; the timer reads type, msisdn and
                // owner from this listener.
                new ReceiptTimer(this, 6000, 1000).start();
            } else {
                MessageDialog info = new MessageDialog();
                info.show(owner, owner.message);
                owner.cancelButton.callOnClick();
            }
        } catch (JSONException e) {
            new MessageDialog().show(owner, "Error is: " + e.getMessage());
            owner.cancelButton.callOnClick();
            e.printStackTrace();
        }
    }
}
