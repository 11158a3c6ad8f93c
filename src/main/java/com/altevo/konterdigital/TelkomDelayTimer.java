/*
 * Counts down the delay started by TelkomResponseListener, re-showing the activity's progress
 * dialog on each tick, including the first one right after start. On finish it dismisses the
 * dialog and branches on the listener's mode: INQ fetches the bill through cekTagihan with the
 * stored number, any other mode opens Struk with the number currently in the field.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.os.CountDownTimer;

// Keeps the progress dialog up while waiting, then re-checks the bill or opens the receipt.
class TelkomDelayTimer extends CountDownTimer{

    final TelkomResponseListener listener;

    TelkomDelayTimer(TelkomResponseListener listener, long millisInFuture, long interval){
        super(millisInFuture,interval);
        this.listener = listener;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        listener.telkom.showProgress();
    }

    @Override
    public void onFinish() {
        listener.telkom.hideProgress();
        if(listener.mode.equals("INQ")) {
            listener.telkom.cekTagihan(listener.msisdn);
        } else {
            Intent intent = new Intent(listener.telkom, Struk.class);
            intent.putExtra("IDPEL", listener.telkom.nomor.getText().toString());
            intent.putExtra("KATEGORI", "TELKOM");
            listener.telkom.startActivity(intent);
        }
    }
}
