/*
 * Keeps the progress dialog up for the timer's span, then either looks up the bill (type "INQ") or
 * opens Struk with the entered customer number and category BPJS.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.os.CountDownTimer;

class ReceiptTimer extends CountDownTimer {
    final PaymentListener listener;

    ReceiptTimer(PaymentListener listener, long startTime, long interval) {
        super(startTime, interval);
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        listener.owner.hideProgress();
        // Any type other than "INQ", including "PAY", opens the receipt screen.
        if (listener.type.equals("INQ")) {
            listener.owner.getTagihan(listener.msisdn);
        } else {
            Intent intent = new Intent(listener.owner, Struk.class);
            intent.putExtra("IDPEL", listener.owner.nomorInput.getText().toString());
            intent.putExtra("KATEGORI", "BPJS");
            listener.owner.startActivity(intent);
        }
    }

    @Override
    public void onTick(long millisUntilFinished){
        // Re-shows the dialog every tick; showProgress does nothing if it is already showing.
        listener.owner.showProgress();
    }
}
