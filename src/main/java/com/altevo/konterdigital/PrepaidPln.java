/*
 * Lets a partner buy a prepaid electricity token for a customer number. When the number field
 * holds 11 or more characters, or a number arrives as the "msisdn" extra, fetchCategory posts
 * category "PLN" with the stored partner id. A JSON array whose first element has success "1" goes
 * to loadDenomList, which fills three parallel arrays and the list. Tapping a row opens a
 * confirmation dialog, and confirming hashes a token and calls sendTransaction. On rc "00" a
 * 10-second timer opens Struk; otherwise the server message is shown and the form is reset through
 * the cancel button. Both requests share progressDialog and prefs.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidPln extends AppCompatActivity {

    /**
     * Log lines from this screen carry Login's simple name as their tag.
     */
    private static final String logTag = Login.class.getSimpleName();

    /**
     * Shared by both requests. fetchCategory creates it once and reuses it, while sendTransaction
     * replaces it on every call. hideProgress and showProgress assume it is non-null.
     */
    ProgressDialog progressDialog;
    Switch favoriteSwitch;
    String responseCode;
    String responseMessage;
    ListView denomList;
    Button cancelButton;

    static {
        // Runs at class initialisation, before any instance field initialiser calls the native
        // getURL or getKey below.
        System.loadLibrary("keys");
    }

    public native String getURL();
    public native String getKey();

    /**
     * The base address comes Base64-decoded from the native getURL, with the endpoint name
     * appended. It is computed once per instance, during construction.
     */
    private String categoryUrl=new String(Base64.decode(getURL(), Base64.DEFAULT)) +"hargakategori.php";
    private String transactionUrl=new String(Base64.decode(getURL(), Base64.DEFAULT)) +"transaksi.php";
    /**
     * Used only as the last part of the transaction token's hash input and never sent as a
     * parameter.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    String requestTag = "json_obj_req";
    SharedPreferences prefs;
    EditText numberInput;
    String successFlag;
    /**
     * Parallel arrays: index i of each describes the same product. They are rebuilt on every
     * successful category fetch.
     */
    String[] productIds;
    String[] productNames;
    String[] productPrices;

    /**
     * Parsed once per instance. White is applied to the toolbar title and subtitle.
     */
    int accentColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");

    /**
     * The isShowing guard makes repeated calls harmless, so the success, error and timer paths can
     * all call it.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * The guard stops a dialog that is already visible from being shown again. This matters
     * because the countdown timer calls this once a second.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * Clears the number, the favourite switch and the list adapter. sendTransaction also triggers
     * it through callOnClick after a failed transaction. Clearing the text fires the TextWatcher,
     * but an empty field is below 11 characters, so no fetch starts.
     */
    public void setupCancelButton() {
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                numberInput.setText("");
                favoriteSwitch.setChecked(false);
                // Looked up again here because denomList is still null if no list has been loaded
                // yet.
                denomList = (ListView)findViewById(R.id.ListDenom);
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Every array element, including the first one that fetchCategory already checked for success,
     * must carry idproduk, namaproduk and harga. A missing key throws before the adapter is set,
     * so the previous list stays on screen and a toast shows the error.
     */
    public void loadDenomList(String response) {
        try {
            JSONArray jArr = new JSONArray(response);
            this.productIds = new String[jArr.length()];
            this.productNames = new String[jArr.length()];
            this.productPrices = new String[jArr.length()];
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jobjAll = jArr.getJSONObject(i);
                String prodId = jobjAll.getString("idproduk");
                String prodName = jobjAll.getString("namaproduk");
                String prodPrice = jobjAll.getString("harga");
                productIds[i] = prodId;
                productNames[i] = prodName;
                productPrices[i] = prodPrice;
            }
            DenomAdapter denomAdapter;
            denomList = (ListView)findViewById(R.id.ListDenom);
            denomAdapter = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);
            denomList.setAdapter(denomAdapter);
            // A new listener is attached on each load. It reads the tapped row's displayed text
            // rather than the arrays.
            denomList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // ListView only holds child views for visible rows, so the adapter position is
                    // converted to a child index. For example, position 7 with first visible
                    // position 5 gives child 2.
                    TextView idTextView = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item);//Find child
                    TextView descTextView = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item2);//Find child
                    TextView priceTextView = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item3);//Find child

                    // Captured when the row is tapped, so the number sent is the field's value at
                    // that moment, even if it is edited before confirming.
                    String msisdn = numberInput.getText().toString();
                    final String kodeproduk = idTextView.getText().toString();
                    String namaproduk = descTextView.getText().toString();
                    String hargaproduk = priceTextView.getText().toString();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PrepaidPln.this);
                    View dialogView;
                    TextView txtVw, textMsisdn, textKodeProduk, textNamaProduk, textHargaProduk;
                    Button btnProses, btnBatal;
                    dialogView = PrepaidPln.this.getLayoutInflater().inflate(R.layout.dialog_trx, null);
                    txtVw = (TextView) dialogView.findViewById(R.id.ask);
                    txtVw.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    textMsisdn = (TextView) dialogView.findViewById(R.id.msisdn);
                    textMsisdn.setText(msisdn);
                    textKodeProduk = (TextView) dialogView.findViewById(R.id.kodeproduk);
                    textKodeProduk.setText(kodeproduk);
                    textNamaProduk = (TextView) dialogView.findViewById(R.id.namaproduk);
                    textNamaProduk.setText(namaproduk);
                    textHargaProduk = (TextView) dialogView.findViewById(R.id.hargaproduk);
                    textHargaProduk.setText(hargaproduk);
                    btnProses = (Button) dialogView.findViewById(R.id.btn_dialog_proses);
                    btnBatal = (Button) dialogView.findViewById(R.id.btn_dialog_batal);

                    // Not cancelable, so only the process and cancel buttons can close it.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setView(dialogView);
                    final AlertDialog ad = alertDialogBuilder.create();
                    btnBatal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ad.dismiss();
                        }
                    });
                    btnProses.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String fav;
                            // The value sent as fav is the switch's on or off label text, not a
                            // boolean.
                            if (favoriteSwitch.isChecked()) {
                                fav = favoriteSwitch.getTextOn().toString();
                            }
                            else {
                                fav = favoriteSwitch.getTextOff().toString();
                            }
                            // Read at confirm time. A key missing from preferences comes back as
                            // null.
                            prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                            final String idmitra = prefs.getString("id", null);
                            final String nomorhp = prefs.getString("nohp", null);
                            final String deviceid = prefs.getString("deviceid", null);
                            // The token hashes the product code, number, partner id and secret key
                            // joined in that order. Changing the order or any part changes the
                            // token.
                            String token = HashUtil.hash(kodeproduk + msisdn + idmitra + secretKey);
                            sendTransaction(kodeproduk, msisdn, idmitra, token, nomorhp, deviceid, fav);
                            // sendTransaction only queues the request, so the dialog closes before
                            // any response arrives.
                            ad.dismiss();
                        }
                    });
                    ad.show();
                }
            });
        }
        catch (JSONException je){
            Toast.makeText(getApplicationContext(), "Error is: " + je.getMessage(), Toast.LENGTH_SHORT).show();
            je.printStackTrace();
        }
    }

    public void fetchCategory(final String category){
        // Created only on the first fetch; later fetches reuse it unless sendTransaction has
        // replaced it.
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        StringRequest strReq = new StringRequest(Request.Method.POST, categoryUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONArray jArr = new JSONArray(response);
                    // Only the first element's success flag is checked. An empty array throws
                    // here, and the catch shows a toast instead of loading an empty list.
                    JSONObject jobj = jArr.getJSONObject(0);
                    successFlag = jobj.getString("success");
                    if (successFlag.equals("1")) {
                        loadDenomList(response);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Kategori tidak ditemukan", Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException je) {
                    Toast.makeText(getApplicationContext(), "Error is: " + je.getMessage(), Toast.LENGTH_SHORT).show();
                    je.printStackTrace();
                }
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network failure leaves any existing list and input in place.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        })
        {
            // Menambahkan parameters post
            @Override
            protected Map<String, String> getParams()
            {
                // Volley calls this when building the request body, so the partner id is read at
                // send time, not when fetchCategory was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("kategori", category);
                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                final String id = prefs.getString("id", null);
                params.put("idmitra", id);
                return params;
            }
        };

        // http request policy
        int socketTimeout = 30000;
        // Initial timeout of 30000 ms, one retry and backoff multiplier 1. Volley's backoff adds
        // timeout times multiplier, so the retry waits 60000 ms, for at most two attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        strReq.setRetryPolicy(policy);

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    public void sendTransaction(final String pcode, final String msisdn, final String idmitra, final String token, final String nomorhp, final String deviceid, final String fav){
        // A fresh dialog on every call; the one fetchCategory created is no longer referenced.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Prepaid ...");
        showProgress();

        Log.d(logTag, "sendTransaction favorit: " + fav);

        StringRequest strReq = new StringRequest(Request.Method.POST, transactionUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    // The transaction endpoint answers with an object, not an array. A missing rc
                    // or message key falls into the catch below.
                    JSONObject jObj = new JSONObject(response);
                    responseCode = jObj.getString("rc");
                    responseMessage = jObj.getString("message");

                    // Only "00" counts as success. Any other code, including an empty one, takes
                    // the error branch.
                    if (responseCode.equals("00")) {
                        // Start in-app Intent
                        new CountDownTimer(10000, 1000) {
                            public void onFinish() {
                                hideProgress();

                                Intent intent = new Intent(PrepaidPln.this, Struk.class);
                                // The receipt gets the number field's text as it stands when the
                                // timer finishes, not the msisdn sent with the request.
                                intent.putExtra("IDPEL", numberInput.getText().toString());
                                intent.putExtra("KATEGORI", "PLN");

                                startActivity(intent);
                            }

                            public void onTick(long millisUntilFinished) {
                                showProgress();
                            }
                        }.start();
                    }
                    else
                    {
                        // Shows the server's message, then clears the number, the switch and the
                        // list.
                        new MessageDialog().show(PrepaidPln.this, responseMessage);
                        cancelButton.callOnClick();
                    }
                }
                catch (JSONException je) {
                    // An unreadable response resets the form the same way as a rejected
                    // transaction.
                    new MessageDialog().show(PrepaidPln.this, "Error is: " + je.getMessage());
                    cancelButton.callOnClick();
                    je.printStackTrace();
                }
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // With zero retries configured, a timeout or network error ends the attempt. The
                // form is not reset, so the user can retry.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        })
        {
            // Menambahkan parameters post
            @Override
            protected Map<String, String> getParams()
            {
                // The mode "PROD" and kategori "PLN PREPAID" values are fixed. All other values
                // are captured when sendTransaction is called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", token);
                params.put("mode", "PROD");
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                params.put("kategori", "PLN PREPAID");
                return params;
            }
        };

        // http request policy
        int socketTimeout = 30000;
        // Zero retries: the purchase is posted once, with a single 30000 ms timeout, and Volley
        // does not resubmit it.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        strReq.setRetryPolicy(policy);

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepaid_pln);
        // Pans the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pembelian Token PLN");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back icon simply closes this screen.
                finish();
            }
        });
        toolbar.setTitleTextColor(whiteColor);
        toolbar.setSubtitleTextColor(whiteColor);

        numberInput = (EditText) findViewById(R.id.txt_nomor);

        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        // The prefilled number is set before the TextWatcher is attached below, so it does not
        // trigger the watcher. That is why fetchCategory is called explicitly here, exactly once.
        String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn != null) {
            numberInput.setText(msisdn);
            // Puts the cursor after the prefilled text.
            numberInput.setSelection(numberInput.getText().length());
            fetchCategory("PLN");
        }

        TextWatcher fieldValidatorTextWatcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                String subscriberInput = numberInput.getText().toString();
                // Every edit that leaves 11 or more characters sends a new request. Typing a
                // 12-character number fetches twice, and deleting from 12 down to 11 fetches
                // again.
                if (subscriberInput.length() >= 11) {
                    fetchCategory("PLN");
                }
            }
        };
        numberInput.addTextChangedListener(fieldValidatorTextWatcher);

        Button proceedButton = (Button) findViewById(R.id.btn_proses);
        cancelButton = (Button) findViewById(R.id.btn_batal);

        // Must run after cancelButton is assigned, because the listener is attached to that field.
        setupCancelButton();
    }
}
