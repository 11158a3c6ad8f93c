/*
 * Asks a server to send a one-time code to the phone number passed in the "msisdn" intent extra,
 * then collects that code in six one-character fields and posts it for verification. onCreate
 * wires every field to an OtpTextWatcher and a DeleteKeyListener that share the digitFields array
 * by index, so focus moves forward while typing and back when deleting. requestOtp runs once at
 * start and again from the resend button, and a 30-second CountDownTimer keeps resend disabled
 * after each request. verifyOtp signs the phone number plus the typed digits, and on a success
 * code it shows the server message and opens Login after three seconds.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

public class Register_otp extends AppCompatActivity {
    /**
     * Ordered by on-screen position; the index held by each watcher and key listener points into
     * this array. It must be assigned before any OtpTextWatcher is built, because that constructor
     * reads its length.
     */
    EditText[] digitFields;
    EditText otpDigit1;
    EditText otpDigit2;
    EditText otpDigit3;
    EditText otpDigit4;
    EditText otpDigit5;
    EditText otpDigit6;
    Button sendButton;
    Button resendButton;
    TextView phoneText;
    TextView countdownText;
    /**
     * greyColor marks the resend button while it is disabled, and whiteColor marks it once a
     * countdown has finished.
     */
    int greyColor = Color.parseColor("#6e6c69");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");
    Intent intent;
    ConnectivityManager connectivityManager;
    ProgressDialog progressDialog;
    private static final String TAG = Register_otp.class.getSimpleName();
    /**
     * Written by whichever response listener runs last and read only right after it is set, so the
     * two requests never rely on each other's value.
     */
    int successCode;
    String requestTag = "json_obj_req";
    /**
     * Built when the instance is constructed, by Base64-decoding the native getURL result and
     * appending the endpoint file name, so every request from this activity uses these fixed
     * strings.
     */
    private String registerOtpUrl= new String(Base64.decode(getURL(), Base64.DEFAULT)) + "register_otp.php";
    private String otpUrl= new String(Base64.decode(getURL(), Base64.DEFAULT)) + "otp.php";
    /**
     * Decoded once per instance and only ever appended to the text that is hashed, so the request
     * parameters carry the hash, not this value.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));
    public native String getURL();
    public native String getKey();

    static {
        // Static initialization finishes before any instance field initializer runs, so the
        // library is loaded by the time the getURL and getKey calls above execute.
        System.loadLibrary("keys");
    }

    /**
     * Posts the phone number, the entered digits and their hash in a single attempt. The server's
     * "success" field decides between moving on to Login and staying here with its message.
     */
    private void verifyOtp (final String msisdn, final String digits) {
        // A new dialog replaces the previous reference on each call, and hideProgress dismisses
        // only the one held at that moment.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Cek OTP ...");
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                registerOtpUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse:" + response);
                        hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or non-numeric "success" throws JSONException, which falls
                            // through to the error dialog below.
                            successCode = jsonObject.getInt("success");

                            if (successCode == 1) {
                                new MessageDialog().show(Register_otp.this, jsonObject.getString("message"));
                                // The 3000 ms delay keeps the message dialog on screen before the
                                // activity closes. finish() comes before startActivity, so Back
                                // from Login does not return to this screen.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        intent = new Intent(Register_otp.this, Login.class);
                                        finish();
                                        startActivity(intent);
                                    }
                                }, 3000);
                            } else {
                                new MessageDialog().show(Register_otp.this, jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            new MessageDialog().show(Register_otp.this, "Error is: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure or a 30-second timeout only shows a toast and removes the
                // spinner. The digits stay in place, so tapping send again repeats the request.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", msisdn);
                params.put("otp", digits);
                // The fields are joined before hashing, e.g. "0812" + "123456" + secretKey hashes
                // "0812123456" followed by the key.
                String signature = HashUtil.hash(msisdn+digits+secretKey);
                params.put("key", signature);
                return params;
            }
        };
        // 30000 ms timeout with 0 retries means exactly one attempt; the multiplier of 1 has no
        // effect when there are no retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // initial timeout duration
                0, // max number of retry attempts
                1 // back off multiplier
                // timeout retry
        ));
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }


    /**
     * Asks the server to send a code to this number. It is called on create and by the resend
     * button, and its only feedback is a toast.
     */
    private void requestOtp (final String msisdn) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get OTP ...");
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                otpUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse:" + response);
                        hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            successCode = jsonObject.getInt("success");
                            // Both branches show the server's message the same way, so the success
                            // code does not change what the user sees here.
                            if (successCode == 1) {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                            } else  {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();

                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp", msisdn);
                // Unlike verifyOtp, the hashed text has no digits: just the number followed by the
                // key.
                String signature = HashUtil.hash(msisdn+secretKey);
                params.put("key", signature);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // initial timeout duration
                0, // max number of retry attempts
                1 // back off multiplier
                // timeout retry
        ));
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Requires progressDialog to be non-null. It is only called from callbacks of requests whose
     * methods created the dialog first.
     */
    private void hideProgress() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {

        // The check keeps a second show() from running on a dialog that is already visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_otp);
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connection only produces a warning. The activity carries on, and requestOtp
        // then fails through its error listener.
        if (connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected()) {
            Toast.makeText(getApplicationContext(),"No Internet Connection", Toast.LENGTH_LONG).show();
        }

        Intent i = getIntent();
        // Declared final so that the click listeners below can capture the same number.
        final String msisdn = i.getStringExtra("msisdn");

        this.sendButton = (Button) findViewById(R.id.btn_kirim);
        this.resendButton = (Button) findViewById(R.id.btn_kirimulang);
        this.phoneText = (TextView) findViewById(R.id.txtmsisdn);
        this.countdownText = (TextView) findViewById(R.id.txtcountdown);
        otpDigit1 = (EditText) findViewById(R.id.et1);
        otpDigit2 = (EditText) findViewById(R.id.et2);
        otpDigit3 = (EditText) findViewById(R.id.et3);
        otpDigit4 = (EditText) findViewById(R.id.et4);
        otpDigit5 = (EditText) findViewById(R.id.et5);
        otpDigit6 = (EditText) findViewById(R.id.et6);
        // Built before the watchers on the next lines, which read digitFields.length in their
        // constructor.
        digitFields = new EditText[]{otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6};
        otpDigit1.addTextChangedListener(new OtpTextWatcher(0));
        otpDigit2.addTextChangedListener(new OtpTextWatcher(1));
        otpDigit3.addTextChangedListener(new OtpTextWatcher(2));
        otpDigit4.addTextChangedListener(new OtpTextWatcher(3));
        otpDigit5.addTextChangedListener(new OtpTextWatcher(4));
        otpDigit6.addTextChangedListener(new OtpTextWatcher(5));
        otpDigit1.setOnKeyListener(new DeleteKeyListener(0));
        otpDigit2.setOnKeyListener(new DeleteKeyListener(1));
        otpDigit3.setOnKeyListener(new DeleteKeyListener(2));
        otpDigit4.setOnKeyListener(new DeleteKeyListener(3));
        otpDigit5.setOnKeyListener(new DeleteKeyListener(4));
        otpDigit6.setOnKeyListener(new DeleteKeyListener(5));


        this.phoneText.setText(msisdn);
        // The first code is requested at once, so resend starts disabled and grey until the timer
        // started at the end of onCreate finishes.
        requestOtp(msisdn);
        this.resendButton.setEnabled(false);
        this.resendButton.setTextColor(greyColor);

        this.sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty fields add nothing, so with "1", "2", "3" and three empty fields the
                // string "123" is sent unchanged.
                String digits = otpDigit1.getText().toString() + otpDigit2.getText().toString() + otpDigit3.getText().toString() + otpDigit4.getText().toString() + otpDigit5.getText().toString() + otpDigit6.getText().toString();
                verifyOtp(msisdn, digits);
            }
        });

        this.resendButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Sends a new request, locks the button again and starts a fresh 30-second
                // countdown that rewrites the same text view.
                requestOtp(msisdn);
                resendButton.setEnabled(false);
                resendButton.setTextColor(greyColor);
                new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Integer division turns the remaining time into whole seconds, e.g. 29998
                        // ms shows 29.
                        countdownText.setText("Sisa waktu: " + millisUntilFinished / 1000);
                    }
                    public void onFinish() {
                        countdownText.setText("Sisa waktu: 0");
                        resendButton.setEnabled(true);
                        resendButton.setTextColor(whiteColor);
                    }
                }.start();
            }
        });
        // The initial countdown that covers the request sent on create. When it finishes, resend
        // becomes enabled and turns white.
        new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText("Sisa waktu: " + millisUntilFinished / 1000);
            }
            public void onFinish() {
                countdownText.setText("Sisa waktu: 0");
                resendButton.setEnabled(true);
                resendButton.setTextColor(whiteColor);
            }
        }.start();
    }

    /**
     * Handles delete presses on a field that is already empty, where no text change reaches the
     * watcher, by moving focus to the previous field.
     */
    public class DeleteKeyListener implements View.OnKeyListener {

        private int index;
        DeleteKeyListener(int index) {
            this.index = index;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // For example, pressing delete on an empty fourth field (index 3) focuses index 2,
                // while index 0 keeps focus. Returning false lets the field still process the key.
                if (digitFields[index].getText().toString().isEmpty() && index != 0) {
                    digitFields[index - 1].requestFocus();
                }
            }
            return false;
        }
    }

    /**
     * Keeps each field to at most one character and moves focus forward after a character is
     * entered and backward after it is cleared.
     */
    public class OtpTextWatcher implements TextWatcher {

        /**
         * Index 0 sets firstField and the last index sets lastField. These guard moveNext and
         * movePrevious against stepping outside the array.
         */
        private boolean firstField = false;
        private boolean lastField = false;
        private int index;
        private String previousText = "";

        OtpTextWatcher(int index) {
            this.index = index;
            if (index == 0) {
                firstField = true;
            } else if (index == digitFields.length - 1) {
                lastField = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Captures only the characters just inserted. Typing "7" into a field holding "3"
            // gives s = "37", start 1, count 1, so the result is "7"; a deletion has count 0 and
            // gives "".
            String inputText = s.subSequence(start, start + count).toString().trim();
            previousText = inputText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Uses the inserted text rather than the whole field, so the new key replaces the old
            // digit instead of being added to it.
            String inputText = previousText;
            Log.d(TAG, "afterTextChanged: " + inputText);
            //handle multiple digit input to 1 digit only
            if (inputText.length() > 1) {
                // A paste such as "1234" keeps only "1" in this field.
                inputText = String.valueOf(inputText.charAt(0));
            }

            // The listener is detached around setText so this watcher is not re-entered by its own
            // change, then attached again for the user's next edit.
            digitFields[index].removeTextChangedListener(this);
            digitFields[index].setText(inputText);
            digitFields[index].setSelection(inputText.length());
            digitFields[index].addTextChangedListener(this);

            // One character moves focus forward and an empty result moves it back; the length
            // cannot exceed one at this point.
            if (inputText.length() == 1) {
                moveNext();
            } else if (inputText.length() == 0) {
                movePrevious();
            }
        }

        private void hideKeyboard() {

            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        /**
         * Trims each field, so whitespace-only content counts as empty.
         */
        private boolean allDigitsFilled() {
            for (EditText e : digitFields) {
                if (e.getText().toString().trim().length() == 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Focuses the next field, or on the last field clears focus and hides the keyboard once
         * all six fields hold a character.
         */
        private void moveNext() {
            if (!lastField) {
                digitFields[index + 1].requestFocus();
            }
            if (allDigitsFilled() && lastField) {
                digitFields[index].clearFocus();
                hideKeyboard();
            }
        }

        /**
         * Does nothing on the first field, since there is no index -1.
         */
        private void movePrevious() {
            if (!firstField) {
                digitFields[index - 1].requestFocus();
            }
        }
    }
}
