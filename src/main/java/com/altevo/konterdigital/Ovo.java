/*
 * Runs the OVO top-up screen. Once a number is typed, or arrives in the launching Intent as
 * "msisdn", it posts category "OVO" to hargakategori.php and lists the returned products. Tapping
 * a row opens a confirmation dialog, and its approve button posts the order to transaksi.php. Both
 * addresses share a base from the native getURL, Base64-decoded, and the order token mixes in a
 * key from the native getKey. Requests go through the AppController queue, one ProgressDialog
 * field is shown and hidden around each, and every parsed order reply resets the form through the
 * cancel button's listener.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

public class Ovo extends android.support.v7.app.AppCompatActivity
{

    /**
     * Log tag for the Log.d calls here; its text comes from the Login class name, so entries
     * appear under that name.
     */
    private static final String TAG = Login.class.getSimpleName();

    /**
     * Shared by requestDenom and sendTransaction; showProgress and hideProgress dereference it, so
     * one of those two must have set it first.
     */
    ProgressDialog progressDialog;
    /**
     * Holds "success" from the first element of the latest category reply; only "1" leads to the
     * list being shown.
     */
    String status;
    /**
     * Holds the switch's on or off label text at the moment an order is approved, and is sent as
     * "fav".
     */
    String favorite;
    /**
     * Set from "rc" of the order reply; sendTransaction treats "00" and every other code alike.
     */
    String responseCode;
    String responseMessage;
    SharedPreferences prefs;

    EditText etNumber;
    Switch favoriteSwitch;
    /**
     * Parallel arrays filled by showDenomList, index i of each holding the id, name and price of
     * element i of the reply; each reply replaces them rather than appending.
     */
    String productIds[];
    String productNames[];
    String productPrices[];
    ListView listDenom;

    Button btnCancel;
    /**
     * Built while the instance is constructed: the native getURL result is Base64-decoded and the
     * script name appended, and urlTransaction uses the same base.
     */
    private String urlDenom = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hargakategori.php";
    private String urlTransaction = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    /**
     * Decoded key that is only concatenated into the order token and never sent as its own field.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    /**
     * Loads the native library when the class is initialized, which happens before any instance
     * exists, so the native getURL and getKey called by the field initializers are already bound.
     */
    static
    {
        System.loadLibrary("keys");
    }

    int greenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int textColor = Color.parseColor("#FFFFFF");
    /**
     * Tag under which both kinds of request are added to the AppController queue.
     */
    String requestTag = "json_obj_req";


    // Cancel
    public void setupCancelButton() {
        // Needs btnCancel to be found first, so onCreate calls this last; sendTransaction reuses
        // this listener through callOnClick to reset the form after an order reply.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Clearing the number fires the TextWatcher, but at length 0 neither of its
                    // checks matches, so no list request follows.
                    etNumber.setText("");
                    favoriteSwitch.setChecked(false);
                    listDenom = (ListView) findViewById(R.id.ListDenom);
                    // A null adapter empties the list, so rows from the previous products can no
                    // longer be tapped.
                    listDenom.setAdapter(null);
                }
        });
    }

    /**
     * Parses the reply text that requestDenom already accepted as a JSON array and binds a
     * DenomAdapter to it. Each element must carry idproduk, namaproduk and harga; otherwise the
     * catch shows a toast, and since the adapter is set only after the loop, the list keeps its
     * old contents.
     */
    public void showDenomList(String response) {
        try {
            // Parsing json array response
            // loop through each json object
            JSONArray jsonResponse;
            JSONObject jsonProduk;
            jsonResponse = new JSONArray(response);
            // The arrays are sized to the element count, so index i in each matches element i of
            // the reply.
            productIds = new String[jsonResponse.length()];
            productNames = new String[jsonResponse.length()];
            productPrices = new String[jsonResponse.length()];

            for (int i = 0; i < jsonResponse.length(); i++) {
                jsonProduk = jsonResponse.getJSONObject(i);
                String id = jsonProduk.getString("idproduk");
                String produk = jsonProduk.getString("namaproduk");
                String harga = jsonProduk.getString("harga");

                Log.d(TAG, "Nama Produk: " + produk);

                productIds[i] = id;
                productNames[i] = produk;
                productPrices[i] = harga;
            }

            // The list view is looked up again here because this path and the cancel listener are
            // where the field gets assigned.
            listDenom = (ListView) findViewById(R.id.ListDenom);
            DenomAdapter adapter = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);

            listDenom.setAdapter(adapter);
            // item klik
            listDenom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Reads the tapped row's values from its visible child views rather than from the
                // arrays; position minus getFirstVisiblePosition turns the adapter position into a
                // child index, e.g. position 7 with first visible 5 gives child 2.
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // cara mengambil object di posisi tertentu
                    TextView idpr = (TextView) listDenom.getChildAt(position - listDenom.getFirstVisiblePosition()).findViewById(R.id.item);
                    TextView prod = (TextView) listDenom.getChildAt(position - listDenom.getFirstVisiblePosition()).findViewById(R.id.item2);
                    TextView dnm = (TextView) listDenom.getChildAt(position - listDenom.getFirstVisiblePosition()).findViewById(R.id.item3);

                    // The number is read when the row is tapped, so an edit made after the list
                    // loaded is what the order uses.
                    final String nohp = etNumber.getText().toString();
                    final String idproduk = idpr.getText().toString();
                    final String produk = prod.getText().toString();
                    final String denom = dnm.getText().toString();

                    AlertDialog.Builder dialognya = new AlertDialog.Builder(Ovo.this);
                    LayoutInflater inflaterdialognya = getLayoutInflater();
                    View dialogview = inflaterdialognya.inflate(R.layout.dialog_trx, null);

                    TextView confirm = (TextView) dialogview.findViewById(R.id.ask);
                    confirm.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    TextView tvnohp = (TextView) dialogview.findViewById(R.id.msisdn);
                    tvnohp.setText(nohp);
                    TextView tvidproduk = (TextView) dialogview.findViewById(R.id.kodeproduk);
                    tvidproduk.setText(idproduk);
                    TextView tvproduk = (TextView) dialogview.findViewById(R.id.namaproduk);
                    tvproduk.setText(produk);
                    TextView tvrp = (TextView) dialogview.findViewById(R.id.hargaproduk);
                    tvrp.setText(denom);

                    final Button approve = (Button) dialogview.findViewById(R.id.btn_dialog_proses);
                    Button cancel = (Button) dialogview.findViewById(R.id.btn_dialog_batal);
                    // Not cancelable, so the dialog closes only through its two buttons.
                    dialognya.setCancelable(false);
                    dialognya.setView(dialogview);
                    // A new dialog is built on each tap; both button listeners capture it so they
                    // can dismiss it.
                    final AlertDialog performtrx = dialognya.create();
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performtrx.dismiss();
                        }

                    });

                    approve.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switch fav
                            if (favoriteSwitch.isChecked()) {
                                // The switch's label text, not a boolean, is what gets sent as
                                // fav.
                                favorite = favoriteSwitch.getTextOn().toString();
                            } else {
                                favorite = favoriteSwitch.getTextOff().toString();
                            }

                            // Session manager
                            prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);

                            // Read from the app-wide preferences file; a missing key yields null,
                            // which then goes into both the token and the request.
                            String iduser = prefs.getString("id", null);
                            String nomorhp = prefs.getString("nohp", null);
                            String deviceid = prefs.getString("deviceid", null);
                            // The token input is, in order, product id, number, user id and the
                            // decoded key, and the result of HashUtil.hash is sent; the key itself
                            // is never sent.
                            String token = HashUtil.hash(idproduk + nohp + iduser + secretKey);

                            // Transaksi
                            sendTransaction(idproduk, nohp, iduser, token, nomorhp, deviceid, favorite);
                            // The dialog closes as soon as the request is queued; the reply is
                            // shown later through the progress dialog and a MessageDialog.
                            performtrx.dismiss();
                        }
                    });

                    performtrx.show();

                }
            });
        } catch (JSONException e) {
            // Only parse failures reach this point, and the toast shows the JSON error text.
            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Load denominations of a category
    public void requestDenom(final String kategori) {
        // One ProgressDialog is created on first use and reused by later list requests;
        // sendTransaction replaces it with a new one.
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();

        // Requesting denomination data
        final Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlDenom, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                //response
                hideProgress();
                JSONObject jsondatanya;

                try {
                    // The reply must be a JSON array whose first element has "success"; that
                    // element is read here, and showDenomList parses the whole text again. A body
                    // that is not an array, or an empty array, goes to the catch.
                    jsondatanya = new JSONArray(response).getJSONObject(0);
                    status = jsondatanya.getString("success");

                    // Any value other than "1" is reported as category not found.
                    if(status.equals("1")){

                        showDenomList(response);

                    }else{

                        Toast.makeText(getApplicationContext(), "Kategori tidak ditemukan", Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                param.put("kategori", kategori);

                // getParams runs when Volley builds the body, so the preferences are read at send
                // time; idmitra is null if no "id" was stored.
                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                param.put("idmitra", prefs.getString("id", null));
                return param;
            }
        };

        // Uses a 30-second timeout, one retry and a backoff multiplier of 1.0, so a slow list
        // request can be sent twice.
        jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, requestTag);
    }

    // Transaksi
    public void sendTransaction(final String idproduk, final String nohp, final String iduser, final String token, final String nomorhp, final String deviceid, final String fav) {
        // Always creates a new dialog, replacing the one requestDenom may have left in the field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Dana ...");
        showProgress();

        // Requesting Transaksi Data
        final Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlTransaction, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //response
                hideProgress();
                JSONObject jsondatanya;

                try {
                    // Unlike the list reply, this is a single JSON object with "rc" and "message".
                    jsondatanya = new JSONObject(response);
                    responseCode = jsondatanya.getString("rc");
                    responseMessage = jsondatanya.getString("message");

                    // Both branches show the server's message and reset the form, which clears the
                    // number and the product list.
                    if(responseCode.equals("00")){

                        MessageDialog msg = new MessageDialog();
                        msg.show(Ovo.this, responseMessage);

                        btnCancel.callOnClick();

                    }else{

                        MessageDialog msg = new MessageDialog();
                        msg.show(Ovo.this, responseMessage);

                        btnCancel.callOnClick();

                    }
                } catch (JSONException e) {
                    // A malformed reply also resets the form, so the number has to be entered
                    // again in every outcome that was parsed or failed to parse.
                    new MessageDialog().show(Ovo.this, "Error is: " + e.getMessage());
                    btnCancel.callOnClick();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                // On a network error the form is kept, so the same product can be tapped again.
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                //send post back to server
                Map<String, String> param = new HashMap<String, String>();
                param.put("pcode", idproduk);
                param.put("msisdn", nohp);
                param.put("idmitra", iduser);
                param.put("token", token);
                param.put("nomorhp", nomorhp);
                param.put("deviceid", deviceid);
                param.put("fav", fav);
                // The category is fixed and matches the value requestDenom is always called with
                // in this activity.
                param.put("kategori", "OVO");

                return param;
            }
        };

        // With zero retries, Volley reports an error after the 30-second timeout instead of
        // posting the order a second time.
        jsonObjReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, requestTag);
    }

    /**
     * Both helpers need progressDialog to be set; the isShowing checks make a repeated call do
     * nothing.
     */
    private void hideProgress()
    {
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    private void showProgress()
    {
        if (! progressDialog.isShowing())
        {
            progressDialog.show();
        }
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
        // Reuses the activity_pulsa layout, and every view id below comes from it.
        setContentView(R.layout.activity_pulsa);

        // Resizes the window when the soft keyboard opens instead of panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Saldo OVO");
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

        etNumber = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        String msisdn = getIntent().getStringExtra("msisdn");

        // In the prefill case the cursor goes to the end and the list is requested at once. The
        // watcher is attached only afterwards, so this setText does not trigger a second request.
        if (msisdn != null) {
            etNumber.setText(msisdn);
            etNumber.setSelection(etNumber.getText().length());
            requestDenom("OVO");
        }

        // Load denominations once enough digits are entered
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires when a single change inserts more than four characters and the field then
                // holds more than four, e.g. pasting "0812345" into an empty field gives count 7.
                if (count > 4) {

                    if (etNumber.getText().toString().length() > 4) {

                        requestDenom("OVO");

                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires when the field holds exactly four characters, e.g. after the fourth typed
                // digit or after deleting from five back to four; typing the fifth or later digit,
                // one at a time, sends nothing.
                if (etNumber.getText().toString().length() == 4) {
                    requestDenom("OVO");
                }
            }
        };
        etNumber.addTextChangedListener(fieldValidatorTextWatcher);

        Button btn_proses = (Button) findViewById(R.id.btn_proses);
        btnCancel = (Button) findViewById(R.id.btn_batal);

        // Must follow the btnCancel lookup, because the listener is set on that field.
        setupCancelButton();
    }
}
