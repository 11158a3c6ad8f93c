/*
 * Lists the transactions for the stored "id" value and lets the user open one in CetakUlang. The
 * report endpoint receives the id and a hash of it with the native secret key. Its array response
 * is split into eight parallel arrays for the list adapter. Tapping a row whose status is not
 * "GAGAL" starts CetakUlang with that row's transaction id. POSTPAID rows and product codes
 * starting with "PLN" go straight there, while other rows first show a dialog whose entered price
 * is passed along as "hargajual". Row values are read from the tapped row's visible TextViews
 * rather than the arrays.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

public class status extends AppCompatActivity {
    private static final String TAG = Login.class.getSimpleName();
    // URL dan secret key dari native library (encoded with Base64)
    private String reportUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "statustrx.php";
    private String secretKey = new String(android.util.Base64.decode(getKey(), android.util.Base64.DEFAULT));
    /**
     * These single fields hold only the row most recently parsed. The eight arrays are parallel,
     * with index i of each describing the same transaction.
     */
    String date;
    String msisdn;

    String productCode;
    String productType;
    String price;
    String status;
    String serialNumber;
    String trxId;
    String[] dates;
    String[] msisdns;
    String[] productCodes;
    String[] productTypes;
    String[] prices;
    String[] statuses;
    String[] serialNumbers;
    String[] trxIds;
    int toolbarBackgroundColor = Color.parseColor("#20B1BD");
    int listBackgroundColor = Color.parseColor("#000000");
    int toolbarTextColor = Color.parseColor("#FFFFFF");
    String requestTag = "json_obj_req";

    SharedPreferences preferences;
    ProgressDialog progressDialog;
    ListView reportList;
    static {
        System.loadLibrary("keys");
    }

    /**
     * fetchReport creates progressDialog before any request, so this check runs on an existing
     * dialog.
     */
    private void hideProgress() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    /**
     * The field initializers above call these during construction; by then the static block has
     * loaded the library, because it runs when the class is initialized.
     */
    public native String getURL();
    public native String getKey();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Status Transaksi");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitleTextColor(toolbarTextColor);

        // The stored "id" is read once here; a missing one is passed on as null.
        preferences = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
        String idmitra = preferences.getString("id", null);
        fetchReport(idmitra);
    }

    public void fetchReport(final String idmitra) {
        // A new dialog replaces the field on each call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Report ...");
        showProgress();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reportUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, "onResponse: "+response);
                hideProgress();
                try {
                    // The response is an array of transactions. Each element needs all eight keys
                    // "tanggal", "msisdn", "kode", "jenis", "harga", "status", "sn" and "id";
                    // otherwise getString throws and the rest of the loop is skipped with a toast.
                    JSONArray jsonArray = new JSONArray(response);
                    // The arrays are sized to the response before the loop, so each load replaces
                    // the previous ones rather than appending.
                    dates = new String[jsonArray.length()];
                    msisdns = new String[jsonArray.length()];
                    productCodes  = new String[jsonArray.length()];
                    productTypes = new String[jsonArray.length()];
                    prices = new String[jsonArray.length()];
                    statuses = new String[jsonArray.length()];
                    serialNumbers = new String[jsonArray.length()];
                    trxIds = new String[jsonArray.length()];

                    for (int i=0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        date = jsonObject.getString("tanggal");
                        msisdn = jsonObject.getString("msisdn");
                        productCode = jsonObject.getString("kode");
                        productType = jsonObject.getString("jenis");
                        price = jsonObject.getString("harga");
                        status = jsonObject.getString("status");
                        serialNumber = jsonObject.getString("sn");
                        trxId = jsonObject.getString("id");

                        dates[i] = date;
                        msisdns[i] = msisdn;
                        productCodes[i] = productCode;
                        productTypes[i] = productType;
                        prices[i] = price;
                        statuses[i] = status;
                        serialNumbers[i] = serialNumber;
                        trxIds[i] = trxId;
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // untuk items-nya
                reportList = (ListView) findViewById(R.id.ListView);
                // The adapter is built even after a parse error, from whatever the arrays hold.
                // They are null before any successful parse, or have null slots from the failing
                // element onward.
                StatusAdapter adapter = new StatusAdapter(getApplicationContext(), dates, msisdns, productCodes, productTypes, prices, statuses, serialNumbers, trxIds);

                reportList.setAdapter(adapter);
                // The listener is reattached on each response. It reads the tapped row's visible
                // TextViews rather than the arrays, so it acts on what the row displays.
                reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                      @Override
                                                      public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                                                          // getChildAt counts only on-screen rows: tapping
                                                          // adapter position 20 while row 15 is first visible
                                                          // reads child 5.
                                                          TextView textView1 = (TextView) reportList.getChildAt(position - reportList.getFirstVisiblePosition())
                                                                  .findViewById(R.id.idtrx);
                                                          TextView textView2 = (TextView) reportList.getChildAt(position - reportList.getFirstVisiblePosition())
                                                                  .findViewById(R.id.jenis);
                                                          TextView textView3 = (TextView) reportList.getChildAt(position - reportList.getFirstVisiblePosition())
                                                                  .findViewById(R.id.kode);
                                                          TextView textView4 = (TextView) reportList.getChildAt(position - reportList.getFirstVisiblePosition())
                                                                  .findViewById(R.id.status);
                                                          final String idtrx = textView1.getText().toString();
                                                          final String jenis = textView2.getText().toString();
                                                          String pcode = textView3.getText().toString();
                                                          String stat = textView4.getText().toString();

                                                          // Rows whose status text is exactly "GAGAL" do
                                                          // nothing on tap. The check is case-sensitive, so
                                                          // any other text, including "gagal", goes on to the
                                                          // branches below.
                                                          if (!stat.equals("GAGAL")) {
                                                              // POSTPAID dan PLN langsung cetak ulang tanpa edit harga jual
                                                              if (jenis.equals("POSTPAID") || pcode.startsWith("PLN")) {
                                                                  // Only the transaction id is sent, so CetakUlang
                                                                  // gets no "hargajual" extra for these rows.
                                                                  Intent confirmIntent = new Intent(getApplicationContext(), CetakUlang.class);
                                                                  confirmIntent.putExtra("idtrx", idtrx);
                                                                  startActivity(confirmIntent);
                                                              } else {
                                                                  // untuk prabayar, hargajual bisa diedit
                                                                  // munculin dialog
                                                                  AlertDialog.Builder builder1 = new AlertDialog.Builder(status.this);
                                                                  LayoutInflater layoutInflater = getLayoutInflater();

                                                                  // For all other rows, this dialog's text field
                                                                  // collects the "hargajual" value before CetakUlang
                                                                  // is opened.
                                                                  final View view1 = layoutInflater.inflate(R.layout.dialog_editharga, null);

                                                                  final EditText txtHargaJual = (EditText) view1.findViewById(R.id.txt_hargajual);
                                                                  Button btnProses = (Button) view1.findViewById(R.id.btn_dialog_proses);
                                                                  Button btnBatal = (Button) view1.findViewById(R.id.btn_dialog_batal);
                                                                  // Back and outside touches are ignored; only the
                                                                  // dialog's two buttons close it.
                                                                  builder1.setCancelable(false);

                                                                  builder1.setView(view1);
                                                                  // The dialog is created once here so that both
                                                                  // button handlers close the same instance.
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
                                                                          // The price is passed exactly as typed, with no
                                                                          // parsing here, so an empty field sends an empty
                                                                          // "hargajual" extra.
                                                                          String hargaJual = txtHargaJual.getText().toString();

                                                                          // idtrx was captured as a final local, which lets
                                                                          // this inner handler use it; both values travel to
                                                                          // CetakUlang as Intent extras.
                                                                          Intent detailIntent = new Intent(getApplicationContext(), CetakUlang.class);
                                                                          detailIntent.putExtra("idtrx", idtrx);
                                                                          detailIntent.putExtra("hargajual", hargaJual);
                                                                          startActivity(detailIntent);
                                                                          // The dialog is closed right after CetakUlang is
                                                                          // started, so it is gone when the user returns to
                                                                          // this list.
                                                                          dialog1.dismiss();

                                                                      }
                                                                  });
                                                                  dialog1.show();
                                                              }
                                                          }
                                                      }});

                // refresh tampilan list setelah scroll berhenti
                reportList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
                    }
                    @Override
                    public void onScrollStateChanged(AbsListView list, int scrollState) {
                        // When scrolling stops, invalidateViews rebuilds and redraws every visible
                        // row.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            reportList.invalidateViews();
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // On a network error only a toast is shown, and the list is left as it was.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idmitra", idmitra);
                // The key is a hash of the id followed by the decoded secret key; with a null id,
                // the text "null" is hashed instead.
                String key = HashUtil.hash(idmitra + secretKey);
                params.put("key", key);
                return params;
            }
        };
        // 30 s timeout and one retry; with multiplier 1.0, Volley gives the retry a 60 s timeout.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(postRequest, requestTag);
    }
}
