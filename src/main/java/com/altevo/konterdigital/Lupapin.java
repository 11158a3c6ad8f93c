/*
 * Reset-PIN entry form: collects a phone number and a new PIN entered twice. If both PIN entries
 * are six characters after trimming, it passes all three values as the "msisdn", "pin1" and "pin2"
 * extras to Lupapin_otp, which carries out the OTP exchange. The toolbar back icon returns to
 * Login.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class Lupapin extends AppCompatActivity {
    EditText phoneEditText, pinEditText, confirmPinEditText;
    Button processButton;
    Intent navIntent;

    int whiteColor = Color.parseColor("#FFFFFF");
    int limeGreenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");

    static {
        // Loads the native "keys" library when the class is initialized; this class declares no
        // native methods of its own.
        System.loadLibrary("keys");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lupapin);

        // ADJUST_PAN makes the window pan instead of resize when the keyboard opens, so the
        // focused field stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Reset PIN");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen and starts Login fresh rather than popping back; Login
                // finishes itself before opening this screen.
                navIntent = new Intent(Lupapin.this, Login.class);
                finish();
                startActivity(navIntent);
            }
        });
        toolbar.setTitleTextColor(whiteColor);
        toolbar.setSubtitleTextColor(whiteColor);

        processButton = (Button) findViewById(R.id.btn_proses);
        phoneEditText = (EditText) findViewById(R.id.txt_nohp);
        pinEditText = (EditText) findViewById(R.id.txt_pin);
        confirmPinEditText = (EditText) findViewById(R.id.txt_confirm_pin);

        processButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String phoneNo = phoneEditText.getText().toString();
                String pin1 = pinEditText.getText().toString();
                String pin2 = confirmPinEditText.getText().toString();

                // Only lengths are checked here. For example "123456" and "654321" pass and are
                // forwarded as typed, together with the phone number, which is not checked. This
                // activity is not finished, so back from the OTP screen returns here with the
                // inputs intact.
                if(pin1.trim().length() == 6 && pin2.trim().length() == 6) {
                    Intent intent = new Intent(getApplicationContext(), Lupapin_otp.class);
                    intent.putExtra("msisdn", phoneNo);
                    intent.putExtra("pin1", pin1);
                    intent.putExtra("pin2", pin2);
                    startActivity(intent);
                } else {
                    MessageDialog mDialog = new MessageDialog();
                    mDialog.show(Lupapin.this, "PIN harus 6 digit angka");
                }
            }
        });
    }
}
