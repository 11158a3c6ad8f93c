/*
 * Lets the user pick a priced product for a phone number and submit it as a transaction. The first
 * four digits of the number are posted to the price endpoint, the returned denominations fill a
 * list, and tapping one opens a confirmation dialog that posts the purchase to the transaction
 * endpoint. Both endpoints are the Base64-decoded base URL from the native "keys" library plus a
 * script name. The purchase carries a token hashed from the product code, the number, the stored
 * "id" value and the decoded secret key. Both requests share the progressDialog field, and the
 * cancel button's handler is reused to reset the form after each transaction response.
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
 * The three product arrays are parallel, with index i of each describing the same denomination,
 * and each successful price response replaces them as a whole. successFlag, responseCode and
 * responseMessage keep values from the latest response.
 */
public class pulsa extends AppCompatActivity {
    private static final String TAG = Login.class.getSimpleName();
    // URL dan secret key dari native library (encoded with Base64)
    private String priceUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "harga.php";
    /**
     * Field initializers call the native methods while the instance is being built. This works
     * because the static block loads the "keys" library when the class is initialized, before any
     * instance exists. The script name is appended to the decoded base with no separator added.
     */
    private String transactionUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "transaksi.php";
    private String secretKey = new String(android.util.Base64.decode(getKey(), android.util.Base64.DEFAULT));
    String[] productCodes;
    String[] productNames;
    String[] productPrices;
    int toolbarBackgroundColor = Color.parseColor("#8BC53F");
    int listBackgroundColor = Color.parseColor("#000000");
    int toolbarTextColor = Color.parseColor("#FFFFFF");
    String requestTag = "json_obj_req";
    ProgressDialog progressDialog;
    ListView denomList;
    Button cancelButton;

    String successFlag;
    String responseCode;
    String responseMessage;

    /**
     * Holds the switch's on or off label text, not a boolean, and is sent unchanged as the "fav"
     * parameter.
     */
    String favorite;

    Switch favoriteSwitch;
    EditText msisdnInput;

    SharedPreferences preferences;

    public native String getURL();
    public native String getKey();

    static {
        System.loadLibrary("keys");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callers must create progressDialog before this runs; the isShowing check makes an extra call
     * after the dialog is already gone harmless.
     */
    private void hideProgress() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * The guard keeps a second fetch, started while one is still pending, from showing the same
     * dialog twice.
     */
    private void showProgress() {
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulsa);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Pulsa");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        msisdnInput = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        // A number passed in by the launching screen prefills the field and loads its
        // denominations at once.
        String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn != null) {
            // The text is set before the watcher is attached further down, so this prefill does
            // not trigger a second fetch.
            msisdnInput.setText(msisdn);

            // set cursor ke paling belakang
            msisdnInput.setSelection(msisdnInput.getText().length());

            // set 4 digit nomor hp pertama untuk Prefix
            String prefix;
            // The extra is taken to have at least four characters; a shorter one makes substring
            // throw.
            prefix = msisdn.substring(0,4);

            fetchDenominations(prefix);
        }

        // ambil daftar denom setiap prefix 4 digit sudah diketik atau ditempel
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is how many characters were just inserted, so a value above four means a
                // paste or bulk insert. For example, pasting "5551234567" into an empty field
                // gives count 10, so prefix "5551" is fetched here, and afterTextChanged then sees
                // length 10 and skips. Both branches can never fire for one edit, because the new
                // length is at least count.
                if (count > 4) {
                    String msisdn =  msisdnInput.getText().toString();
                    if (msisdn.length() > 4) {
                        String prefix = msisdn.substring(0, 4);

                        fetchDenominations(prefix);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                String msisdn =  msisdnInput.getText().toString();
                // Covers typing: the fetch happens when the field reaches exactly four characters,
                // either on the fourth digit typed or when deleting back down to four. Typing a
                // fifth digit does not fetch again.
                if (msisdn.length() == 4) {
                    String prefix = msisdn.substring(0, 4);

                    fetchDenominations(prefix);
                }
            }
           };
        msisdnInput.addTextChangedListener(textWatcher);

        Button btn_proses = (Button) findViewById(R.id.btn_proses);
        cancelButton = (Button) findViewById(R.id.btn_batal);

        setupCancelButton();
    }

    /**
     * Resets the form. Clearing the text leaves length 0, so the watcher does not fetch. The list
     * is looked up here because denomList is still null if no denominations were ever loaded.
     */
    public void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kosongan nomor hp
                msisdnInput.setText("");
                // return ke off
                favoriteSwitch.setChecked(false);
                // kosongan Daftar Denom
                denomList = (ListView) findViewById(R.id.ListDenom);
                // A null adapter empties the list; the item click listener stays attached but has
                // no rows to fire on.
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Every element, including the first one that carried the success flag, must have "idproduk",
     * "namaproduk" and "harga". A single missing key makes getString throw, so no list is shown
     * and the error is toasted.
     */
    public void loadDenominations(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            productCodes = new String[jsonArray.length()];
            productNames = new String[jsonArray.length()];
            productPrices = new String[jsonArray.length()];
            for (int i=0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String productCode = jsonObject.getString("idproduk");
                String productName = jsonObject.getString("namaproduk");
                String productPrice = jsonObject.getString("harga");

                Log.d(TAG, "Nama Produk: "+productName);
                productCodes[i] = productCode;
                productNames[i] = productName;
                productPrices[i] = productPrice;
            }

            // untuk items-nya
            denomList = (ListView) findViewById(R.id.ListDenom);

            DenomAdapter adapter = new DenomAdapter(getApplicationContext(), productCodes, productNames, productPrices);
            denomList.setAdapter(adapter);

            // The listener is replaced on every successful load. It reads values back from the
            // tapped row's TextViews, not from the arrays.
            denomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                    // getChildAt counts only on-screen rows, so the adapter position is shifted by
                    // the first visible one: position 12 with row 9 at the top gives child 3.
                    TextView textView1 = (TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition())
                            .findViewById(R.id.item);
                    TextView textView2 = (TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition())
                            .findViewById(R.id.item2);
                    TextView textView3 = (TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition())
                            .findViewById(R.id.item3);

                    // The number is read at tap time, so any edits made after the list loaded are
                    // what gets sent.
                    final String msisdn = msisdnInput.getText().toString();
                    final String productCode = textView1.getText().toString();
                    final String productName = textView2.getText().toString();
                    final String productPrice = textView3.getText().toString();

                    // munculin dialog
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(pulsa.this);
                    LayoutInflater layoutInflater = getLayoutInflater();
                    final View view1 = layoutInflater.inflate(R.layout.dialog_trx, null);
                    TextView ask = (TextView) view1.findViewById(R.id.ask);
                    ask.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    TextView textMSISDN = (TextView) view1.findViewById(R.id.msisdn);
                    textMSISDN.setText(msisdn);
                    TextView textProductCode = (TextView) view1.findViewById(R.id.kodeproduk);
                    textProductCode.setText(productCode);
                    TextView textProductName = (TextView) view1.findViewById(R.id.namaproduk);
                    textProductName.setText(productName);
                    TextView textProductPrice = (TextView) view1.findViewById(R.id.hargaproduk);
                    textProductPrice.setText(productPrice);

                    Button btnProses = (Button) view1.findViewById(R.id.btn_dialog_proses);
                    Button btnBatal = (Button) view1.findViewById(R.id.btn_dialog_batal);
                    // Back and outside touches do not close the dialog; only its two buttons do.
                    builder1.setCancelable(false);

                    builder1.setView(view1);
                    final AlertDialog dialog1 = builder1.create();

                    btnBatal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.dismiss();
                        }
                    });

                    btnProses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (favoriteSwitch.isChecked()) {
                                favorite = favoriteSwitch.getTextOn().toString();
                            } else {
                                favorite = favoriteSwitch.getTextOff().toString();
                            }

                            // A missing key yields null, which the string concatenation below
                            // turns into the text "null" inside the token input.
                            preferences = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                            String idmitra = preferences.getString("id", null);
                            String nohp = preferences.getString("nohp", null);
                            String deviceid = preferences.getString("deviceid", null);

                            // token = hash dari kode produk, nomor, id mitra dan secret key
                            String token = HashUtil.hash(productCode + msisdn + idmitra + secretKey);

                            // The request is only queued here. The dialog closes at once, and
                            // sendTransaction's listener handles the result later.
                            sendTransaction(productCode, msisdn, idmitra, token, nohp, deviceid, favorite);
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                }
            });
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * progressDialog is created on the first call and reused after that. The message is reset on
     * every call because sendTransaction may have replaced the field with its own dialog.
     */
    public void fetchDenominations(final String prefix) {
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();
        StringRequest postRequest = new StringRequest(Request.Method.POST, priceUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                hideProgress();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // The response is an array whose first element carries "success". For "1",
                    // loadDenominations parses the same text again in full; any other value shows
                    // a toast and leaves the previous list in place.
                    JSONObject sukses = jsonArray.getJSONObject(0);
                    successFlag = sukses.getString("success");
                    if (successFlag.equals("1")) {
                        loadDenominations(response);
                    } else {
                        Toast.makeText(getApplicationContext(), "Prefix tidak ditemukan", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prefix", prefix);
                // Volley calls getParams when it builds the request body, so the stored "id" is
                // read at send time, not when the fetch was started.
                preferences = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                params.put("idmitra", preferences.getString("id", null));
                return params;
            }
        };
        // 30 s timeout with one retry. With multiplier 1.0, Volley grows the retry's timeout to 60
        // s, so an unreachable server can keep the dialog up for about 90 s.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(postRequest, requestTag);
    }

    public void sendTransaction(final String pcode, final String msisdn, final String idmitra, final String token, final String nohp, final String deviceid, final String fav){
        // A new dialog is made for each purchase and stored in the shared field, which
        // fetchDenominations then reuses.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Pulsa ...");
        showProgress();

        // Expects a single JSON object with "rc" and "message", unlike the array returned by the
        // price endpoint.
        StringRequest postRequest = new StringRequest(Request.Method.POST, transactionUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // response
                Log.d(TAG, "onResponse: "+response);
                hideProgress();
                JSONObject trx = null;
                try {
                    trx = new JSONObject(response);
                    responseCode = trx.getString("rc");
                    responseMessage = trx.getString("message");
                    // Both branches show the server's message and reset the form, so "00" and any
                    // other code differ only in the text shown.
                    if (responseCode.equals("00")) {
                        MessageDialog md = new MessageDialog();
                        md.show(pulsa.this, responseMessage);
                        // callOnClick runs the cancel handler directly: the number is cleared, the
                        // switch is turned off and the list is emptied for the next purchase.
                        cancelButton.callOnClick();
                    } else {
                        MessageDialog md = new MessageDialog();
                        md.show(pulsa.this, responseMessage);
                        cancelButton.callOnClick();
                    }
                } catch (JSONException e) {
                    // An unparsable reply is shown in the same dialog and also resets the form.
                    new MessageDialog().show(pulsa.this, "Error is: " + e.getMessage());
                    cancelButton.callOnClick();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e)
            {
                // On a network error the form is left filled, so the user can tap the denomination
                // again.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("idmitra", idmitra);
                params.put("nomorhp", nohp);
                params.put("msisdn", msisdn);
                params.put("deviceid", deviceid);
                params.put("token", token);
                params.put("kategori", "PULSA");
                params.put("fav", fav);
                return params;
            }
        };
        // No retries: a timed-out purchase is not posted again automatically, whereas a retry
        // would send the same transaction a second time.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        AppController.getInstance().addToRequestQueue(postRequest, requestTag);
    }
}
