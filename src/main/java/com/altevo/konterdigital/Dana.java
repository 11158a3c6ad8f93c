/*
 * Runs the DANA top-up screen. Once a phone number is typed or passed in as the msisdn extra, it
 * posts the category and the stored partner id to fetch denominations and lists them. Tapping a
 * row asks for confirmation and then posts a transaction. The partner id, phone and device id come
 * from the my_shared_preferences store, and the transaction carries a hash of product code,
 * number, partner id and a secret key. Both requests go through the AppController Volley queue and
 * share one progress dialog. Each parsed transaction reply is shown in a MessageDialog before the
 * form is reset through the cancel button.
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dana extends AppCompatActivity {

    /**
     * Log lines from this screen are tagged with the Login class's simple name.
     */
    private static final String logTag = Login.class.getSimpleName();

    // Colors
    int green = Color.parseColor("#8BC53F");
    int black = Color.parseColor("#000000");
    int white = Color.parseColor("#FFFFFF");

    Button cancelButton;
    EditText nomorField;
    Switch favoriteSwitch;
    ListView denomList;
    SharedPreferences prefs;
    /**
     * Shared between the request callbacks and the confirm dialog: each reply overwrites these,
     * and favorite holds the switch label sent with the next transaction.
     */
    String success;
    String favorite;

    String responseCode;
    String responseMessage;

    // Progress dialog
    ProgressDialog progressDialog;

    String requestTag = "json_obj_req";
    /**
     * Parallel arrays rebuilt on every successful denomination reply and handed to DenomAdapter;
     * an index is the same product in all three.
     */
    String[] productIds;
    String[] productNames;
    String[] productPrices;

    /**
     * Each endpoint is the decoded native base URL followed by a decoded page name. The static
     * block below runs at class initialization, before these instance initializers call the native
     * methods.
     */
    private String denomUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + new String(Base64.decode("aGFyZ2FrYXRlZ29yaS5waHA=", Base64.DEFAULT));
    private String transactionUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + new String(Base64.decode("dHJhbnNha3NpLnBocA==", Base64.DEFAULT));
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    static {
        System.loadLibrary("keys");
    }

    public native String getKey();
    public native String getURL();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with the pulsa screen; only the toolbar title marks this one as
        // DANA.
        setContentView(R.layout.activity_pulsa);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // TOOLBAR disini
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Saldo Dana");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(white);
        toolbar.setSubtitleTextColor(white);
        // Akhir TOOLBAR

        nomorField = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch  = (Switch) findViewById(R.id.switch1);

        Intent intent = getIntent();
        // A number passed in the intent is filled in and fetched right away. This setText runs
        // before the watcher is attached, so it does not trigger a second fetch.
        String phone = intent.getStringExtra("msisdn");

        if (phone!=null) {
            nomorField.setText(phone);
            nomorField.setSelection(nomorField.getText().length());

            getDenom("DANA");
        }

        // Fetches denominations in two cases. First, when a single edit inserts more than four
        // characters into text already longer than four, such as a paste. Second, when the text
        // reaches exactly four characters. Typing 0812 one key at a time fetches at the fourth
        // digit. A fifth typed digit has count 1 and fetches nothing. Pasting 081234567 has count
        // 9 and fetches once in onTextChanged; afterTextChanged then sees length 9 and does not
        // fetch again.
        final TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //this is where you can do something before the text is changed
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                //this is where you can do something while the text is changing
                if (count > 4 && nomorField.getText().toString().length() > 4) {
                    getDenom("DANA");
                }
            }

            public void afterTextChanged(Editable s) {
                //this is where you can do something after the text is changed
                if (nomorField.getText().toString().length()==4) {
                    getDenom("DANA");
                }
            }

        };

        nomorField.addTextChangedListener(mTextEditorWatcher);

        Button prosesButton = (Button) findViewById(R.id.btn_proses);
        cancelButton = (Button) findViewById(R.id.btn_batal);

        setupCancelButton();
    }

    /**
     * Assumes progressDialog was already created by getDenom or doTransaction; both callers create
     * it before any reply can arrive.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Resets the form to empty. Setting empty text runs the watcher, but with count 0 and length 0
     * neither branch fetches. Removing the adapter clears the list. doTransaction reuses this
     * handler through callOnClick after each parsed reply.
     */
    public void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nomorField.setText("");
                favoriteSwitch.setChecked(false);

                denomList = (ListView) findViewById(R.id.ListDenom);
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Parses the full response array again. Every element, including the first one that carries
     * success, must have idproduk, namaproduk and harga. A missing key throws before the adapter
     * is replaced, so the old list stays and a toast is shown.
     */
    public void showDenomList(String data) {
        try {
            JSONArray jsonResult = new JSONArray(data);
            productIds = new String[jsonResult.length()];
            productNames = new String[jsonResult.length()];
            productPrices = new String[jsonResult.length()];
            for (int i = 0; i < jsonResult.length(); i++) {
                JSONObject jsonObject = jsonResult.getJSONObject(i);
                String code = jsonObject.getString("idproduk");
                String name = jsonObject.getString("namaproduk");
                String price = jsonObject.getString("harga");

                Log.d(logTag,"Nama Produk: " + name);

                productIds[i] = code;
                productNames[i] = name;
                productPrices[i] = price;
            }

            denomList = (ListView) findViewById(R.id.ListDenom);
            DenomAdapter adapter = new DenomAdapter(this.getApplicationContext(), productIds, productNames, productPrices);
            denomList.setAdapter(adapter);
            denomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getChildAt takes an index among visible rows, so the first visible position
                    // is subtracted. For example, with row 3 at the top, a tap on position 5 reads
                    // child 2. The code, name and price are then taken from that row's TextViews.
                    TextView textCode = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item);
                    TextView textName = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item2);
                    TextView textPrice = (TextView)denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item3);

                    final String msisdn = nomorField.getText().toString();
                    final String pcode = textCode.getText().toString();
                    String namaproduk = textName.getText().toString();
                    String hrgproduk = textPrice.getText().toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(Dana.this);

                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogLayout = inflater.inflate(R.layout.dialog_trx, null);

                    TextView textAsk = (TextView) dialogLayout.findViewById(R.id.ask);
                    textAsk.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");

                    TextView textMSISDN = (TextView) dialogLayout.findViewById(R.id.msisdn);
                    textMSISDN.setText(msisdn);

                    TextView textPCode = (TextView) dialogLayout.findViewById(R.id.kodeproduk);
                    textPCode.setText(pcode);

                    TextView textPName = (TextView) dialogLayout.findViewById(R.id.namaproduk);
                    textPName.setText(namaproduk);

                    TextView textHrgProd = (TextView) dialogLayout.findViewById(R.id.hargaproduk);
                    textHrgProd.setText(hrgproduk);

                    Button btnOK = (Button) dialogLayout.findViewById(R.id.btn_dialog_proses);
                    Button btnCancel = (Button) dialogLayout.findViewById(R.id.btn_dialog_batal);

                    // Not cancelable, so only the dialog's own OK and cancel buttons close it.
                    builder.setCancelable(false);
                    builder.setView(dialogLayout);
                    final AlertDialog dialog = builder.create();

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch's on or off label, not a boolean, becomes the fav
                            // parameter sent to the server.
                            if (favoriteSwitch.isChecked()) {
                                favorite = favoriteSwitch.getTextOn().toString();
                            } else {
                                favorite = favoriteSwitch.getTextOff().toString();
                            }

                            prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);

                            // Each value is null when the key was never stored. String
                            // concatenation then puts the text null into the hash input, and a
                            // null map value is posted for the other two.
                            String id = prefs.getString("id", null);
                            String nohp = prefs.getString("nohp", null);
                            String deviceid = prefs.getString("deviceid", null);

                            // Example: pcode D10, msisdn 0812 and id M1 give D100812M1 followed by
                            // the decoded key as the hash input, which is sent as token.
                            String hash = HashUtil.hash(pcode + msisdn + id + secretKey);

                            doTransaction(pcode,msisdn,id,hash,nohp,deviceid,favorite);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public void getDenom(final String kategori) {
        // The dialog is created lazily and then reused; doTransaction replaces it with a new one,
        // which later fetches go on using.
        if (progressDialog == null) progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                denomUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONArray jArray = new JSONArray(response);
                            JSONObject obj = jArray.getJSONObject(0);

                            success = obj.getString("success");
                            // Only the first element's success field decides whether the list is
                            // shown; any other value gives the not-found toast and leaves the
                            // current list.
                            if (success.equals("1")) {
                                showDenomList(response);
                            } else {
                                Toast.makeText(getApplicationContext(), "Kategori tidak ditemukan", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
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

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to route url
                Map<String, String> params = new HashMap<String, String>();
                params.put("kategori", kategori);
                prefs = getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                String id = prefs.getString("id", null);
                params.put("idmitra", id);
                return params;
            }

        };

        // Set retry policy
        int socketTimeout = 30000;
        // Uses Volley's default retry count for this read-only lookup, whereas the delete and
        // transaction requests use zero.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    /**
     * Posts one purchase. The token must be the hash built in the confirm dialog, and the category
     * is always sent as DANA whatever getDenom used.
     */
    public void doTransaction(final String pcode, final String msisdn, final String idmitra, final  String token, final String nomorhp, final  String deviceid, final String fav) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Dana ...");
        showProgress();

        final StringRequest strReq = new StringRequest(Request.Method.POST,
                transactionUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONObject obj = new JSONObject(response);

                            responseCode = obj.getString("rc");
                            responseMessage = obj.getString("message");

                            // Both branches show the server message and reset the form, so a
                            // failed code is told apart only by the message text.
                            if (responseCode.equals("00")) {
                                new MessageDialog().show(Dana.this, responseMessage);
                                cancelButton.callOnClick();
                            } else {
                                new MessageDialog().show(Dana.this, responseMessage);
                                cancelButton.callOnClick();
                            }
                        } catch (JSONException e) {
                            new MessageDialog().show(Dana.this, "Error is: " + e.getMessage());
                            cancelButton.callOnClick();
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

            // Post Params
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to route url
                Map<String, String> params = new HashMap();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", token);
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                params.put("kategori", "DANA");
                return params;
            }

        };

        // Set retry policy
        int socketTimeout = 30000;
        // Zero retries, so a purchase that times out after 30 seconds is not posted a second time
        // by Volley.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }
}
