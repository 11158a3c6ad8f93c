/*
 * Handles the transaction endpoint's reply for both steps, storing rc and message in the
 * activity's fields. rc "00" starts a TelkomDelayTimer of 10000 ms with 1000 ms ticks, carrying
 * mode and msisdn forward; any other rc, or a reply lacking rc or message or not JSON, shows a
 * dialog and resets the form through the cancel button.
 */
package com.altevo.konterdigital;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class TelkomResponseListener implements Response.Listener<String> {
    final Telkom telkom;
    final String mode, msisdn;

    TelkomResponseListener(Telkom telkom, String mode, String msisdn){
        this.telkom = telkom;
        this.mode = mode;
        this.msisdn = msisdn;
    }
    @Override
    public void onResponse(String response) {
        telkom.hideProgress();

        try {
            JSONObject jObj = new JSONObject(response);
            telkom.rc = jObj.getString("rc");
            telkom.pesan = jObj.getString("message");
            if (telkom.rc.equals("00") ) {
                new TelkomDelayTimer(this,10000,1000).start();
            }
            else {
                final MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(telkom,telkom.pesan);
                telkom.batalButton.callOnClick();
            }
        } catch (JSONException e) {
            new MessageDialog().show(telkom, "Error is: " + e.getMessage());
            telkom.batalButton.callOnClick();
            e.printStackTrace();
        }
    }
}
