/*
 * Runs PLN postpaid payment in two rounds through transaksi.php: inquiry posts pcode "CEKPLNE"
 * with action "INQ", and pay posts "PLNE" with action "PAY" and the bill's customer name.
 * PaymentResponseListener handles the replies and, on rc "00", waits ten seconds through
 * PaymentCountdownTimer. It then either calls requestBill, which fetches the bill from
 * gettagihan.php and shows the pay button on success, or opens the receipt screen. Those classes
 * use this activity's package-private fields and progress methods, and the cancel listener is the
 * shared reset.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostpaidPln extends android.support.v7.app.AppCompatActivity {

    private static final String TAG = Login.class.getSimpleName();

    TextView tvDetail;
    SharedPreferences prefs;
    /**
     * Replaced on each request by requestBill and sendPayment; showProgress and hideProgress,
     * which the listener and timer classes also call, need it set.
     */
    ProgressDialog progressDialog;
    /**
     * PaymentCountdownTimer reads this for the receipt's IDPEL, so the field still has to hold the
     * customer ID when a payment's countdown ends.
     */
    EditText etCustomerId;
    Button btnInquiry;
    Button btnPay;
    Button btnCancel;
    Switch favoriteSwitch;
    /**
     * Filled from "nama" by requestBill and sent as "nama" by the pay button; it is null until a
     * bill reply has been parsed.
     */
    public String customerName;
    String favorite;
    String kode;
    /**
     * Both this and errorMessage are written by PaymentResponseListener from the reply's "rc" and
     * "message".
     */
    String responseCode;
    String errorMessage;
    String detailText;
    String status;
    /**
     * The base address comes from the native getURL, Base64-decoded, plus the script name;
     * urlPayment shares it, and secretKey is only mixed into tokens.
     */
    private String urlInquiry = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "gettagihan.php";
    private String urlPayment = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    /**
     * Loads the native library at class initialization, before the field initializers above call
     * getURL and getKey.
     */
    static
    {
        System.loadLibrary("keys");
    }

    int greenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int textColor = Color.parseColor("#FFFFFF");
    Handler delay = new Handler();
    String requestTag = "json_obj_req";

    // Inquiry
    final String requestBill(final String msisdn) {
        // Opens a new progress dialog each time; the timer's onFinish hides the previous one just
        // before calling here.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Tagihan ...");
        showProgress();

        // Requesting Inquiry Data
        final Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlInquiry, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //response
                hideProgress();

                Log.d(TAG, "onResponse: " + response);

                JSONObject jsondatanya;

                try {

                    jsondatanya = new JSONObject(response);
                    // success, kode and nama are all read before any check, so a reply missing any
                    // one of them goes to the catch, even a failing reply.
                    status = jsondatanya.getString("success");
                    kode = jsondatanya.getString("kode");
                    customerName = jsondatanya.getString("nama");

                    if (status.equals("1")) {
                        // Pipes become line breaks, e.g. "A|B|C" shows as three lines in tvDetail,
                        // which scrolls thanks to the movement method set in onCreate.
                        detailText = jsondatanya.getString("sn").replace("|", "\r\n");

                        // kode "00" marks a payable bill, so the details and the pay button are
                        // shown; otherwise the sn text becomes the message and the form is reset.
                        if (kode.equals("00")) {
                            tvDetail.setText(detailText);
                            tvDetail.setVisibility(View.VISIBLE);

                            btnInquiry.setVisibility(View.GONE);

                            btnPay.setVisibility(View.VISIBLE);

                        } else {

                            btnInquiry.setVisibility(View.GONE);
                            btnPay.setVisibility(View.GONE);

                            MessageDialog msg = new MessageDialog();
                            msg.show(PostpaidPln.this, detailText);

                            // The reset makes the inquiry button visible again, undoing the GONE
                            // set just above.
                            btnCancel.callOnClick();
                        }
                    } else {

                        // Any success value other than "1" is reported as a timeout.
                        MessageDialog msg = new MessageDialog();
                        msg.show(PostpaidPln.this, "Koneksi Timeout, Silakan Ulangi");
                        btnCancel.callOnClick();
                    }
                } catch (JSONException e) {
                    new MessageDialog().show(PostpaidPln.this, "Error is: " + e.getMessage());
                    btnCancel.callOnClick();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //error
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                //send post back to server
                Map<String, String> param = new HashMap<String, String>();
                // Here msisdn is the customer ID that PaymentResponseListener kept from the
                // inquiry.
                param.put("msisdn", msisdn);
                param.put("kategori", "PLN Postpaid");

                return param;
            }
        };

        // Uses a 30-second timeout and one retry, so a slow bill request can be sent twice.
        jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, requestTag);

        // The reply has not arrived at this point, so the value returned is whatever an earlier
        // bill reply left, or null on the first call; the timer does not use it.
        return status;
    }

    /**
     * Package-private and final so PaymentResponseListener and PaymentCountdownTimer can call
     * them; the isShowing checks let the timer call showProgress on every tick without effect once
     * the dialog is up.
     */
    final void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    final void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void setupListeners() {
        // Proses Inquiry
        btnInquiry.setOnClickListener(new View.OnClickListener() {
            // Reads the switch label and the stored user data the same way pay does; the token
            // joins "CEKPLNE", the ID, the user id and the key before hashing.
            @Override
            public void onClick(View view) {
                    String msisdn = etCustomerId.getText().toString();
                    boolean isActive = favoriteSwitch.isChecked();

                if (isActive) {
                    favorite = favoriteSwitch.getTextOn().toString();
                } else {
                    favorite = favoriteSwitch.getTextOff().toString();
                }

                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                String iduser = prefs.getString("id", null);
                String nohp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                String token = HashUtil.hash("CEKPLNE" + msisdn + iduser + secretKey);

                // Both checks test for an empty field; a blank ID gets a prompt and no request.
                if (!msisdn.isEmpty() && !msisdn.equals("")) {
                    // Action "INQ" makes the countdown end in requestBill, and nama is sent empty.
                    sendPayment("CEKPLNE", msisdn, iduser, token, "INQ", nohp, deviceid, favorite, "");
                } else {
                    MessageDialog msg = new MessageDialog();
                    msg.show(PostpaidPln.this, "SILAHKAN MASUKKAN ID PELANGGAN");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            // Restores the starting layout: empty ID, hidden details, inquiry shown, pay gone,
            // switch off. The reply handlers call it after every failure.
            @Override
            public void onClick(View view) {
                etCustomerId.setText("");
                tvDetail.setText("");
                tvDetail.setVisibility(View.INVISIBLE);

                btnInquiry.setVisibility(View.VISIBLE);

                btnPay.setVisibility(View.GONE);

                favoriteSwitch.setChecked(false);
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            // Pay has no empty check, since it is visible only after a bill with kode "00"; it
            // sends whatever ID is in the field now, even if it was edited after the inquiry.
            @Override
            public void onClick(View view) {
                String msisdn = etCustomerId.getText().toString();
                boolean isActive = favoriteSwitch.isChecked();

                if (isActive) {
                    favorite = favoriteSwitch.getTextOn().toString();
                } else {
                    favorite = favoriteSwitch.getTextOff().toString();
                }

                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                String iduser = prefs.getString("id", null);
                String nohp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                // Same token layout as inquiry, with the "PLNE" code in front.
                String token = HashUtil.hash("PLNE" + msisdn + iduser + secretKey);

                // Action "PAY" makes the countdown end in the receipt screen rather than another
                // bill request.
                sendPayment("PLNE", msisdn, iduser, token, "PAY", nohp, deviceid, favorite, customerName);
            }
        });
    }

    // Inquiry or payment transaction
    public void sendPayment(final String pcode, final String msisdn, final String idmitra, final String token, final String action, final String nomorhp, final String deviceid, final String fav, final String nama) {
        // Each call opens a new dialog; replies go to PaymentResponseListener, which keeps action
        // and msisdn for the countdown that follows a "00".
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Transaksi PLN ...");
        showProgress();

        // Requesting Payment Data
        final Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlPayment, new PaymentResponseListener(this, action, msisdn), new Response.ErrorListener() {
            // A network error only shows a toast and hides the spinner; the form is kept, so the
            // same button can be pressed again.
            @Override
            public void onErrorResponse(VolleyError error) {

                //error
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                //send post back to server
                Map<String, String> param = new HashMap<String, String>();
                param.put("pcode", pcode);
                param.put("msisdn", msisdn);
                param.put("idmitra", idmitra);
                param.put("token", token);
                param.put("nomorhp", nomorhp);
                param.put("deviceid", deviceid);
                param.put("fav", fav);
                param.put("kategori", "PLN POSTPAID");
                param.put("nama", nama);

                return param;
            }
        };

        // With zero retries, an inquiry or payment is posted at most once per press.
        jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, requestTag);
    }

    /**
     * Native methods from the "keys" library; the field initializers Base64-decode what they
     * return.
     */
    public native String getURL();

    public native String getKey();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postpaidpln);

        ProgressBar bar = (ProgressBar) findViewById(R.id.pBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pembayaran Tagihan PLN");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        etCustomerId = (EditText) findViewById(R.id.txt_nomor);
        tvDetail = (TextView) findViewById(R.id.txt_keterangan);
        // Scrolling lets multi-line bill details fit in the view.
        tvDetail.setMovementMethod(new ScrollingMovementMethod());
        btnInquiry = (Button) findViewById(R.id.btn_proses);
        btnPay = (Button) findViewById(R.id.btn_bayar);
        btnCancel = (Button) findViewById(R.id.btn_batal);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        String msisdn = getIntent().getStringExtra("msisdn");

        // Only prefills the field; no request is sent until the inquiry button is pressed.
        if (msisdn != null) {
            etCustomerId.setText(msisdn);
            etCustomerId.setSelection(etCustomerId.getText().length());
        }

        // Starts hidden; only a bill with kode "00" makes it visible.
        tvDetail.setVisibility(View.INVISIBLE);

        // Called after every view lookup, because each listener dereferences these fields.
        setupListeners();
    }
}
