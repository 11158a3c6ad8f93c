/*
 * Pay-TV bill screen where the user picks a product, enters a customer ID, runs an inquiry and
 * then pays. The proses button posts an "INQ" transaction through sendTransaction;
 * TransactionListener and PaymentCountdown then call checkBill, which fetches the bill text and
 * swaps proses for bayar. The bayar button posts a "PAY" transaction, and its success path opens
 * the receipt screen. Each request creates a new shared progressDialog. Fields such as produkName,
 * responseCode and success are shared state: listeners write them and button handlers read them.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class tvberbayar extends android.support.v7.app.AppCompatActivity {

    // native library that provides getURL() and getKey()
    static {System.loadLibrary("keys");}

    /**
     * Both endpoints share the base from getURL(), Base64-decoded when the activity is
     * constructed. The static block has already loaded the native library, because static
     * initialisers run before instance initialisers.
     */
    private String inquiryUrl = new String(Base64.decode(getURL(),Base64.DEFAULT)) + "gettagihan.php";
    private String paymentUrl = new String(Base64.decode(getURL(),Base64.DEFAULT)) + "transaksi.php";
    public native String getURL();

    /**
     * The decoded key is appended last to each token hashed by the proses and bayar handlers.
     */
    private String key = new String(Base64.decode(getKey(), Base64.DEFAULT));
    public native String getKey();

    /**
     * Set by the radio group listener. produkName stays null until a product is chosen, which the
     * proses handler checks.
     */
    int selectedRadioId;
    /**
     * TransactionListener writes responseCode and responseMessage; the checkBill reply writes
     * success, kode and sn.
     */
    String produkName, kode, success, sn, responseCode, responseMessage;

    SharedPreferences prefs;
    /**
     * Replaced by a new dialog at the start of each request, so hideProgress and showProgress act
     * on the most recent one.
     */
    ProgressDialog progressDialog;

    EditText nomorField;
    Button prosesButton, bayarButton, batalButton;
    TextView detailText;
    RadioGroup produkGroup;
    RadioButton selectedRadio;

    int greenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");
    Handler handler = new Handler();

    String tag_json_obj = "json_obj_req";

    /**
     * Posts the customer ID to the inquiry endpoint; the reply handler later shows the bill and
     * the bayar button. The request is queued asynchronously, so the returned success field is
     * read before this request's reply is handled.
     */
    final String checkBill(final String msisdn){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Tagihan ...");
        showProgress();

        Request<String> postRequest = new StringRequest(Request.Method.POST, inquiryUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    hideProgress();
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        success = jsonObj.getString("success");
                        kode = jsonObj.getString("kode");

                        // success "1" means the inquiry was answered. A kode of "00" then means a
                        // bill was found; any other kode shows sn as the message. A success other
                        // than "1" is reported as a timeout.
                        if (success.equals("1") ){
                            // Pipe separators become line breaks, so "A|B" is displayed as two
                            // lines.
                            sn = jsonObj.getString("sn").replace("|","\r\n");
                            if (kode.equals("00")){
                                detailText.setText(sn);
                                detailText.setVisibility(View.VISIBLE);
                                prosesButton.setVisibility(View.GONE);
                                bayarButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                prosesButton.setVisibility(View.GONE);
                                bayarButton.setVisibility(View.GONE);
                                MessageDialog alert = new MessageDialog();
                                alert.show(tvberbayar.this,sn);
                                // Resets the form through batal's click handler.
                                batalButton.callOnClick();
                            }
                        }
                        else {
                            MessageDialog alert = new MessageDialog();
                            alert.show(tvberbayar.this, "Koneksi Timeout, Silakan Ulangi");
                            batalButton.callOnClick();
                        }
                    } catch (JSONException e) {
                        new MessageDialog().show(tvberbayar.this, "Error is: " + e.getMessage());
                        batalButton.callOnClick();
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        ) {
            // These pairs are sent as the POST form body.
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                params.put("kategori", "TV Berbayar");
                return params;
            }
        };

        // 30 s timeout, one retry, backoff multiplier 1.
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1));
        AppController.getInstance().addToRequestQueue(postRequest, tag_json_obj);
        return success;
    }

    /**
     * Both guard on isShowing, so the countdown's per-tick showProgress doesn't stack dialogs.
     * progressDialog must already have been created by a request method.
     */
    final void hideProgress(){if (progressDialog.isShowing()) progressDialog.dismiss();}
    final void showProgress(){if(!progressDialog.isShowing()) progressDialog.show();}

    public void setupButtons(){
        prosesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The inquiry product code is the product name prefixed with "CEK"; bayar sends
                // the plain name.
                String pcode = "CEK" + produkName;
                String msisdn = nomorField.getText().toString();

                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String idmitra = prefs.getString("id", null);
                String nomorhp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                // The token hashes pcode, customer ID, the stored id and key, concatenated in that
                // order.
                String token = HashUtil.hash(pcode + msisdn + idmitra + key);

                // The customer ID is checked before the product, so when both are missing only the
                // ID message appears.
                if (msisdn.isEmpty() || msisdn.equals("")){
                    MessageDialog alert = new MessageDialog();
                    alert.show(tvberbayar.this, "SILAHKAN MASUKKAN ID PELANGGAN");
                }
                else if (produkName == null) new MessageDialog().show(tvberbayar.this, "SILAHKAN PILIH PRODUK");
                else sendTransaction(pcode,msisdn,idmitra,token,"INQ",nomorhp,deviceid);
            }
        });

        batalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nomorField.setText("");
                detailText.setText("");
                // INVISIBLE keeps the text area's layout space, while bayar is removed with GONE.
                detailText.setVisibility(View.INVISIBLE);
                prosesButton.setVisibility(View.VISIBLE);
                bayarButton.setVisibility(View.GONE);
            }
        });

        bayarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pcode = produkName;
                String msisdn = nomorField.getText().toString();

                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String idmitra = prefs.getString("id", null);
                String nomorhp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                String token = HashUtil.hash(pcode + msisdn + idmitra + key);

                // Sends "PAY"; on rc "00" the countdown then opens the receipt instead of checking
                // the bill.
                sendTransaction(pcode,msisdn,idmitra,token,"PAY",nomorhp,deviceid);
            }
        });
    }

    /**
     * Posts to the payment endpoint. transactionType is not sent to the server; it only decides
     * what TransactionListener and PaymentCountdown do after success.
     */
    public void sendTransaction(final String pcode, final String msisdn, final String idmitra,
                  final String token, final String transactionType, final String nomorhp, final String deviceid){
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi TV ...");
        showProgress();

        Request<String>  postRequestTransaction = new StringRequest(Request.Method.POST, paymentUrl,
            new TransactionListener(this,transactionType,msisdn),
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        ){
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", token);
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                return params;
            }
        };

        // Zero retries, so a timed-out payment is not resent automatically.
        postRequestTransaction.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1));
        AppController.getInstance().addToRequestQueue(postRequestTransaction, tag_json_obj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvberbayar);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pembayaran Tagihan TV");

        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon closes this screen.
                finish();
            }
        });

        toolbar.setTitleTextColor(whiteColor);
        toolbar.setSubtitleTextColor(whiteColor);

        nomorField = (EditText) findViewById(R.id.txt_nomor);
        detailText = (TextView) findViewById(R.id.txt_keterangan);
        detailText.setMovementMethod(new ScrollingMovementMethod());
        prosesButton = (Button) findViewById(R.id.btn_proses);
        bayarButton = (Button) findViewById(R.id.btn_bayar);
        batalButton = (Button) findViewById(R.id.btn_batal);
        produkGroup = (RadioGroup) findViewById(R.id.rg_produk);

        produkGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Reads the checked button from the group and takes its label as
                        // produkName.
                        selectedRadioId = produkGroup.getCheckedRadioButtonId();
                        selectedRadio = (RadioButton) findViewById(selectedRadioId);
                        produkName = selectedRadio.getText().toString();
                    }
                }
        );

        // Hidden until an inquiry returns a bill.
        detailText.setVisibility(View.INVISIBLE);
        // Must run after the findViewById calls, because it calls setOnClickListener on the button
        // fields.
        setupButtons();
    }
}
