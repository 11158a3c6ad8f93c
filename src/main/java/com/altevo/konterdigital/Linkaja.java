/*
 * Runs a LinkAja balance top-up screen. A phone number triggers a post of the "LINKAJA" category
 * and partner id to a price endpoint. The returned products fill a list, and a tapped row opens a
 * confirmation dialog whose proceed button signs and posts a transaction. Endpoint URLs and the
 * signing key are Base64 strings from native methods, decoded as the instance is built. The
 * partner id, phone number and device id come from "my_shared_preferences" whenever a request is
 * built. fetchDenoms hands a successful reply to populateDenomList, whose row click leads to
 * submitTransaction; a parsed or unparseable transaction reply resets the form by running the
 * cancel button's listener.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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

public class Linkaja extends AppCompatActivity {

    private static final String TAG = Login.class.getSimpleName();
    /**
     * Native base string decoded and suffixed with the endpoint name. The static library load runs
     * at class initialization, before this initializer calls getURL().
     */
    private String categoryUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "hargakategori.php";
    private String transactionUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "transaksi.php";
    /**
     * "success" value from the first element of the latest category reply, also written to the
     * error log.
     */
    String status;
    /**
     * One field serves both requests. fetchDenoms creates a dialog only when none exists, but
     * submitTransaction always replaces it, so showing and hiding act on the latest instance.
     */
    ProgressDialog progressDialog;
    String responseCode, responseMessage;
    SharedPreferences prefs;
    String favorite;
    ListView denomList;
    /**
     * Parallel product arrays; index i in each refers to the same product. They are rebuilt on
     * every successful category reply.
     */
    String[] productIds, productNames, productPrices;
    int textColor = Color.parseColor("#FFFFFF");
    EditText phoneInput;
    Switch favoriteSwitch;
    Button cancelButton;

    /**
     * Decoded key placed at the end of the signature text before hashing.
     */
    private String secretKey = new String(android.util.Base64.decode(getKey(), android.util.Base64.DEFAULT));
    static{ System.loadLibrary("keys");}
    /**
     * Tag shared by both requests added to the AppController queue.
     */
    String requestTag = "json_obj_req";
    public native String getKey();
    public native String getURL();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulsa);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Saldo LinkAja");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        phoneInput = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        // An "msisdn" extra prefills the field, moves the cursor to its end and starts a fetch.
        // The watcher is added afterwards, so this prefill causes no extra fetch.
        Intent intent = getIntent();
        String msisdn = intent.getStringExtra("msisdn");
        if (msisdn != null){
            phoneInput.setText(msisdn);
            phoneInput.setSelection(phoneInput.getText().length());
            fetchDenoms("LINKAJA");
        }

        // Fetches in two cases. The first is an edit inserting more than 4 characters while the
        // field holds more than 4, as when pasting "08123456789" (count 11, length 11). The second
        // is the length becoming exactly 4, as when typing the fourth digit. Every qualifying edit
        // sends a new request.
        final TextWatcher phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 4){
                    String msisdn = phoneInput.getText().toString();
                    if (msisdn.length() > 4)
                        fetchDenoms("LINKAJA");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                String msisdn = phoneInput.getText().toString();
                if (msisdn.length() == 4)
                    fetchDenoms("LINKAJA");

            }
        };

        phoneInput.addTextChangedListener(phoneWatcher);

        final Button buttonProses = (Button) findViewById(R.id.btn_proses);
        cancelButton = (Button) findViewById(R.id.btn_batal);
        // Depends on cancelButton being assigned on the line above.
        setupCancelButton();

    }

    /**
     * progressDialog must be non-null; each request method assigns it before this call.
     */
    private void showProgress(){
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress(){

        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Clears the number, the favorite switch and the list adapter. Empty text has length 0, so no
     * fetch follows. submitTransaction reuses this through callOnClick once a reply is handled.
     */
    public void setupCancelButton(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                phoneInput.setText("");
                favoriteSwitch.setChecked(false);
                denomList = (ListView) findViewById(R.id.ListDenom);
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Reparses the reply already checked by fetchDenoms. Each element, the first too, must have
     * "idproduk", "namaproduk" and "harga". A missing key throws before setAdapter, leaving the
     * old list shown.
     */
    public void populateDenomList(String response){

        try{
            JSONArray jarr = new JSONArray(response);

            productIds = new String[jarr.length()];
            productNames = new String[jarr.length()];
            productPrices = new String[jarr.length()];

            for (int i=0; i < jarr.length(); i++) {
                JSONObject resp = jarr.getJSONObject(i);
                String id = resp.getString("idproduk");
                String productName = resp.getString("namaproduk");
                String productPrice = resp.getString("harga");
                Log.d(TAG, "Nama Produk: "+productName);
                productIds[i] = id;
                productNames[i] = productName;
                productPrices[i] = productPrice;
            }

            denomList = (ListView) findViewById(R.id.ListDenom);
            DenomAdapter adapter = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);

            denomList.setAdapter(adapter);

            denomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Child views exist only for visible rows, so the adapter position is offset
                    // by the first visible one: position 9 with 6 first visible gives child 3. The
                    // code, name and price come from the row's text views.
                    int listPosition = i - denomList.getFirstVisiblePosition();
                    View rowView = denomList.getChildAt(listPosition);

                    TextView item = (TextView) rowView.findViewById(R.id.item);
                    TextView item2 = (TextView) rowView.findViewById(R.id.item2);
                    TextView item3 = (TextView) rowView.findViewById(R.id.item3);
                    String msisdn = phoneInput.getText().toString();
                    String pcode = item.getText().toString();
                    String namaproduk = item2.getText().toString();
                    String hargaproduk = item3.getText().toString();
                    final AlertDialog.Builder dialogalert = new AlertDialog.Builder(Linkaja.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_trx, null);
                    ((TextView) dialogView.findViewById(R.id.ask)).setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    ((TextView) dialogView.findViewById(R.id.msisdn)).setText(msisdn);
                    ((TextView) dialogView.findViewById(R.id.kodeproduk)).setText(pcode);
                    ((TextView) dialogView.findViewById(R.id.namaproduk)).setText(namaproduk);
                    ((TextView) dialogView.findViewById(R.id.hargaproduk)).setText(hargaproduk);

                    Button proses = (Button) dialogView.findViewById(R.id.btn_dialog_proses);
                    Button batal = (Button) dialogView.findViewById(R.id.btn_dialog_batal);
                    // Back and outside taps do not close it; only the proceed and cancel buttons
                    // do.
                    dialogalert.setCancelable(false);
                    dialogalert.setView(dialogView);
                    final AlertDialog dialog = dialogalert.create();
                    batal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    proses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The label text of the switch's current state is what gets sent as
                            // fav.
                            if (favoriteSwitch.isChecked())
                                favorite = favoriteSwitch.getTextOn().toString();
                            else
                                favorite = favoriteSwitch.getTextOff().toString();

                            // Read at the moment proceed is pressed. An absent key returns null,
                            // which concatenates as "null".
                            prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                            String id = prefs.getString("id", null);
                            String nohp = prefs.getString("nohp", null);
                            String deviceid = prefs.getString("deviceid",null);
                            // The hash input is product code, number, partner id and key in this
                            // order; any reordering yields a different token.
                            String plainSignature = pcode+msisdn+id+secretKey;
                            String signature = HashUtil.hash(plainSignature);

                            // The request is only queued here; the dialog is dismissed before the
                            // server answers.
                            submitTransaction(pcode, msisdn, id, signature, nohp, deviceid, favorite);
                            dialog.dismiss();
                        }
                    });

                    // show it
                    dialog.show();

                }
            });


        }
        catch (JSONException e) {
            Toast.makeText(getApplicationContext(),"Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Posts the category and partner id. Only a reply whose first element has "success" equal to
     * "1" is passed whole to populateDenomList.
     */
    public void fetchDenoms(final String kategori){

        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                categoryUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONArray jarr = new JSONArray(response);
                    // An empty reply array throws here and ends in the catch toast.
                    JSONObject resp = jarr.getJSONObject(0);
                    status = resp.getString("success");
                    Log.e(TAG, "Nilai sukses: "+status);
                    if (status.equals("1")){
                        Log.e(TAG, "Denom success: "+status);
                        populateDenomList(response);

                    }else{
                        Toast.makeText(getApplicationContext(),"Kategori tidak ditemukan",Toast.LENGTH_LONG).show();
                        Log.e(TAG, "Denom gagal: "+status);
                    }

                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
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
                // Volley calls this when building the body, so the partner id reflects the store
                // at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("kategori", kategori);
                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                String id = prefs.getString("id", null);
                params.put("idmitra", id);

                return params;
            }

        };

        // 30 s timeout with the default retry count, so the price lookup may be sent again after a
        // timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq, requestTag);

    }

    /**
     * Builds a new progress dialog on each call. It posts the signed transaction, and clears the
     * form once a reply reaches the listener.
     */
    public void submitTransaction(final String pcode, final String msisdn,final String id,
                                  final String token, final String nohp, final String deviceid, final String fav){


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Dana ...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                transactionUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    responseCode = jObj.getString("rc");
                    responseMessage = jObj.getString("message");

                    // The same path is taken whether rc is "00" or not: the server message is
                    // shown and the form is cleared.
                    if (responseCode.equals("00")){
                        MessageDialog showAlert = new MessageDialog();
                        showAlert.show(Linkaja.this, responseMessage);
                        cancelButton.callOnClick();
                    }else{
                        MessageDialog showAlert = new MessageDialog();
                        showAlert.show(Linkaja.this, responseMessage);
                        cancelButton.callOnClick();
                    }


                } catch (JSONException e) {
                    // An unparseable reply is reported in a MessageDialog and still clears the
                    // form.
                    new MessageDialog().show(Linkaja.this, "Error is: " + e.getMessage());
                    cancelButton.callOnClick();
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures only toast and hide progress, leaving the entered number and
                // list as they are.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", id);
                params.put("token", token);
                params.put("nomorhp", nohp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                // The transaction uses the same "LINKAJA" category as the product fetch.
                params.put("kategori", "LINKAJA");

                return params;
            }

        };

        // No retries, so Volley never posts a timed-out transaction a second time.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq, requestTag);

    }
}
