/*
 * Runs the data-package top-up screen. Once the number field holds its first four characters, from
 * the incoming "msisdn" extra or from typing, loadDenomByPrefix posts that prefix, the "Data"
 * category and the stored "id" to the denomination endpoint. showProducts then fills the ListDenom
 * list from the returned array. Tapping a product opens a confirmation dialog whose proceed button
 * builds a token and passes everything to sendTransaction. Both requests go through the
 * AppController queue with the same tag and share the progressDialog field, which showProgress and
 * hideProgress toggle, and every parsed transaction response resets the form through the cancel
 * button's listener.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps the last loaded product list and the last transaction reply in fields, so
 * each new response overwrites the previous one.
 */
public class Data extends AppCompatActivity {

    EditText numberInput;
    Switch favoriteSwitch;
    Button cancelButton;
    ListView productList;
    /**
     * productIds, productNames and productPrices are parallel: index i of each describes the same
     * product, and showProducts replaces all three on every successful load.
     */
    String[] productIds;
    String[] productNames;
    String[] productPrices;
    /**
     * Holds the "success" value of the first element of the last denomination response; only "1"
     * leads to showProducts.
     */
    String success;
    /**
     * responseCode and responseMessage hold the "rc" and "message" of the last transaction reply.
     */
    String responseCode;
    String responseMessage;
    /**
     * Holds the favorite switch's on or off label text at the moment a transaction is confirmed,
     * sent as the "fav" parameter.
     */
    String favorite;
    SharedPreferences prefs;

    int greenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");

    //URL SERVER
    static {
        // The static initializer runs when the class is initialized, before any instance exists,
        // so the native getURL and getKey are available when the instance field initializers below
        // call them.
        System.loadLibrary("keys");

    }

    /**
     * Both endpoints are the Base64-decoded result of the native getURL with a script name
     * appended, computed once when the activity object is constructed.
     */
    private String denomUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hargadata.php";
    private String transactionUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    /**
     * The decoded key is used only as the last input to the transaction token at the proceed
     * button.
     */
    private String key = new String(Base64.decode(getKey(), Base64.DEFAULT));

    // Progress dialog
    ProgressDialog progressDialog;

    private static final String logTag = Login.class.getSimpleName();

    // Tag used to cancel the request
    String requestTag = "json_obj_req";

    /**
     * Implemented in the "keys" native library and return Base64 text that the field initializers
     * decode.
     */
    public native String getURL();
    public native String getKey();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulsa);
        // ADJUST_PAN pans the window so the focused number field stays visible when the keyboard
        // opens, instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Paket Data");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        numberInput = (EditText)findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch)findViewById(R.id.switch1);

        // Favorit starts this screen with an "msisdn" extra; when present, the field is prefilled
        // and denominations load at once, which needs the extra to have at least four characters
        // for substring(0, 4).
        String phoneNumber = getIntent().getStringExtra("msisdn");
        if(phoneNumber != null) {
            numberInput.setText(phoneNumber);
            // Puts the cursor after the prefilled number so typing continues at its end.
            numberInput.setSelection(numberInput.getText().length());
            loadDenomByPrefix(phoneNumber.substring(0, 4));
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so this branch fires on pastes
                // rather than single keystrokes: pasting "081234567890" gives count 12 and loads
                // prefix "0812", while typing one digit gives count 1 and skips.
                if(count > 4) {
                    String msisdn = numberInput.getText().toString();
                    if (msisdn.length() > 4) {
                        loadDenomByPrefix(msisdn.substring(0, 4));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String msisdn = numberInput.getText().toString();
                // Covers typing: the load runs only when the length is exactly 4, e.g. after the
                // fourth digit of "0812", and again if deleting shrinks the text back to 4, but
                // not on the fifth or later digit.
                if(msisdn.length() == 4) {
                    loadDenomByPrefix(msisdn.substring(0, 4));
                }
            }
        };
        numberInput.addTextChangedListener(textWatcher);

        Button proses = (Button)findViewById(R.id.btn_proses);
        cancelButton = (Button)findViewById(R.id.btn_batal);

        setupCancelButton();
    }

    /**
     * The cancel listener clears the number, unchecks the favorite switch and detaches the list
     * adapter; sendTransaction also invokes it through callOnClick to reset after a reply.
     */
    public void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberInput.setText("");
                favoriteSwitch.setChecked(false);
                // Looked up here because productList stays null until showProducts has run at
                // least once.
                productList = (ListView) findViewById(R.id.ListDenom);
                productList.setAdapter(null);
            }
        });
    }

    /**
     * Re-parses the raw response that loadDenomByPrefix already checked; every element must carry
     * "idproduk", "namaproduk" and "harga", otherwise the JSONException is toasted and the list
     * keeps its previous adapter.
     */
    public void showProducts(String response) {

        JSONArray json_array = null;
        try {
            json_array = new JSONArray(response);

            // First traversal is to read the data from JSONArray and add to String[] array.
            productIds = new String[json_array.length()];
            productNames = new String[json_array.length()];
            productPrices = new String[json_array.length()];
            for (int i = 0; i<json_array.length(); i++){

                JSONObject json_obj = json_array.getJSONObject(i);
                String productId = json_obj.getString("idproduk");
                String productName = json_obj.getString("namaproduk");
                String productPrice = json_obj.getString("harga");
                Log.d(logTag, "Nama Produk: "+productName);

                productIds[i] = productId;
                productNames[i] = productName;
                productPrices[i] = productPrice;
            }

            // Second traversal is to display the data in ListView.
            productList = (ListView)findViewById(R.id.ListDenom);
            // put the data from array to ListView using adapter. Note - we have created the custom adapter and passed the data array to the adapter.
            // adapter will take each item one by one and show in the list view.
            DenomAdapter catAdapter = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);
            productList.setAdapter(catAdapter);
            productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getChildAt indexes only the rows currently on screen, so the adapter
                    // position is shifted by the first visible position, e.g. position 7 with
                    // first visible 5 reads child 2; the values come from the row's displayed
                    // texts, not from the arrays.
                    TextView kodeProduk = (TextView) productList.getChildAt(position - productList.getFirstVisiblePosition()).findViewById(R.id.item);
                    TextView namaProduk = (TextView) productList.getChildAt(position - productList.getFirstVisiblePosition()).findViewById(R.id.item2);
                    TextView hargaProduk = (TextView) productList.getChildAt(position - productList.getFirstVisiblePosition()).findViewById(R.id.item3);

                    // The number is read at tap time, so edits made after the list loaded are what
                    // gets sent.
                    final String msisdn = numberInput.getText().toString();
                    final String pCode = kodeProduk.getText().toString();
                    final String pName = namaProduk.getText().toString();
                    final String pPrice = hargaProduk.getText().toString();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Data.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_trx, null);

                    TextView ask = (TextView)dialogView.findViewById(R.id.ask);
                    ask.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    TextView msisdnDialog = (TextView) dialogView.findViewById(R.id.msisdn);
                    msisdnDialog.setText(msisdn);
                    TextView productCodeDialog = (TextView) dialogView.findViewById(R.id.kodeproduk);
                    productCodeDialog.setText(pCode);
                    TextView productNameDialog = (TextView)dialogView.findViewById(R.id.namaproduk);
                    productNameDialog.setText(pName);
                    TextView productPriceDialog = (TextView)dialogView.findViewById(R.id.hargaproduk);
                    productPriceDialog.setText(pPrice);

                    Button proses = (Button)dialogView.findViewById(R.id.btn_dialog_proses);
                    Button batal = (Button)dialogView.findViewById(R.id.btn_dialog_batal);
                    // Not cancellable, so the dialog closes only through its own batal or proses
                    // buttons.
                    builder.setCancelable(false);

                    builder.setView(dialogView);

                    final AlertDialog alert = builder.create();
                    batal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                    proses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            favorite = favoriteSwitch.isChecked() ? favoriteSwitch.getTextOn().toString() : favoriteSwitch.getTextOff().toString();
                            // Stored values that were never saved come back null and then enter
                            // the token string as the text "null" through concatenation.
                            prefs = getSharedPreferences("my_shared_preferences",MODE_PRIVATE);
                            String idMitra = prefs.getString("id",null);
                            String nomorHp = prefs.getString("nohp", null);
                            String deviceId = prefs.getString("deviceid", null);
                            // The token input is the concatenation pCode, msisdn, idMitra, key in
                            // that order; changing the order or any part changes the token.
                            String token = HashUtil.hash( pCode + msisdn + idMitra + key);
                            sendTransaction(pCode, msisdn, idMitra, token, nomorHp, deviceId, favorite);
                            // The dialog closes right after the request is queued; the reply
                            // arrives later in sendTransaction's listener.
                            alert.dismiss();
                        }
                    });
                    alert.show();
                }
            });
        }

        catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(),Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void loadDenomByPrefix(final String prefix) {
        // The dialog is created lazily only if none exists; sendTransaction replaces it with its
        // own, which later loads then reuse with a new message.
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                denomUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                JSONArray json_array = null;
                try {
                    // The reply must be a JSON array whose first element has "success"; an empty
                    // array makes getJSONObject(0) throw and shows the error toast instead of the
                    // prefix message.
                    json_array = new JSONArray(response);
                    JSONObject obj = json_array.getJSONObject(0);
                    success = obj.getString("success");
                    if (success.equals("1")) {
                        //Display Products
                        showProducts(response);
                    } else {
                        Toast.makeText(getApplicationContext(),"Prefix tidak ditemukan", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(),Toast.LENGTH_SHORT).show();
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
                }) {
            // Volley calls getParams when it builds the request body, so the stored "id" is read
            // at send time rather than when the request is queued.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put("prefix", prefix);
                params.put("kategori", "Data");
                prefs = getSharedPreferences("my_shared_preferences",MODE_PRIVATE);
                String idMitra = prefs.getString("id",null);
                params.put("idmitra", idMitra);

                return params;
            }
        };
        // 30-second timeout with one retry and backoff multiplier 1.0, so the retry also waits 30
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f
        ));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Posts one purchase with the values collected by the confirmation dialog and shows the
     * server's message in a MessageDialog.
     */
    public void sendTransaction(final String pCode, final String msisdn, final String idMitra
            , final String token, final String nomorHp, final String deviceId, final String fav)
    {
        // A fresh dialog replaces the field on every transaction, so hideProgress in the listeners
        // dismisses this one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Pulsa ...");
        showProgress();

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                transactionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                JSONObject obj = null;
                try {
                    // JSON Object
                    obj = new JSONObject(response);
                    // Both "rc" and "message" must be present; a reply with rc "00" and any other
                    // reply both show the server message.
                    responseCode = obj.getString("rc");
                    responseMessage = obj.getString("message");
                    if(responseCode.equals("00")) {
                        new MessageDialog().show(Data.this, responseMessage);
                    } else {
                        new MessageDialog().show(Data.this, responseMessage);
                    }
                    // Invoking the cancel listener clears the number, switch and product list
                    // after every parsed reply, including the parse-error path below.
                    cancelButton.callOnClick();
                } catch (JSONException e) {
                    new MessageDialog().show(Data.this, "Error is: " + e.getMessage());
                    cancelButton.callOnClick();
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(logTag, "Transaksi Error: "+error.getMessage());
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        hideProgress();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put("pcode", pCode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idMitra);
                params.put("token", token);
                params.put("nomorhp", nomorHp);
                params.put("deviceid", deviceId);
                params.put("fav", fav);
                // The category is sent as "DATA", the same value Favorit matches to reopen this
                // screen, while the denomination request uses "Data".
                params.put("kategori", "DATA");

                return params;
            }
        };
        // Zero retries, so after a 30-second timeout Volley does not send the transaction a second
        // time on its own.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f
        ));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);

    }
    /**
     * Both helpers need progressDialog to be non-null, which each request method sets up before
     * calling showProgress.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * The isShowing check keeps a response that arrives after the dialog is gone from dismissing
     * it twice.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
