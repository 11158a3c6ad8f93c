/*
 * Shows the signed-in partner's ticket statuses in a list. onCreateView reads the stored partner
 * id and calls loadStatus. loadStatus shows a modal progress dialog and posts the id and a signing
 * hash to a status URL through the shared Volley queue. A successful reply is a JSON array, which
 * is split into five parallel arrays and handed to TicketListAdapter. Any error is shown as a
 * toast. The URL and key are Base64-decoded from native methods when the fragment is constructed.
 */
package com.altevo.konterdigital.ui.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.HashUtil;
import com.altevo.konterdigital.R;
import com.altevo.konterdigital.TicketListAdapter;
import com.altevo.konterdigital.app.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupFragment extends Fragment {
    ListView listView;
    ProgressDialog progressDialog;
    SharedPreferences prefs;

    String requestTag = "json_obj_req";
    /**
     * Parallel arrays: index i in each holds one field of the same ticket.
     */
    String[] dates, destinations, amounts, paymentCodes, statuses;
    /**
     * This initializer calls a native method, so it relies on the static block below having loaded
     * the library; class initialization always finishes before instance fields are set.
     */
    private String statusUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "statustiket.php";
    String date, destination, amount, paymentCode, status;
    private String apiKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    // Native library that provides getURL() and getKey()
    static {
        System.loadLibrary("keys");
    }

    private int tealColor = Color.parseColor("#20B1BD");
    private int blackColor = Color.parseColor("#000000");
    private int whiteColor = Color.parseColor("#FFFFFF");


    public native String getURL();

    public native String getKey();

    private void showProgress() {
        // Guarded so a repeated call does not show the dialog twice.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_status_tiket, container, false);
        prefs = getActivity().getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
        // This is null when no id has been saved under "id".
        String id = prefs.getString("id", null);

        listView = (ListView) root.findViewById(R.id.ListView);

        loadStatus(id);

        return root;
    }

    public void loadStatus (final String id) {
        final Context context = getContext();
        // A new dialog is built on each call, so showProgress and hideProgress always act on the
        // latest request's dialog.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Status ...");
        showProgress();

        Request<String> strRequest = new StringRequest(Request.Method.POST, statusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Every array is sized to the reply's length. For example, a reply with 3
                    // objects gives arrays of length 3, and row i is filled from object i.
                    dates = new String[jsonArray.length()];
                    destinations = new String[jsonArray.length()];
                    amounts = new String[jsonArray.length()];
                    paymentCodes = new String[jsonArray.length()];
                    statuses = new String[jsonArray.length()];

                    for (int i=0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // A missing key throws JSONException, which jumps to the catch; slots not
                        // yet filled stay null.
                        date = object.getString("tanggal");
                        destination = object.getString("tujuan");
                        amount = object.getString("nominal");
                        paymentCode = object.getString("kodebayar");
                        status = object.getString("status");

                        dates[i] = date;
                        destinations[i] = destination;
                        amounts[i] = amount;
                        paymentCodes[i] = paymentCode;
                        statuses[i] = status;
                    }
                } catch (JSONException e) {
                    Toast.makeText(context,"Error is: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // This runs after the try/catch, so the adapter is set even when parsing failed
                // partway.
                TicketListAdapter listAdapter = new TicketListAdapter(context, dates, destinations, amounts, paymentCodes, statuses);
                listView.setAdapter(listAdapter);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,error.getMessage(),Toast.LENGTH_LONG).show();
                // The dialog is dismissed on failure too, so the non-cancelable dialog does not
                // stay on screen.
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends these entries as form fields in the POST body.
                params.put("idmitra", id);
                // The request is signed with a hash of the partner id and the native key
                params.put("key", HashUtil.hash(id + apiKey));
                return params;
            }
        };
        // This sets a 30000 ms timeout, 1 retry and a 1.0 backoff multiplier, so there are at most
        // two attempts of 30 s each.
        strRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 1, 1.0f));
        // The request is queued under the fragment's requestTag.
        AppController.getInstance().addToRequestQueue(strRequest, requestTag);

    }
}
