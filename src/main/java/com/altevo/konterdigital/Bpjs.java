/*
 * Runs a two-step payment screen for the BPJS category. The process button posts a CEKBPJS/INQ
 * transaction signed with a hash. PaymentListener reads its rc, and on "00" a ReceiptTimer later
 * calls getTagihan, which shows the bill text and swaps in the pay button. The pay button posts a
 * BPJS/PAY transaction whose success opens Struk. State is shared through fields: getTagihan fills
 * customerName for the pay request, PaymentListener fills resultCode and message, and every
 * request replaces progressDialog, which showProgress and hideProgress then act on.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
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

public class Bpjs extends AppCompatActivity {
    /**
     * Both URLs append a script name to the Base64-decoded base returned by the native getURL;
     * these initializers run at construction, after the static block has already loaded the native
     * library at class load.
     */
    private String tagihanUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "gettagihan.php";
    private String transaksiUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "transaksi.php";
    /**
     * Used only as the tail of the string hashed into each request's token, never put in a request
     * body directly.
     */
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    /**
     * Written by PaymentListener from the rc and message fields of a transaction reply.
     */
    String resultCode;
    String message;

    EditText nomorInput;
    TextView infoText;
    Switch favoriteSwitch;
    Button processButton;
    Button payButton;
    Button cancelButton;

    /**
     * serialNumber, customerName, responseCode and success are written by the getTagihan reply;
     * customerName stays null until a lookup succeeds in parsing.
     */
    String serialNumber;
    String customerName;
    /**
     * Holds the switch's on or off label text, recomputed on every process or pay click.
     */
    String favorite;
    String responseCode;
    String success;

    SharedPreferences prefs;
    ProgressDialog progressDialog;

    int titleColor = Color.parseColor("#FFFFFF");

    int iconColor = Color.parseColor("#8BC53F");
    int menuColor = Color.parseColor("#000000");
    Handler handler = new Handler();

    /**
     * Same tag for both request kinds in the AppController queue.
     */
    String requestTag = "json_obj_req";

    public native String getURL();
    public native String getKey();
    final String getTagihan(final String msisdn) {
        // A fresh non-cancelable dialog per call; older dialogs are no longer reachable through
        // the field, so hide and show only affect this one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Tagihan ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, tagihanUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                try {
                    JSONObject obj = new JSONObject(response);
                    // getString throws JSONException when a key is missing, so a reply lacking
                    // success, kode or nama goes to the catch branch and resets the form; nama is
                    // read even when success is not "1".
                    success = obj.getString("success");
                    responseCode = obj.getString("kode");
                    customerName = obj.getString("nama");
                    if (success.equals("1")) {
                        // Pipe separators become CRLF so each field shows on its own line, e.g.
                        // "A|B" renders as two lines.
                        serialNumber = obj.getString("sn").replace("|", "\r\n");
                        // Only kode "00" shows the bill and reveals the pay button; any other code
                        // shows the sn text as a message and resets.
                        if (responseCode.equals("00")) {
                            infoText.setText(serialNumber);
                            infoText.setVisibility(View.VISIBLE);
                            processButton.setVisibility(View.GONE);
                            payButton.setVisibility(View.VISIBLE);
                        } else {
                            processButton.setVisibility(View.GONE);
                            payButton.setVisibility(View.GONE);
                            MessageDialog info = new MessageDialog();
                            info.show(Bpjs.this, serialNumber);
                            // callOnClick runs the cancel handler at once, clearing the input and
                            // bringing back the process button.
                            cancelButton.callOnClick();
                        }
                    } else {
                        MessageDialog info = new MessageDialog();
                        info.show(Bpjs.this, "Koneksi Timeout, Silakan Ulangi");
                        cancelButton.callOnClick();
                    }
                } catch (JSONException e) {
                    new MessageDialog().show(Bpjs.this, "Error is: " + e.getMessage());
                    cancelButton.callOnClick();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only toasts; the buttons and input are left as they were.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                params.put("kategori", "BPJS");
                return params;
            }
        };

        // 30 s timeout with one retry; multiplier 1 keeps the retry's timeout at 30 s too.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        AppController.getInstance().addToRequestQueue(strReq, requestTag);

        return success;
    }
    final void showProgress() {
        // The isShowing checks make both calls repeatable, which matters because ReceiptTimer
        // calls showProgress on every tick.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
    final void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
    static {
        // Runs once when the class loads, before any instance exists, so the native getURL and
        // getKey used by the field initializers are already bound.
        System.loadLibrary("keys");
    }
    /**
     * Must run after onCreate has looked up the views, since every handler dereferences those
     * fields.
     */
    public void setListeners() {
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idpel = nomorInput.getText().toString();
                favorite = favoriteSwitch.isChecked() ? favoriteSwitch.getTextOn().toString() : favoriteSwitch.getTextOff().toString();
                // Preferences are read on each click; a key never stored yields null, which string
                // concatenation turns into the text "null" inside the hashed input.
                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
                String id = prefs.getString("id", null);
                String nomorhp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                // Token is the hash of pcode, customer number, partner id and secret joined; e.g.
                // idpel "123" and id "M1" hash "CEKBPJS123M1" followed by the secret.
                String key = HashUtil.hash("CEKBPJS" + idpel + id + secretKey);

                // An empty customer number shows a prompt and sends nothing.
                if (idpel.isEmpty() || idpel.equals("")) {
                    MessageDialog info = new MessageDialog();
                    info.show(Bpjs.this, "SILAHKAN MASUKKAN ID PELANGGAN");
                } else {
                    // nama is empty for the inquiry because no customer name is known yet.
                    transaksi("CEKBPJS", idpel, id, key, "INQ", nomorhp, deviceid, favorite, "");
                }
            }
        });

        // Restores the initial form state; the response handlers also invoke it to reset after a
        // failure.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nomorInput.setText("");
                infoText.setText("");
                infoText.setVisibility(View.INVISIBLE);
                processButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.GONE);
                favoriteSwitch.setChecked(false);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idpel = nomorInput.getText().toString();
                favorite = favoriteSwitch.isChecked() ? favoriteSwitch.getTextOn().toString() : favoriteSwitch.getTextOff().toString();

                prefs = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);

                String id = prefs.getString("id", null);
                String nomorhp = prefs.getString("nohp", null);
                String deviceid = prefs.getString("deviceid", null);
                // The pay token uses the "BPJS" prefix, matching the pcode sent with it, so it
                // differs from the inquiry token for the same customer.
                String key = HashUtil.hash("BPJS" + idpel + id + secretKey);

                // customerName comes from the latest getTagihan reply.
                transaksi("BPJS", idpel, id, key, "PAY", nomorhp, deviceid, favorite, customerName);
            }
        });
    }
    /**
     * mode only steers what PaymentListener does on success; the posted mode field is always the
     * constant "PROD".
     */
    public void transaksi(final String pcode, final String msisdn, final String idmitra, final String token, final String mode, final String nomorhp, final String deviceid, final String fav, final String nama) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Transaksi BPJS ...");
        showProgress();
        // PaymentListener gets this activity so it can update its fields and views when the reply
        // arrives.
        StringRequest strReq = new StringRequest(Request.Method.POST, transaksiUrl, new PaymentListener(this, mode, msisdn), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
                params.put("mode", "PROD");
                params.put("nomorhp", nomorhp);
                params.put("deviceid", deviceid);
                params.put("fav", fav);
                params.put("kategori", "BPJS");
                params.put("nama", nama);
                return params;
            }
        };
        // With zero retries, a timed-out transaction is not sent a second time, unlike the bill
        // lookup.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postpaidpln);
        ProgressBar pBar = (ProgressBar) findViewById(R.id.pBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Pembayaran Tagihan BPJS");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(titleColor);

        nomorInput = (EditText) findViewById(R.id.txt_nomor);
        infoText = (TextView) findViewById(R.id.txt_keterangan);
        processButton = (Button) findViewById(R.id.btn_proses);
        payButton = (Button) findViewById(R.id.btn_bayar);
        cancelButton = (Button) findViewById(R.id.btn_batal);
        favoriteSwitch = (Switch) findViewById(R.id.switch1);

        // The optional msisdn extra prefills the customer number, with the cursor placed at its
        // end.
        String msisdn = getIntent().getStringExtra("msisdn");
        if (msisdn != null) {
            nomorInput.setText(msisdn);
            nomorInput.setSelection(nomorInput.getText().length());
        }

        // INVISIBLE keeps the text view's layout space until a bill is shown, unlike the GONE used
        // for the buttons.
        infoText.setVisibility(View.INVISIBLE);
        setListeners();
    }
}
