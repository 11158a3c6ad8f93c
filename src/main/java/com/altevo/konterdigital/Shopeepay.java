/*
 * Tops up a ShopeePay balance for a phone number the user types or receives through the "msisdn"
 * intent extra. Typing triggers fetchDenominations, which posts category "SHOPEE" and the stored
 * partner id; showDenominations then fills three parallel arrays from the reply and binds them to
 * a DenomAdapter. Tapping a row opens a confirmation dialog, and confirming reads the stored id,
 * number and device id from "my_shared_preferences", hashes them with the product code and key,
 * and passes everything to submitTransaction. After the server replies, the cancel button's
 * listener is run to clear the form.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shopeepay extends AppCompatActivity {
    Button cancelButton;
    EditText phoneInput;
    Switch favoriteSwitch;
    ListView denomList;
    /**
     * successCode comes from the denomination reply, and responseCode and responseMessage from the
     * transaction reply. Each is overwritten by the next response of its kind.
     */
    String successCode;
    String responseCode;
    String responseMessage;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    /**
     * Parallel arrays: index i of each describes the same product. They are replaced whole on
     * every successful fetch.
     */
    String[] productIds;
    String[] productNames;
    String[] productPrices;
    int greenColor = Color.parseColor("#8BC53F");
    int blackColor = Color.parseColor("#000000");
    int whiteColor = Color.parseColor("#FFFFFF");
    private static final String TAG = Login.class.getSimpleName();
    String requestTag = "json_obj_req";
    /**
     * Holds the switch's on or off label, read when the transaction is confirmed.
     */
    String favorite;
    /**
     * Built at construction from the Base64-decoded native getURL result plus the endpoint name.
     * The static block below loads the library before any instance field runs.
     */
    private String categoryUrl= new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hargakategori.php";
    private String transactionUrl= new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));
    public native String getURL();
    public native String getKey();

    static {
        System.loadLibrary("keys");
    }

    /**
     * Relies on progressDialog being non-null, which the request methods ensure before their
     * callbacks can run.
     */
    private void hideProgress() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Resets the form by clearing the number, unchecking favourite and removing the list adapter.
     * Clearing the text leaves length 0, so the phone watcher does not start a fetch.
     */
    public void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener(){
            public void onClick (View v) {
                phoneInput.setText("");
                favoriteSwitch.setChecked(false);
                denomList = (ListView) findViewById(R.id.ListDenom);
                denomList.setAdapter(null);
            }
        });
    }

    /**
     * Parses the reply a second time and requires idproduk, namaproduk and harga on every element.
     * One missing key abandons the whole list with a toast before the adapter is set.
     */
    public void showDenominations(String response){
        try {
            JSONArray array = new JSONArray(response);
            productIds = new String[array.length()];
            productNames = new String[array.length()];
            productPrices = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {

                JSONObject jsonObject = array.getJSONObject(i);
                // Storing each json item values in variable
                String idproduk = jsonObject.getString("idproduk");
                String namaproduk = jsonObject.getString("namaproduk");
                String harga = jsonObject.getString("harga");

                Log.d(TAG, "Nama Produk: " + namaproduk);
                productIds[i] = idproduk;
                productNames[i] = namaproduk;
                productPrices[i] = harga;
            }

            // A new adapter and a new click listener replace the old ones on each successful
            // fetch.
            denomList = (ListView) findViewById(R.id.ListDenom);
            DenomAdapter adapter = new DenomAdapter(getApplicationContext(), productIds, productNames, productPrices);
            denomList.setAdapter(adapter);
            denomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getChildAt counts only visible rows, so the position is shifted by the first
                    // visible one, e.g. position 7 with first visible 5 reads child 2. The values
                    // come from whatever text that row's item, item2 and item3 views show.
                    final TextView idproduk = ((TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item));
                    TextView namaproduk = ((TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item2));
                    TextView harga = ((TextView) denomList.getChildAt(position - denomList.getFirstVisiblePosition()).findViewById(R.id.item3));

                    // The number is read when the row is tapped, so any edits made after the list
                    // loaded are used.
                    final String phoneNumber = phoneInput.getText().toString();
                    final String idprodukValue = idproduk.getText().toString();
                    final String namaprodukValue = namaproduk.getText().toString();
                    final String hargaValue = harga.getText().toString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(Shopeepay.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_trx, null);
                    TextView ask = (TextView) dialogView.findViewById(R.id.ask);
                    ask.setText("ANDA YAKIN AKAN MELAKUKAN TRANSAKSI ?");
                    TextView msisdnView = (TextView) dialogView.findViewById(R.id.msisdn);
                    msisdnView.setText(phoneNumber);
                    TextView kodeprodukView = (TextView) dialogView.findViewById(R.id.kodeproduk);
                    kodeprodukView.setText(idprodukValue);
                    TextView namaprodukView = (TextView) dialogView.findViewById(R.id.namaproduk);
                    namaprodukView.setText(namaprodukValue);
                    TextView hargaprodukView = (TextView) dialogView.findViewById(R.id.hargaproduk);
                    hargaprodukView.setText(hargaValue);
                    Button prosesButton = (Button) dialogView.findViewById(R.id.btn_dialog_proses);
                    Button batalButton = (Button) dialogView.findViewById(R.id.btn_dialog_batal);
                    // The dialog is not cancelable, so only the batal or proses buttons close it.
                    builder.setCancelable(false);
                    builder.setView(dialogView);

                    final AlertDialog alertDialog = builder.create();
                    batalButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick (View v) {
                            alertDialog.dismiss();
                        }
                    });
                    prosesButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick (View v) {
                            if (favoriteSwitch.isChecked()) {
                                favorite = favoriteSwitch.getTextOn().toString();
                            } else {
                                favorite = favoriteSwitch.getTextOff().toString();
                            }
                            // A key that was never stored comes back null and is passed on as
                            // null.
                            prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                            String idmitra = prefs.getString("id", null);
                            String nohp = prefs.getString("nohp", null);
                            String deviceid = prefs.getString("deviceid", null);
                            // The values are joined before hashing, e.g. product "SP10", number
                            // "0812" and partner "77" hash "SP10081277" followed by the key.
                            String signature = HashUtil.hash(idprodukValue+phoneNumber+idmitra+secretKey);
                            submitTransaction(idprodukValue, phoneNumber, idmitra, signature, nohp, deviceid, favorite);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Loads the denomination list for a category. It can fire several times while typing, and it
     * reuses one progress dialog so repeated calls do not stack spinners.
     */
    public void fetchDenominations (final String kategori) {

        if (progressDialog == null) progressDialog = new ProgressDialog(Shopeepay.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Denom ...");
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                categoryUrl,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONArray array = new JSONArray(response);
                            // Success is read only from the first element, so an empty array
                            // throws JSONException and ends in the error toast.
                            JSONObject jsonObject = array.getJSONObject(0);
                            successCode = jsonObject.getString("success");

                            if(successCode.equals("1")) {
                                // Passes the raw string on, so each element carries the success
                                // flag and the product fields side by side.
                                showDenominations(response);
                            } else {
                                Toast.makeText(getApplicationContext(),"Kategori tidak ditemukan",Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                        hideProgress();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("kategori", kategori);
                // The partner id is read when Volley builds the body, not when fetchDenominations
                // is called.
                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String idmitra = prefs.getString("id", null);
                params.put("idmitra", idmitra);
                return params;
            }
        };
        // One retry allows up to two attempts of 30 seconds each, since the multiplier of 1 does
        // not lengthen the second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // initial timeout duration
                1, // max number of retry attempts
                1 // back off multiplier
                // timeout retry
        ));
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Posts the confirmed purchase with kategori "SHOPEEPAY". token is the hash built in the
     * confirm handler.
     */
    public void submitTransaction (final String pcode, final String msisdn, final String idmitra, final String token, final String nohp, final String deviceid, final String fav) {

        // A new dialog replaces any earlier one, including the one reused by fetchDenominations.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Dana ...");
        showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                transactionUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            responseCode = jsonObject.getString("rc");
                            responseMessage = jsonObject.getString("message");

                            // Whether rc is "00" or not, the server message is shown and the form
                            // is reset the same way.
                            if(responseCode.equals("00")) {
                                new MessageDialog().show(Shopeepay.this, responseMessage);
                                cancelButton.callOnClick();
                            } else {
                                new MessageDialog().show(Shopeepay.this, responseMessage);
                                cancelButton.callOnClick();
                            }
                        } catch (JSONException e) {
                            new MessageDialog().show(Shopeepay.this, "Error is: " + e.getMessage());
                            // The form is reset even when the reply cannot be parsed.
                            cancelButton.callOnClick();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure or timeout leaves the number and list in place, so the user
                // can confirm again.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", token);
                params.put("nomorhp", nohp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                // Fixed here, while the denomination lookup sends "SHOPEE".
                params.put("kategori", "SHOPEEPAY");
                return params;
            }
        };
        // Zero retries gives a single 30-second attempt, so a timeout does not resend the
        // purchase.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, // initial timeout duration
                0, // max number of retry attempts
                1 // back off multiplier
                // timeout retry
        ));
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pulsa);
        // The window pans to keep the focused field visible rather than resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topup Saldo ShopeePay");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(whiteColor);
        toolbar.setSubtitleTextColor(whiteColor);
        final Button okButton;
        phoneInput = (EditText) findViewById(R.id.txt_nomor);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);
        Intent i = getIntent();
        String msisdn = i.getStringExtra("msisdn");
        // The number is filled before the watcher is attached, so setText starts no fetch; the
        // explicit call loads the list once instead.
        if(msisdn != null) {
            phoneInput.setText(msisdn);
            phoneInput.setSelection(phoneInput.getText().length());
            fetchDenominations("SHOPEE");
        }
        TextWatcher phoneNumberTextWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Handles multi-character insertions such as a paste: putting "081234" into an
                // empty field gives count 6 and length 6, so it fetches, and afterTextChanged does
                // not because the length is not 4.
                if(count > 4 && phoneInput.getText().toString().length() > 4) {
                    fetchDenominations("SHOPEE");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String msisdn = phoneInput.getText().toString();
                // Typing one key at a time fetches once when the fourth character arrives, e.g. at
                // "0812"; the fifth key neither equals 4 here nor inserts more than 4 above.
                if (msisdn.length() == 4) {
                    fetchDenominations("SHOPEE");
                }
            }
        };
        phoneInput.addTextChangedListener(phoneNumberTextWatcher);
        okButton = (Button) findViewById(R.id.btn_proses);
        cancelButton = (Button) findViewById(R.id.btn_batal);
        // Must come after cancelButton is assigned, since the listener is attached to that
        // reference.
        setupCancelButton();
    }
}
