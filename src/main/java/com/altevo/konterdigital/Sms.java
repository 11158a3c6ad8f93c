/*
 * Runs a screen where the user enters a number, loads the "wifi" denominations from the server,
 * confirms one in a dialog and posts a signed transaction. onCreate wires the number field so that
 * a text watcher calls fetchDenominations. A successful fetch response goes to showDenominations,
 * which fills the list and sets its click handler. The handler's confirm button reads partner data
 * from the "my_shared_preferences" preferences, signs the request and calls submitTransaction.
 * Every transaction response shows a message and then resets the form through the cancel button.
 * The server base address and secret are decoded from native-library strings when the activity is
 * constructed, and one progressDialog field is shared by both requests.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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

public class Sms extends android.support.v7.app.AppCompatActivity {

    private static final String TAG = Login.class.getSimpleName();
    /**
     * Decodes the Base64 string returned by the native getURL and appends the script name. The
     * static block below runs at class initialisation, before any instance field initialiser, so
     * the native method is already bound here.
     */
    private String priceUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hargakategori.php";
    private String transactionUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    /**
     * Decoded once per instance and used only as the final part of the string that is hashed into
     * the transaction signature.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));
    /**
     * Hold values parsed from the most recent server response; favorite is set from the switch
     * each time a transaction is confirmed.
     */
    String status, responseCode, message, favorite;
    /**
     * Parallel arrays where the same index describes the same product; showDenominations replaces
     * them on each call.
     */
    String[] productIds, productNames, productPrices;
    EditText phoneInput;
    Button cancelButton;
    ListView denomList;
    Switch favoriteSwitch;
    SharedPreferences prefs;
    ProgressDialog progressDialog;
    /**
     * Both the denomination and transaction requests are queued under this same tag.
     */
    String requestTag = "json_obj_req";

    public native String getURL();
    public native String getKey();

    static {
        System.loadLibrary("keys");
    }

    int colorHomeBg = Color.parseColor("#8BC53F");
    int colorHeader = Color.parseColor("#000000");
    int colorHeaderText = Color.parseColor("#FFFFFF");

    /**
     * Both helpers assume progressDialog is non-null; fetchDenominations and submitTransaction
     * create it before queueing, so the callbacks that call these helpers always find one.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows the dialog only when it is hidden, so repeated fetches from the text watcher do not
     * stack dialogs.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Resets the form: empty number, switch off, empty list. It is also triggered in code via
     * callOnClick after every transaction response. Clearing the text fires the text watcher with
     * length 0 and count 0, which meets neither fetch condition, so no new fetch starts.
     */
    public void setupCancelButton(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menghapus teks yang ada di kotak nomor
                phoneInput.setText("");
                // Matikan switch
                favoriteSwitch.setChecked(false);
                // Membersihkan semua denominasi
                denomList = (ListView) findViewById(R.id.ListDenom);
                // The list is looked up again because denomList is only assigned in
                // showDenominations and is still null if nothing was loaded yet. A null adapter
                // leaves the list empty.
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Parses the full response as a JSON array whose every element must carry idproduk, namaproduk
     * and harga. If any element lacks one of them, the JSONException branch shows a toast and the
     * adapter is not replaced.
     */
    public void showDenominations(String response) {
        try {
            JSONArray array = new JSONArray(response);

            productIds = new String[array.length()];
            productNames = new String[array.length()];
            productPrices = new String[array.length()];

            // For example, [{"success":"1","idproduk":"A1","namaproduk":"Voucher","harga":"5000"}]
            // gives arrays of length 1 holding "A1", "Voucher" and "5000".
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String idproduct = obj.getString("idproduk");
                String namaproduct = obj.getString("namaproduk");
                String hargaproduct = obj.getString("harga");
                Log.d(TAG, "Nama Produk: " + namaproduct);
                productIds[i] = idproduct;
                productNames[i] = namaproduct;
                productPrices[i] = hargaproduct;
            }

            // deklarasi view hasil array
            denomList = findViewById(R.id.ListDenom);
            DenomAdapter customList = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);
            denomList.setAdapter(customList);

            // listview on click action
            denomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                    // listener klik hasil textview
                    TextView textCode = denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item);
                    TextView textName = denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item2);
                    TextView textPrice = denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item3);

                    // pasang nilai kedalam variable
                    final String msisdn = phoneInput.getText().toString();
                    final String productCode = textCode.getText().toString();
                    final String productName = textName.getText().toString();
                    final String productPrice = textPrice.getText().toString();

                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(Sms.this);
                    final View mView = getLayoutInflater().inflate(R.layout.dialog_trx, null);

                    final Button btnDialogProses = (Button) mView.findViewById(R.id.btn_dialog_proses);
                    final Button btnDialogBatal = (Button) mView.findViewById(R.id.btn_dialog_batal);
                    // alert view
                    TextView txtMsg = (TextView) mView.findViewById(R.id.ask);
                    txtMsg.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    // assign response data kedalam view
                    ((TextView) mView.findViewById(R.id.msisdn)).setText(msisdn);
                    ((TextView) mView.findViewById(R.id.kodeproduk)).setText(productCode);
                    ((TextView) mView.findViewById(R.id.namaproduk)).setText(productName);
                    ((TextView) mView.findViewById(R.id.hargaproduk)).setText(productPrice);

                    // The dialog cannot be dismissed by back or by an outside tap; only the two
                    // buttons close it.
                    mBuilder.setCancelable(false);
                    mBuilder.setView(mView);
                    final AlertDialog dialog = mBuilder.create();

                    // button batal transaksi
                    btnDialogBatal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // button proses transaksi
                    btnDialogProses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // periksa nilai switch
                            if (favoriteSwitch.isChecked()) {
                                favorite = favoriteSwitch.getTextOn().toString();
                            } else {
                                favorite = favoriteSwitch.getTextOff().toString();
                            }

                            // mengambil data mitra dari shared preference untuk dikirimkan
                            prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                            String mitraId = prefs.getString("id", null);
                            String mitraHp = prefs.getString("nohp", null);
                            String androidId = prefs.getString("deviceid", null);
                            // The signature hashes product code, number, partner id and secret
                            // concatenated in this order. A null id is concatenated as the text
                            // "null". For example, code "W10", number "0812" and id "7" hash the
                            // string "W1008127" followed by the secret.
                            String signature = HashUtil.hash(productCode + msisdn + mitraId + secretKey);
                            submitTransaction(productCode, msisdn, mitraId, signature, mitraHp, androidId, favorite);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(),
                    "Error is: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }

    }

    // fetch harga product kedalam view
    public void fetchDenominations(String code) {
        // menampilkan progressBar
        if (progressDialog == null) progressDialog = new ProgressDialog(Sms.this);
        // The progress dialog is created only on the first fetch and reused afterwards.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();

        // StringRequest reqPrice
        Request<String> reqPrice = new StringRequest(Request.Method.POST, priceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // hilangkan progressBar
                        hideProgress();
                        try {
                            // The response must be a JSON array, and the success flag is read only
                            // from its first element. An empty array makes getJSONObject(0) throw,
                            // which ends in the error toast.
                            JSONArray jArray = new JSONArray(response);
                            JSONObject jObj = jArray.getJSONObject(0);
                            status = jObj.getString("success");

                            // On "1" the whole raw response is handed over and parsed again as the
                            // product list.
                            if (status.equals("1")) {
                                // mengirim hasil response ke method tampil denominasi
                                showDenominations(response);
                            } else {
                                Toast.makeText(getApplicationContext(), "Prefix tidak ditemukan", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the partner id is read from
                // preferences at send time; kategori is the code passed in.
                Map<String, String> params = new HashMap<String, String>();
                // parameter string yang dikirim ke server (alamat server)
                params.put("kategori", code);
                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                String mitraId = prefs.getString("id", null);
                params.put("idmitra", mitraId);

                return params;
            }

        };

        // kebijakan retry: timeout 30 detik, satu kali percobaan ulang
        int socketTimeout = 30000;
        // Volley adds timeout times backoff multiplier before each retry, so the first attempt
        // waits 30 s and the single retry waits 60 s.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout, 1, 1.0F);
        reqPrice.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(reqPrice, requestTag);
    }

    // transaksi
    public void submitTransaction(final String pcode, final String msisdn, final String idmitra, final String token, final String nomorhp, final String deviceid, final String fav) {
        // menampilkan progressBar
        progressDialog = new ProgressDialog(Sms.this);
        // A new dialog replaces the field, so hideProgress in the callbacks below acts on this
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Pulsa ...");
        showProgress();

        // StringRequest reqTrx
        Request<String> reqTrx = new StringRequest(Request.Method.POST, transactionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // hilangkan progress bar dari layar
                        hideProgress();

                        // buat aksi yang dilakukan melalui hasil json variable response
                        try {

                            // The transaction response is a single JSON object; both rc and
                            // message must be present, or the catch branch runs.
                            JSONObject mObj = new JSONObject(response);
                            responseCode = mObj.getString("rc");
                            message = mObj.getString("message");

                            // Success ("00") and every other code take the same path: the server
                            // message is shown in a dialog and the form is reset.
                            if (responseCode.equals("00")) {
                                new MessageDialog().show(Sms.this, message);
                                cancelButton.callOnClick();
                            } else {
                                new MessageDialog().show(Sms.this, message);
                                cancelButton.callOnClick();
                            }

                        } catch (JSONException e) {
                            // A response that cannot be parsed also resets the form, after showing
                            // the parser message.
                            new MessageDialog().show(Sms.this, "Error is: " + e.getMessage());
                            cancelButton.callOnClick();
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // debug
                Log.e(TAG, "Transaksi Error: " + error.getMessage());

                // A network error only shows a toast and hides progress; the form keeps its number
                // and list.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                // hilangkan progress bar dari layar
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // kategori is sent as the fixed value "WIFI" here, while the denomination fetch
                // sends "wifi".
                Map<String, String> params = new HashMap<String, String>();
                // parameter string yang dikirim ke server (alamat server)
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", token);
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                params.put("kategori", "WIFI");

                return params;
            }

        };

        // kebijakan retry: timeout 30 detik, tanpa percobaan ulang
        int socketTimeout = 30000;
        // With zero retries Volley makes a single 30 s attempt and never posts the transaction a
        // second time on its own.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout, 0, 1.0F);
        reqTrx.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(reqTrx, requestTag);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulsa);

        // Pans the window so the focused field stays visible above the keyboard instead of
        // resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // toolbar fancy stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Wifi.id");
        // display back button
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        // klik back menghilangkan activity ini dan membuka home
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        phoneInput = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        // mendapatkan nilai tambahan dari extra intent
        Intent mIntent = getIntent();
        // An optional "msisdn" extra pre-fills the field and puts the cursor at its end. The text
        // is set before the watcher is attached, so the explicit fetch call below is what loads
        // the list.
        String mMsisdn = mIntent.getStringExtra("msisdn");
        // memasukkan nomor hp dari intent ke inputan
        if (mMsisdn != null) {
            phoneInput.setText(mMsisdn);
            phoneInput.setSelection(phoneInput.getText().length());
            // ambil denominasi kategori wifi
            fetchDenominations("wifi");
        }

        // memberi aksi apabila terjadi inputan di no hp
        TextWatcher tw = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // count is the number of characters inserted in one change. For example, pasting
            // "08123456" gives count 8 and length 8, so a fetch starts; typing a single digit
            // gives count 1 and does not.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Jika lebih dari 4 karakter masuk sekaligus dan panjang nomor lebih dari 4, ambil denominasi
                if ((count > 4) && phoneInput.getText().toString().length() > 4) {
                    fetchDenominations("wifi");
                }
            }

            public void afterTextChanged(Editable s) {
                // Typing the fourth character fetches exactly once, and later keystrokes do not
                // refetch. Pasting exactly 4 characters into an empty field is caught here,
                // because count 4 fails the check above.
                if (phoneInput.getText().toString().length() == 4) {
                    fetchDenominations("wifi");
                }
            }

        };
        phoneInput.addTextChangedListener(tw);

        // mapping button
        Button processButton = (Button) findViewById(R.id.btn_proses);
        // cancelButton must be assigned before setupCancelButton runs and before any transaction
        // response calls callOnClick on it.
        cancelButton = (Button) findViewById(R.id.btn_batal);

        // tombol batal/clear
        setupCancelButton();
    }

}
