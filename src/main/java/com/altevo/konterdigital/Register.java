/*
 * Collects a new partner's name, phone, email, PIN twice and an optional referral, then posts them
 * to the registration endpoint. A tap on register checks, in this order, that both trimmed PINs
 * are six characters long, that the terms box is ticked and that a network is connected. The
 * request carries a key hashed from name, phone and the secret key. A numeric success of 1 opens
 * Register_otp with the phone number; any other reply shows the server's message. The login button
 * leaves for Login.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    static {
        // Loaded at class initialisation so the native getters can be called by the instance field
        // initialisers that follow.
        System.loadLibrary("keys");
    }

    public native String getKey();
    public native String getURL();

    /**
     * Each endpoint is the Base64-decoded native base address with a file name appended.
     */
    private String registerUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "register2.php";
    private String otpUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "otp.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    /**
     * Obtained in onCreate and queried again on each register tap.
     */
    ConnectivityManager connectivityManager;

    EditText nameInput;
    EditText phoneInput;
    EditText emailInput;
    EditText pinInput;
    EditText confirmPinInput;
    EditText referralInput;

    CheckBox termsCheckBox;

    ProgressDialog progressDialog;

    Button registerButton;
    Button loginButton;
    Intent loginIntent;

    TextView termsText;

    /**
     * Read with getInt, so a missing or non-numeric "success" raises JSONException, which is shown
     * in the error dialog.
     */
    int successCode;

    int whiteColor = Color.parseColor("#FFFFFF");
    int accentColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    String requestTag = "json_obj_req";

    /**
     * Both PINs are sent as entered; this screen checks only their trimmed lengths, not that they
     * match.
     */
    private void sendRegistration(final String name, final String phone, final String email, final String pin, final String confirmPin, final String referral){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Register ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, registerUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    successCode = jObj.getInt("success");
                    if (successCode == 1) {
                        // The OTP screen receives the phone field's text at response time. This
                        // screen stays open underneath it.
                        Intent intent = new Intent(getApplicationContext(), Register_otp.class);
                        intent.putExtra("msisdn", phoneInput.getText().toString());
                        startActivity(intent);
                    }
                    else
                    {
                        new MessageDialog().show(Register.this, jObj.getString("message"));
                    }
                } catch (JSONException je) {
                    new MessageDialog().show(Register.this, "Error is: " + je.getMessage());
                    je.printStackTrace();
                }
            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // With zero retries, a single failure ends the attempt and the form keeps
                        // its values.
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        hideProgress();
                    }
                })
        {
            // Posting parameters
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("nama", name);
                params.put("nohp", phone);
                params.put("email", email);
                params.put("pin", pin);
                params.put("confirm_pin", confirmPin);
                params.put("referal", referral);
                // Hash input is name, then phone, then secret key. Changing either field or the
                // order changes the key.
                params.put("key", HashUtil.hash(name+phone+secretKey));
                return params;
            }
        };

        // http request policy
        int socketTimeout = 30000;
        // One attempt with a 30000 ms timeout, so a registration is never resubmitted by Volley.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        strReq.setRetryPolicy(policy);

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    /**
     * Guarded so repeated calls from the response and error paths do no harm.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // Check Internet connection
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // At startup the check only warns and does not block the form; the register tap checks
        // again. A null network info short-circuits before isAvailable is called.
        if ((connectivityManager.getActiveNetworkInfo() == null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected())) {
            Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pendaftaran Mitra KonterDigital");
        toolbar.setTitleTextColor(whiteColor);
        toolbar.setSubtitleTextColor(whiteColor);

        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);
        nameInput = (EditText) findViewById(R.id.txt_nama);
        phoneInput = (EditText) findViewById(R.id.txt_nohp);
        emailInput = (EditText) findViewById(R.id.txt_email);
        pinInput = (EditText) findViewById(R.id.txt_pin);
        confirmPinInput = (EditText) findViewById(R.id.txt_confirm_pin);
        referralInput = (EditText) findViewById(R.id.txt_referal);
        termsCheckBox = (CheckBox) findViewById(R.id.checkBoxSK);

        termsText = (TextView) findViewById(R.id.tv_sk);
        termsText.setText(Html.fromHtml("Saya setuju dengan <a href='https://vendor.example/syarat_ketentuan.html'>SYARAT DAN KETENTUAN</a>"));
        // Needed for the anchor in the HTML text to respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginIntent = new Intent(Register.this, Login.class);
                // finish only marks this screen for closing, so the next line still launches
                // Login, and Register is left off the back stack.
                finish();
                startActivity(loginIntent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = nameInput.getText().toString();
                String phone = phoneInput.getText().toString();
                String email = emailInput.getText().toString();
                String pin = pinInput.getText().toString();
                String confirmPin = confirmPinInput.getText().toString();
                String referral = referralInput.getText().toString();

                // Only the trimmed length is checked, but the untrimmed text is sent. For example,
                // " 123456" passes with its leading space, while "12345 " trims to 5 and is
                // rejected.
                if (pin.trim().length() != 6 || confirmPin.trim().length() != 6) {
                    new MessageDialog().show(Register.this, "PIN harus 6 digit angka");
                    return;
                }

                if (termsCheckBox.isChecked()){
                    // Rechecked at tap time because the connection may have changed since
                    // onCreate.
                    if (connectivityManager.getActiveNetworkInfo()==null || !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected()) {
                        Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                else
                {
                    sendRegistration(name, phone, email, pin, confirmPin, referral);
                }
                }
                else
                {
                    new MessageDialog().show(Register.this, "Untuk menggunakan aplikasi ini, Anda harus CENTANG setuju dengan Syarat dan Ketentuan");
                }
            }
        });
    }
}
