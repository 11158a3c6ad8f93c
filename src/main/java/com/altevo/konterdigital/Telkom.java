/*
 * Drives a two-step Telkom bill payment screen. The process button posts a CEKTELKOM inquiry to
 * the transaction endpoint, and when the server answers rc "00" a TelkomResponseListener starts a
 * ten-second TelkomDelayTimer whose finish calls cekTagihan to fetch the bill details. A lookup
 * with success "1" and kode "00" shows the bill text and swaps the process button for the pay
 * button. The pay button posts a TELKOM payment carrying the customer name saved by that lookup,
 * and after the same delay the receipt screen opens. The response fields and the progress dialog
 * are activity state shared with the listener and timer classes, and the cancel button's handler
 * doubles as the reset used after failures.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Telkom extends AppCompatActivity {
    SharedPreferences prefs;
    EditText nomor;
    Button prosesButton,bayarButton, batalButton;
    Switch favoriteSwitch;
    TextView keterangan;


    /**
     * Response values kept between calls: nama from the bill lookup is later sent as the customer
     * name with the payment, and rc and pesan are written by TelkomResponseListener rather than by
     * this class.
     */
    String sn,success,rc,kode,nama,pesan,favorite;

    /**
     * Replaced with a new dialog at the start of each request; showProgress and hideProgress act
     * on whichever dialog was created last, so neither may run before the first request.
     */
    ProgressDialog progressDialog;
    /**
     * Both endpoints share the Base64-decoded base address returned by the native getURL; these
     * initializers can call native code because the static block loads the library when the class
     * is initialized, before any instance exists.
     */
    private String urlTagihan = new String(Base64.decode(getURL(),Base64.DEFAULT))+"gettagihan.php";
    private String urlTransaksi = new String(Base64.decode(getURL(),Base64.DEFAULT))+"transaksi.php";
    /**
     * Shared secret appended to the fields hashed into each request token.
     */
    private String key = new String(Base64.decode(getKey(),Base64.DEFAULT));

    Handler handler = new Handler();

    /**
     * Called by TelkomDelayTimer after an inquiry is accepted; the reply, handled on the main
     * thread, fills success, kode and nama and decides whether the pay button appears.
     */
    final String cekTagihan(final String msisdn) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Tagihan ...");
        showProgress();
        Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlTagihan, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    success = jObj.getString("success");
                    kode = jObj.getString("kode");
                    nama = jObj.getString("nama");
                    if (success.equals("1")) {
                        // Only read when success is "1"; each "|" in the bill text becomes a line
                        // break, so "A|B" shows as two lines.
                        sn = jObj.getString("sn").replace("|", "\r\n");
                        // kode "00" means the bill can be paid, so it is shown and the pay button
                        // offered; any other kode shows the server text and resets the form.
                        if(kode.equals("00")){
                            keterangan.setText(sn);
                            keterangan.setVisibility(View.VISIBLE);

                            prosesButton.setVisibility(View.GONE);
                            bayarButton.setVisibility(View.VISIBLE);
                        } else {
                            prosesButton.setVisibility(View.GONE);
                            bayarButton.setVisibility(View.GONE);
                            final MessageDialog messageDialog = new MessageDialog();
                            messageDialog.show(Telkom.this,sn);
                            batalButton.callOnClick();
                        }
                    } else {
                        // A success other than "1" is reported as a timeout and the form is reset
                        // so the user can start again.
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.show(Telkom.this,"Koneksi Timeout, Silakan Ulangi");
                        batalButton.callOnClick();
                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks success, kode, nama, or sn on the
                    // success path.
                    new MessageDialog().show(Telkom.this, "Error is: " + e.getMessage());
                    batalButton.callOnClick();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error or timeout only the toast and dismissing the dialog happen;
                // the form is not reset.
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                params.put("kategori", "TELKOM");
                return params;
            }


        };

        // 30-second timeout with one retry and a backoff multiplier of 1; Volley adds timeout
        // times multiplier on each retry, so the retry waits up to 60 seconds before the error
        // listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f));

        // Queued on the app-wide Volley queue; the call returns at once and the listeners run
        // later.
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag);

        return success;

    }
    String tag = "json_obj_req";
    /**
     * Checks isShowing so a second dismiss or show on the same dialog does nothing;
     * TelkomResponseListener and TelkomDelayTimer call these from outside the class.
     */
    final void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    final void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * Wires the three buttons; must run after onCreate has looked up the views, because the
     * listeners read and change those fields.
     */
    public void setupListeners(){
        prosesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idpel = nomor.getText().toString();
                // The switch's on or off label, not a boolean, is what the server receives as fav.
                if(favoriteSwitch.isChecked()) {
                    favorite = favoriteSwitch.getTextOn().toString();
                } else {
                    favorite = favoriteSwitch.getTextOff().toString();
                }
                // Partner id, phone number and device id come from the stored login data; a
                // missing entry is null, and concatenating null into rawKey yields the text
                // "null".
                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String idMitra = prefs.getString("id", null);
                String nomorHp = prefs.getString("nohp",null);
                String deviceId = prefs.getString("deviceid", null);
                // Token for the inquiry: HashUtil.hash over the literal CEKTELKOM, the customer
                // number, the partner id and the secret; the payment uses TELKOM in place of
                // CEKTELKOM, so each token matches its pcode.
                String rawKey = "CEKTELKOM"+idpel+idMitra+key;
                String hashkey = HashUtil.hash(rawKey);
                // An empty number shows a prompt and sends nothing.
                if(idpel.isEmpty() || idpel.equals("")) {
                    final MessageDialog dialogbuilder = new MessageDialog();
                    dialogbuilder.show(Telkom.this,"SILAHKAN MASUKKAN ID PELANGGAN");
                } else {

                    // INQ goes only to TelkomResponseListener, which uses it to choose between the
                    // bill lookup and the receipt; no customer name exists yet, so an empty name
                    // is sent.
                    kirimTransaksi("CEKTELKOM",idpel,idMitra,hashkey,"INQ",nomorHp,deviceId,favorite,"");
                }
            }
        });

        // Resets the form to the inquiry state; also called programmatically after failures so the
        // user restarts from a blank number.
        batalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nomor.setText("");
                keterangan.setText("");
                keterangan.setVisibility(View.INVISIBLE);
                prosesButton.setVisibility(View.VISIBLE);
                bayarButton.setVisibility(View.GONE);
                favoriteSwitch.setChecked(false);
            }
        });

        bayarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idpel = nomor.getText().toString();
                if(favoriteSwitch.isChecked()) {
                    favorite = favoriteSwitch.getTextOn().toString();
                } else {
                    favorite = favoriteSwitch.getTextOff().toString();
                }
                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String idMitra = prefs.getString("id", null);
                String nomorHp = prefs.getString("nohp",null);
                String deviceId = prefs.getString("deviceid", null);
                // No empty-number check: this button only becomes visible after a successful
                // lookup, but the number is read again from the field, so an edit made after the
                // lookup is what is sent.
                String rawKey = "TELKOM"+idpel+idMitra+key;
                String hashkey = HashUtil.hash(rawKey);
                // nama is the customer name stored by cekTagihan's response.
                kirimTransaksi("TELKOM",idpel,idMitra,hashkey,"PAY",nomorHp,deviceId,favorite,nama);

            }
        });

    }

    /**
     * Sends either step to the transaction endpoint; the reply goes to a TelkomResponseListener
     * holding this activity, the step mode and the number, while the error path only toasts and
     * closes the dialog.
     */
    public void kirimTransaksi(
            final String pcode,
            final String msisdn,
            final String idmitra,
            final String hashkey,
            final String mode,
            final String nomorhp,
            final String deviceid,
            final String fav,
            final String namapelanggan) {

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi Telkom ...");
        showProgress();

        Request<String> jsonObjReq = new StringRequest(Request.Method.POST,
                urlTransaksi, new TelkomResponseListener(this, mode, msisdn), new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("pcode", pcode);
                params.put("msisdn", msisdn);
                params.put("idmitra", idmitra);
                params.put("token", hashkey);
                // The mode field sent to the server is always PROD; the INQ or PAY argument is
                // used only on the device.
                params.put("mode", "PROD");
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                params.put("kategori", "TELKOM");
                params.put("nama", namapelanggan);

                return params;
            }

        };

        // No retries: each tap sends the transaction once, and a 30-second timeout goes straight
        // to the error listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f));

        AppController.getInstance().addToRequestQueue(jsonObjReq, tag);
    }
    int warnaTeks = Color.parseColor("#FFFFFF");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postpaidpln);

        final ProgressBar pBar = (ProgressBar) findViewById(R.id.pBar);
        // inisialiasi Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pembayaran Tagihan Telkom");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(warnaTeks);
        toolbar.setSubtitleTextColor(warnaTeks);

        nomor = (EditText) findViewById(R.id.txt_nomor);
        keterangan = (TextView) findViewById(R.id.txt_keterangan);
        prosesButton = (Button) findViewById(R.id.btn_proses);
        bayarButton = (Button) findViewById(R.id.btn_bayar);
        batalButton = (Button) findViewById(R.id.btn_batal);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);
        // get data intent
        Intent intent = getIntent();
        // A caller may pass the number as the msisdn extra; it is prefilled and the cursor moved
        // to its end.
        String msisdn = intent.getStringExtra("msisdn");
        if (msisdn != null) {
            nomor.setText(msisdn);
            nomor.setSelection(nomor.getText().length());
        }

        // The bill text stays hidden until a lookup succeeds.
        keterangan.setVisibility(View.INVISIBLE);


        setupListeners();
    }

    /**
     * Implemented in the keys native library; both return Base64 text decoded by the field
     * initializers.
     */
    public native String getURL();
    public native String getKey();

    static {
        // Runs once when the class is initialized, before any instance field initializer calls
        // getURL or getKey.
        System.loadLibrary("keys");
    }
}
