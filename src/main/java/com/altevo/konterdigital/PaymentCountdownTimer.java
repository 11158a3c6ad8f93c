/*
 * Counts down the pause after a PostpaidPln request returns rc "00", re-showing the activity's
 * progress dialog on every tick. At the end it hides the dialog and either requests the bill when
 * the action is "INQ", or otherwise opens Struk with the typed customer ID.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.os.CountDownTimer;

class PaymentCountdownTimer extends CountDownTimer {
    final PaymentResponseListener listener;

    PaymentCountdownTimer(PaymentResponseListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        listener.activity.hideProgress();
        if (listener.action.equals("INQ")) {
            listener.activity.requestBill(listener.msisdn);
        } else {
            Intent t = new Intent(listener.activity, Struk.class);
            t.putExtra("IDPEL", listener.activity.etCustomerId.getText().toString());
            t.putExtra("KATEGORI", "PLN Postpaid");
            listener.activity.startActivity(t);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The listener hid the dialog just before the timer started, so the first tick brings it
        // back.
        listener.activity.showProgress();
    }
}
