/*
 * Second step of a PIN reset: verifies a six-digit OTP for the phone number passed in by Lupapin.
 * onCreate requests an OTP right away, starts a 30-second countdown that keeps the resend button
 * disabled, and wires six single-character fields. The OtpTextWatcher and BackspaceKeyListener
 * instances move focus between those fields through the shared otpFields array. The send button
 * joins the digits and calls verifyOtp, which posts them with both PINs and returns to Login on
 * success. requestOtp and verifyOtp share the progressDialog field, the secret-based "key"
 * signature and a single-attempt retry policy.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Lupapin_otp extends AppCompatActivity {
    /**
     * Log tag used by afterTextChanged.
     */
    private static final String TAG = Lupapin_otp.class.getSimpleName();
    EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6;
    /**
     * Fields in display order, indexed by the listeners; it must be filled before any
     * OtpTextWatcher is constructed, because the constructor reads its length.
     */
    EditText[] otpFields;
    Button sendButton, resendButton;
    TextView phoneTextView, countdownTextView;
    ProgressDialog progressDialog;
    int successCode;
    ConnectivityManager connectivityManager;
    Intent navIntent;
    int grayColor = Color.parseColor("#6e6c69");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");

    static {
        // Runs before the instance field initializers below, so their getURL and getKey calls have
        // the native library loaded.
        System.loadLibrary("keys");
    }

    public native String getURL();

    public native String getKey();

    private String requestTag = "json_obj_req";
    /**
     * Both endpoints share the same decoded base and differ only in the file appended: one
     * verifies the OTP, the other requests it.
     */
    private String forgotPinUrl = new String(Base64.decode(getURL(), Base64.DEFAULT))
            + "lupapin.php";
    private String otpUrl = new String(Base64.decode(getURL(), Base64.DEFAULT))
            + "otplupapin.php";

    /**
     * Used only inside the hashed "key" parameters.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_otp);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // This is only a warning: requestOtp below still runs, and its error listener reports the
        // failure.
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()) {
            Toast.makeText(getApplicationContext(),
                    "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        // Extras set by Lupapin; each is null if it is missing.
        final String phone = getIntent().getStringExtra("msisdn");
        final String pin1 = getIntent().getStringExtra("pin1");
        final String pin2 = getIntent().getStringExtra("pin2");

        sendButton = (Button) findViewById(R.id.btn_kirim);
        resendButton = (Button) findViewById(R.id.btn_kirimulang);

        phoneTextView = (TextView) findViewById(R.id.txtmsisdn);
        countdownTextView = (TextView) findViewById(R.id.txtcountdown);
        otpDigit1 = (EditText) findViewById(R.id.et1);
        otpDigit2 = (EditText) findViewById(R.id.et2);
        otpDigit3 = (EditText) findViewById(R.id.et3);
        otpDigit4 = (EditText) findViewById(R.id.et4);
        otpDigit5 = (EditText) findViewById(R.id.et5);
        otpDigit6 = (EditText) findViewById(R.id.et6);
        // The array is built before the watchers are attached, because each OtpTextWatcher
        // constructor uses otpFields.length to mark the last field.
        otpFields = new EditText[]{
                otpDigit1,
                otpDigit2,
                otpDigit3,
                otpDigit4,
                otpDigit5,
                otpDigit6
        };

        // Setup TextWatcher untuk tiap EditText
        otpDigit1.addTextChangedListener(new OtpTextWatcher(0));
        otpDigit2.addTextChangedListener(new OtpTextWatcher(1));
        otpDigit3.addTextChangedListener(new OtpTextWatcher(2));
        otpDigit4.addTextChangedListener(new OtpTextWatcher(3));
        otpDigit5.addTextChangedListener(new OtpTextWatcher(4));
        otpDigit6.addTextChangedListener(new OtpTextWatcher(5));

        // The key listeners cover backspace in a field that is already empty; that produces no
        // text change, so the watcher cannot react to it.
        otpDigit1.setOnKeyListener(new BackspaceKeyListener(0));
        otpDigit2.setOnKeyListener(new BackspaceKeyListener(1));
        otpDigit3.setOnKeyListener(new BackspaceKeyListener(2));
        otpDigit4.setOnKeyListener(new BackspaceKeyListener(3));
        otpDigit5.setOnKeyListener(new BackspaceKeyListener(4));
        otpDigit6.setOnKeyListener(new BackspaceKeyListener(5));

        phoneTextView.setText(phone);

        // The OTP is requested as soon as the screen opens; resend stays disabled until the first
        // countdown finishes.
        requestOtp(phone);
        resendButton.setEnabled(false);
        resendButton.setTextColor(grayColor);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty fields add nothing, so with the third field empty the code is five
                // characters long and is sent as it stands.
                String otpCode = otpDigit1.getText().toString() + otpDigit2.getText().toString()
                        + otpDigit3.getText().toString() + otpDigit4.getText().toString()
                        + otpDigit5.getText().toString() + otpDigit6.getText().toString();

                verifyOtp(phone, otpCode, pin1, pin2);
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click requests a new OTP, disables the button and starts a fresh timer. The
                // button is re-enabled only in onFinish, so a click can never start a timer while
                // another is still counting.
                requestOtp(phone);

                resendButton.setEnabled(false);
                resendButton.setTextColor(grayColor);

                // The countdown shows millisUntilFinished / 1000 with integer division, so 14,700
                // ms displays 14. onFinish writes 0 and re-enables resend.
                new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        countdownTextView.setText("Sisa waktu: " + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        countdownTextView.setText("Sisa waktu: 0");
                        resendButton.setEnabled(true);
                        resendButton.setTextColor(whiteColor);
                    }
                }.start();
            }
        });

        // The first countdown behaves the same as the one started by the resend button.
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownTextView.setText("Sisa waktu: " + millisUntilFinished / 1000);
            }

            public void onFinish() {
                countdownTextView.setText("Sisa waktu: 0");
                resendButton.setEnabled(true);
                resendButton.setTextColor(whiteColor);
            }
        }.start();
    }

    /**
     * Posts nohp, pin1, pin2, otp and a signature. On "success" 1 it shows the message and returns
     * to Login after 3 seconds; any other value shows the message and keeps this screen open for
     * another try.
     */
    private void verifyOtp(final String phone, final String otp, final String pin1, final String pin2) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Cek OTP ...");
        showProgress();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                forgotPinUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    successCode = jObj.getInt("success");
                    if (successCode == 1) {
                        String successMessage = jObj.getString("message");
                        MessageDialog mDialog = new MessageDialog();
                        mDialog.show(Lupapin_otp.this, successMessage);
                        // new Handler() binds to the looper of the calling thread. Volley delivers
                        // responses on the main thread, so the delayed Runnable runs there, after
                        // the dialog has been visible for 3000 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                navIntent = new Intent(Lupapin_otp.this, Login.class);
                                finish();
                                startActivity(navIntent);
                            }
                        }, 3000);
                    } else {
                        String errorMessage = jObj.getString("message");

                        MessageDialog mDialog = new MessageDialog();
                        mDialog.show(Lupapin_otp.this, errorMessage);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or a missing "success" or "message", is shown in a
                    // dialog instead of crashing.
                    new MessageDialog().show(Lupapin_otp.this, "Error is: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast
                        .makeText(getApplicationContext(),
                                error.getMessage(), Toast.LENGTH_LONG)
                        .show();
                hideProgress();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", phone);
                params.put("pin1", pin1);
                params.put("pin2", pin2);
                params.put("otp", otp);
                // The signature covers phone, pin1, otp and the secret, in that order; pin2 is not
                // part of it. For example "0812", "123456" and "654321" hash "0812123456654321"
                // followed by the secret.
                params.put("key", HashUtil.hash(phone + pin1 + otp + secretKey));

                return params;
            }

        };

        // A single attempt that fails after 30 seconds without a reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest,
                requestTag);
    }

    /**
     * Posts nohp with a "key" hash of the phone followed by the secret. On "success" 1 the message
     * is toasted. On any other value the user is sent back to Lupapin to correct the input. A JSON
     * error is only toasted and the screen stays open.
     */
    private void requestOtp(final String phone) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get OTP ...");
        showProgress();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                otpUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    successCode = jObj.getInt("success");
                    if (successCode == 1) {
                        String successMessage = jObj.getString("message");
                        Toast.makeText(getApplicationContext(),
                                successMessage, Toast.LENGTH_LONG).show();
                    } else {
                        String errorMessage = jObj.getString("message");
                        Toast.makeText(getApplicationContext(),
                                errorMessage, Toast.LENGTH_LONG).show();
                        navIntent = new Intent(Lupapin_otp.this, Lupapin.class);
                        finish();
                        startActivity(navIntent);
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast
                        .makeText(getApplicationContext(),
                                error.getMessage(), Toast.LENGTH_LONG)
                        .show();
                hideProgress();
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", phone);
                params.put("key", HashUtil.hash(phone + secretKey));

                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest,
                requestTag);
    }

    /**
     * progressDialog is replaced by each request, so showProgress and hideProgress act on the most
     * recently created dialog.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * On a DEL key-down in an empty field, focus moves to the previous field; the first field has
     * nowhere to go.
     */
    public class BackspaceKeyListener implements View.OnKeyListener {
        private int index;

        BackspaceKeyListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {

                // Pindah fokus hanya jika kolom ini sudah kosong
                if (otpFields[index].getText().toString().isEmpty()) {

                    // Jika bukan kolom pertama, pindah fokus ke kolom sebelumnya
                    if (index != 0) {
                        otpFields[index - 1].requestFocus();
                    }
                }
                // Returning false leaves the event unconsumed, so the default deletion still
                // happens; when the field holds a digit, that deletion triggers OtpTextWatcher
                // instead.
                return false;
            }
            return false;
        }
    }

    /**
     * Keeps each field to at most one character and moves focus forward or back. lastText carries
     * the inserted text from onTextChanged to afterTextChanged.
     */
    public class OtpTextWatcher implements TextWatcher {
        private int index;
        private String lastText = "";
        private boolean isFirst = false;
        private boolean isLast = false;

        OtpTextWatcher(int index) {
            this.index = index;

            // With six fields, index 0 is marked first only and index 5 last only.
            if (index == 0) {
                isFirst = true;
            } else if (index == otpFields.length - 1) {
                isLast = true;
            }
        }

        /**
         * Does nothing when no view has focus, so getWindowToken is never called on null.
         */
        private void hideKeyboard() {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        /**
         * True only when every field is non-blank after trimming.
         */
        private boolean allFilled() {
            for (EditText editText : otpFields) {
                if (editText.getText().toString().trim().length() == 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * In the last field with all six filled, focus is cleared and the keyboard hidden. If an
         * earlier field is still empty, focus stays on the last field.
         */
        private void moveFocusNext() {
            if (!isLast) {
                otpFields[index + 1].requestFocus();
            }

            // Kalau di kolom terakhir dan semua udah keisi → sembunyikan keyboard
            if (allFilled() && isLast) {
                otpFields[index].clearFocus();
                hideKeyboard();
            }
        }

        private void moveFocusPrevious() {
            if (!isFirst) {
                otpFields[index - 1].requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Captures only the newly inserted characters, trimmed. For example a field holding
            // "4" that gets "7" typed after it gives start 1 and count 1, so "7". A deletion gives
            // count 0, so "". Pasting "123456" captures all six.
            lastText = charSequence.subSequence(start, start + count).toString().trim();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String current = lastText;
            Log.d(TAG, "afterTextChanged: " + current.length());

            // Only the first character is kept: a pasted "123456" becomes "1", and the rest is not
            // spread into later fields.
            if (current.length() > 1) {
                current = String.valueOf(current.charAt(0));
            }

            // Biar gak looping terus
            otpFields[index].removeTextChangedListener(this);
            // The field is replaced by the new character, so typing into a filled field overwrites
            // the old digit: "4" followed by "7" leaves "7", with the cursor at the end.
            otpFields[index].setText(current);
            otpFields[index].setSelection(current.length());
            otpFields[index].addTextChangedListener(this);

            // One character moves focus forward. An empty result moves it back; that happens on a
            // deletion, and also when a typed space is trimmed away and the field is cleared.
            if (current.length() == 1) {
                moveFocusNext();
            } else if (current.length() == 0) {
                moveFocusPrevious();
            }
        }
    }
}
