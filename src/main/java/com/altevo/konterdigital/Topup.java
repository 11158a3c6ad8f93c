/*
 * Builds a deposit-ticket request: the user enters an amount, picks a destination from two radio
 * groups that behave as one choice, confirms in a dialog, and kirimTiket posts partner id, amount,
 * destination and a hashed key to the ticket endpoint. The chosen destination lives in tujuan,
 * derived from checkedId by the group listeners. onCreate calls the cancel handler after wiring
 * listeners, which checks radioBCA and so sets tujuan to "Bank BCA" before the first submit. A
 * successful reply shows the server message and resets the form; failures show a message and leave
 * the input in place.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Topup extends AppCompatActivity {
    private static final String TAG = Login.class.getSimpleName();
    /**
     * Last destination id picked in either group; starts as radioBCA.
     */
    private int checkedId = R.id.radioBCA;
    /**
     * True while no cross-group clearing is in progress; the listeners drop it to false around
     * clearCheck and set it back afterwards.
     */
    private boolean suppressCheck = true;

    SharedPreferences prefs;
    Boolean sessionStatus;
    int success;
    // Tag used to cancel the request
    String tag = "json_obj_req";
    String idMitra;
    String tujuan;

    EditText nominal;
    Button prosesButton, batalButton;
    TextView keterangan;
    RadioGroup bankGroup, tujuanGroup;

    //dialog loading
    ProgressDialog progressDialog;

    /**
     * The Base64-decoded native base address plus tiket.php; the static block loads the library at
     * class initialization, before this initializer runs.
     */
    private String urlTiket = new String(Base64.decode(getURL(),Base64.DEFAULT))+"tiket.php";
    private String key = new String(Base64.decode(getKey(),Base64.DEFAULT));
    /**
     * Posts one ticket request with no retry; the reply is handled on the main thread.
     */
    private void kirimTiket(final String idmitra, final String nominal, final String tujuan) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Ticket ...");
        showProgress();

        Request<String> strReq = new StringRequest(Request.Method.POST,
                urlTiket, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                hideProgress();
                Log.e(TAG, "Topup Response: " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getInt throws JSONException when success is missing or not numeric, which
                    // lands in the catch below without resetting the form.
                    success = jObj.getInt("success");
                    if (success == 1) {
                        // Each "|" in the server message becomes a line break, so "A|B" displays
                        // on two lines.
                        String message = jObj.getString("message").replace("|","\r\n");
                        prosesButton.setEnabled(false);
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.show(Topup.this,message);
                        batalButton.callOnClick();
                    }
                    else {
                        // Any success other than 1 keeps the entered amount and destination so the
                        // user can try again.
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.show(Topup.this,"GAGAL MEMBUAT TIKET, SILAKAN ULANGI BEBERAPA SAAT LAGI");
                    }
                } catch (JSONException e) {
                    new MessageDialog().show(Topup.this, "Error is: " + e.getMessage());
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
                // The local key shadows the field, hence Topup.this.key; the token is
                // HashUtil.hash of the partner id followed by the secret, and a null partner id
                // contributes the text "null".
                String key = idmitra+Topup.this.key;
                key = HashUtil.hash(key);
                Map<String, String> params = new HashMap<String, String>();
                params.put("idmitra", idmitra);
                params.put("nominal", nominal);
                params.put("tujuan", tujuan);
                params.put("key",key);

                return params;
            }

        };
        // 30-second timeout and zero retries, so one confirm sends the request once.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                1.0f));
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * Act on the dialog created by the latest kirimTiket and must not run before one exists; the
     * isShowing checks make repeated calls do nothing.
     */
    private void hideProgress(){
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    private void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    //TOOLBAR
    int warnaTeks = Color.parseColor("#FFFFFF");

    public void setupListeners(){

        // Makes the two groups act as one: a real pick here clears the other group. clearCheck
        // fires the other listener with -1, which skips the clearing branch, sets suppressCheck
        // back to true and recomputes tujuan from the old checkedId; control then returns here,
        // checkedId takes the new id and tujuan is recomputed. Example: with Indomaret checked,
        // tapping BRI ends with tujuan at Bank BRI.
        bankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int idCheck) {
                if (idCheck != -1 && suppressCheck) {
                    suppressCheck = false;
                    tujuanGroup.clearCheck();
                    checkedId = idCheck;

                }
                // Reset every time so the next user pick is handled; an id not listed below leaves
                // tujuan unchanged.
                suppressCheck =true;
                if (checkedId == R.id.radioBCA) tujuan = "Bank BCA";
                else if (checkedId == R.id.radioBRI) tujuan = "Bank BRI";
                else if(checkedId == R.id.radioBNI) tujuan = "Bank BNI";
                else if(checkedId == R.id.radioMandiri) tujuan = "Bank Mandiri";
                else if(checkedId == R.id.radioIndo)    tujuan = "Indomaret";
                else if(checkedId == R.id.radioAlfa)    tujuan = "Alfamart";
            }
        });

        // Mirror of the bankGroup listener, clearing bankGroup instead.
        tujuanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int idCheck) {
                if (idCheck != -1 && suppressCheck) {
                    suppressCheck = false;
                    bankGroup.clearCheck();
                    checkedId = idCheck;

                }
                suppressCheck =true;
                if (checkedId == R.id.radioBCA) tujuan = "Bank BCA";
                else if (checkedId == R.id.radioBRI) tujuan = "Bank BRI";
                else if(checkedId == R.id.radioBNI) tujuan = "Bank BNI";
                else if(checkedId == R.id.radioMandiri) tujuan = "Bank Mandiri";
                else if(checkedId == R.id.radioIndo)    tujuan = "Indomaret";
                else if(checkedId == R.id.radioAlfa)    tujuan = "Alfamart";
            }
        });

        prosesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String nominalString = nominal.getText().toString();
                prefs = getSharedPreferences("my_shared_preferences",MODE_PRIVATE);
                sessionStatus = prefs.getBoolean("session_status",false);
                idMitra = prefs.getString("id", null);
                // An empty amount stops here with a prompt.
                if(nominalString.equals(null) || nominalString.equals("")) {
                    final MessageDialog messageDialog = new MessageDialog();
                    messageDialog.show(Topup.this,"SILAHKAN ISI JUMLAH YANG AKAN DIDEPOSITKAN");
                } else {
                    // tujuan must be non-null here; it is first set by the bankGroup listener when
                    // onCreate's reset checks radioBCA.
                    if(tujuan.isEmpty() || tujuan.equals("")) {
                        final MessageDialog messageDialog = new MessageDialog();
                        messageDialog.show(Topup.this,"SILAHKAN PILIH TUJUAN DEPOSIT");
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Topup.this);
                        View mView = getLayoutInflater().inflate(R.layout.dialog_tiket, null);
                        TextView ask = (TextView) mView.findViewById(R.id.ask);
                        ask.setText("ANDA YAKIN AKAN MELAKUKAN TOPUP SALDO ?");
                        TextView txtTujuan  = (TextView) mView.findViewById(R.id.txttujuan);
                        txtTujuan.setText(tujuan);
                        // Formats the amount with US grouping for the confirm dialog, so 1500000
                        // shows as 1,500,000; Integer.parseInt throws NumberFormatException for
                        // non-digit text or values above 2,147,483,647.
                        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                        formatter.applyPattern("#,###,###,###");
                        String jumlahDeposit = formatter.format(Integer.parseInt(nominalString));
                        TextView txtNominal = (TextView) mView.findViewById(R.id.txtnominal);
                        txtNominal.setText(jumlahDeposit);
                        Button btnProses = (Button) mView.findViewById(R.id.btn_dialog_proses);
                        Button btnBatal = (Button) mView.findViewById(R.id.btn_dialog_batal);
                        // Not cancelable, so the dialog closes only through its own two buttons.
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setView(mView);
                        final AlertDialog alertDialog = alertDialogBuilder.create();
                        btnBatal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog.dismiss();
                            }
                        });

                        btnProses.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses idMitra and tujuan as they stand at confirm time; the
                                // dialog is dismissed right after the request is queued.
                                kirimTiket(idMitra,nominalString,tujuan);
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }

            }
        });
        // Resets the form; checking radioBCA fires the bankGroup listener, which clears
        // tujuanGroup and sets tujuan to Bank BCA, except when radioBCA is already checked, since
        // RadioGroup.check then returns without a callback.
        batalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keterangan.setText("");
                nominal.setText("");
                bankGroup.check(R.id.radioBCA);
                prosesButton.setEnabled(true);
                keterangan.setVisibility(View.INVISIBLE);
            }
        });


    }

    /**
     * Native methods from the keys library; both return Base64 text decoded by the field
     * initializers.
     */
    public native String getURL();
    public native String getKey();
    static {
        System.loadLibrary("keys");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiket_deposit_front);

        // inisialiasi Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Tiket Deposit");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //warna teks toolbar
        toolbar.setTitleTextColor(warnaTeks);

        prosesButton = (Button) findViewById(R.id.btn_proses);
        batalButton = (Button) findViewById(R.id.btn_batal);
        nominal = (EditText) findViewById(R.id.txt_nominal);
        keterangan = (TextView) findViewById(R.id.txt_keterangan);
        bankGroup = (RadioGroup) findViewById(R.id.rg_tujuan1);
        tujuanGroup = (RadioGroup) findViewById(R.id.rg_tujuan2);
        setupListeners();
        // Must follow setupListeners: the reset's radioBCA check is what first assigns tujuan.
        batalButton.callOnClick();
    }

}
