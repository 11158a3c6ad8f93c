/*
 * Shows transaction totals per date. On create it posts the stored "id" value, together with a
 * hash of that id and the native secret key, to the report endpoint. It then splits the array
 * response into parallel date, count and total arrays and hands them to a list adapter. The
 * endpoint and key are Base64-decoded from the native "keys" library loaded in the static block.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

public class rekap extends AppCompatActivity {
    int toolbarBackgroundColor = Color.parseColor("#20B1BD");
    int listBackgroundColor = Color.parseColor("#000000");
    // untuk heading
    int toolbarTextColor = Color.parseColor("#FFFFFF");
    String requestTag = "json_obj_req";

    SharedPreferences preferences;
    ProgressDialog progressDialog;
    ListView reportList;
    TextView infoText;

    /**
     * date, count and total hold only the last parsed row. The arrays are parallel, with index i
     * of each belonging to one date.
     */
    String count;
    String total;
    String date;
    String[] counts;
    String[] totals;
    String[] dates;
    // URL dan secret key dari native library (encoded with Base64)
    private String reportUrl = new String(android.util.Base64.decode(getURL(), android.util.Base64.DEFAULT)) + "rekap.php";
    /**
     * These initializers call the native methods during construction. This works because the
     * static block loads the library when the class is initialized.
     */
    private String secretKey = new String(android.util.Base64.decode(getKey(), android.util.Base64.DEFAULT));

    public native String getURL();
    public native String getKey();

    static {
        System.loadLibrary("keys");
    }

    /**
     * fetchReport creates progressDialog before any request, so both guards always act on an
     * existing dialog.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the status screen; its extra TextView2 is hidden below.
        setContentView(R.layout.activity_status);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Rekap Transaksi Per Tanggal");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitleTextColor(toolbarTextColor);

        infoText = (TextView) findViewById(R.id.TextView2);
        infoText.setVisibility(View.GONE);

        preferences = getSharedPreferences("my_shared_preferences", MODE_PRIVATE);
        String idmitra = preferences.getString("id", null);
        // If the store has no "id", null is passed, and the key is hashed from the text "null"
        // plus the secret key.
        fetchReport(idmitra);
    }

    public void fetchReport(final String idmitra) {
        // A new dialog replaces the field on each call, so hideProgress acts on the one shown for
        // this request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Report ...");
        showProgress();
        StringRequest postRequest = new StringRequest(Request.Method.POST, reportUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    // The dialog is hidden before parsing so that a bad response still closes it.
                    hideProgress();
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        dates = new String[jsonArray.length()];
                        counts = new String[jsonArray.length()];
                        totals = new String[jsonArray.length()];
                        for (int i=0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            date = jsonObject.getString("tanggal");
                            count = jsonObject.getString("jml");
                            total = jsonObject.getString("total");
                            dates[i] = date;
                            counts[i] = count;
                            totals[i] = total;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "Error is: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    // untuk items-nya
                    reportList = (ListView) findViewById(R.id.ListView);

                    // The adapter is built even after a parse error, from whatever the arrays
                    // hold. They are null before any successful parse, or have null slots from the
                    // failing element onward if an element lacked a key.
                    ReportAdapter adapter = new ReportAdapter(getApplicationContext(), dates, counts, totals);
                    reportList.setAdapter(adapter);
                }
        }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
        }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idmitra", idmitra);
                // The key is a hash of the id followed by the decoded secret key, computed when
                // Volley builds the request body.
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
