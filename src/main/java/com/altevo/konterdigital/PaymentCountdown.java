/*
 * Runs a countdown that re-shows the activity's progress dialog on every tick and, when it ends,
 * hides it and either re-runs the bill inquiry or opens the receipt screen. All the state it uses
 * comes from the TransactionListener that started it.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.os.CountDownTimer;

class PaymentCountdown extends CountDownTimer {

    private final TransactionListener listener;

    PaymentCountdown(TransactionListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    // after an inquiry the bill is fetched, after a payment the receipt is opened
    @Override
    public void onFinish() {
        listener.activity.hideProgress();
        // The only types the activity sends are "INQ" and "PAY", so any non-"INQ" type is treated
        // as a payment.
        if(listener.transactionType.equals("INQ")) listener.activity.checkBill(listener.msisdn);
        else {
            Intent intent = new Intent(listener.activity, Struk.class);
            intent.putExtra("IDPEL",listener.activity.nomorField.getText().toString());
            intent.putExtra("KATEGORI", "TV Berbayar");
            listener.activity.startActivity(intent);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {listener.activity.showProgress();}
}
