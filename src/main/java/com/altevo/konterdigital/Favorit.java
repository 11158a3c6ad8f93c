/*
 * Shows the partner's saved favorite numbers and opens the matching top-up screen for a tapped
 * entry. onCreate reads the stored "id" and calls loadFavorites, and onResume calls it as well, so
 * the list is fetched again whenever the screen returns to the foreground. loadFavorites posts the
 * id with a hash of the id and the native key, copies each returned object into four parallel
 * arrays and binds them to CustomAdapterFavorit. A tap reads the row's displayed number and
 * category and starts the activity for that category with the number as the "msisdn" extra, which
 * Data uses to prefill its field.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class Favorit extends AppCompatActivity {

    /**
     * msisdns, kategoris, mitraIds and names are parallel: index i of each describes the same
     * favorite, and all four are rebuilt on each successful load.
     */
    String[] msisdns;
    String[] kategoris;
    String[] mitraIds;
    String[] names;
    ListView listView;
    SharedPreferences prefs;
    /**
     * Read once in onCreate and reused by every onResume reload; it is null if no "id" was ever
     * stored.
     */
    String userId;
    int whiteColor = Color.parseColor("#FFFFFF");

    //URL SERVER
    static {
        // Loaded in the static initializer so the native getURL and getKey exist before the
        // instance field initializers below call them.
        System.loadLibrary("keys");

    }

    /**
     * Base64-decoded native URL with the script name appended, computed once per activity
     * instance.
     */
    private String favoritUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "favorit.php";
    private String key = new String(Base64.decode(getKey(), Base64.DEFAULT));

    private static final String logTag = Login.class.getSimpleName();

    // Tag used to cancel the request
    String requestTag = "json_obj_req";

    public native String getURL();
    public native String getKey();

    /**
     * Scratch fields overwritten for each element during parsing; after a load they hold the last
     * element's values.
     */
    String msisdn, kategori, nama;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorit);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Transaksi Favorit");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setTitleTextColor(whiteColor);

        prefs = getSharedPreferences("my_shared_preferences",MODE_PRIVATE);
        userId = prefs.getString("id",null);
        ImageView logo = (ImageView)findViewById(R.id.tbl_favorit);

        // Only the first load is triggered here; onResume, which runs after onCreate, triggers
        // another.
        loadFavorites(userId);
    }

    public void loadFavorites(final String userId) {

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                favoritUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(logTag, "onResponse: "+response);
                JSONArray json_array = null;

                try {
                    // The reply must be a JSON array whose elements carry "msisdn", "kategori" and
                    // "nama"; on a parse error the toast is shown and the list below is still
                    // built from the arrays as they stand.
                    json_array = new JSONArray(response);

                    // First traversal is to read the data from JSONArray and add to String[] array.
                    msisdns = new String[json_array.length()];
                    kategoris = new String[json_array.length()];
                    mitraIds = new String[json_array.length()];
                    names = new String[json_array.length()];
                    for (int i = 0; i<json_array.length(); i++){

                        JSONObject json_obj = json_array.getJSONObject(i);
                        msisdn = json_obj.getString("msisdn");
                        kategori = json_obj.getString("kategori");
                        nama = json_obj.getString("nama");

                        msisdns[i] = msisdn;
                        kategoris[i] = kategori;
                        // The partner id column is filled from the requesting userId for every
                        // row, not from the reply.
                        mitraIds[i] = userId;
                        names[i] = nama;
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

                // Second traversal is to display the data in ListView.
                listView = (ListView)findViewById(R.id.ListView);
                // put the data from array to ListView using adapter. Note - we have created the custom adapter and passed the data array to the adapter.
                // adapter will take each item one by one and show in the list view.
                CustomAdapterFavorit catAdapter = new CustomAdapterFavorit(getApplicationContext(),msisdns,kategoris, mitraIds, names);
                listView.setAdapter(catAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // getChildAt indexes only visible rows, so the adapter position is shifted
                        // by the first visible position, e.g. position 4 with first visible 2
                        // reads child 2.
                        TextView msisdnText = (TextView) listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.item);
                        TextView kategoriText = (TextView) listView.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.item2);

                        String msisdn = msisdnText.getText().toString();
                        String kategori= kategoriText.getText().toString();

                        // Matching is exact and case-sensitive; a category that matches none of
                        // these values starts no activity, and each match passes the same "msisdn"
                        // extra.
                        if(kategori.equals("PULSA")) {
                            Intent i = new Intent(getApplicationContext(), pulsa.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("DATA")) {
                            Intent i = new Intent(getApplicationContext(), Data.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("GOPAY")) {
                            Intent i = new Intent(getApplicationContext(), Gopay.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("OVO")) {
                            Intent i = new Intent(getApplicationContext(), Ovo.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("LINKAJA")) {
                            Intent i = new Intent(getApplicationContext(), Linkaja.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("DANA")) {
                            Intent i = new Intent(getApplicationContext(), Dana.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("SHOPEEPAY")) {
                            Intent i = new Intent(getApplicationContext(), Shopeepay.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        // The "WIFI" category opens the Sms activity.
                        if(kategori.equals("WIFI")) {
                            Intent i = new Intent(getApplicationContext(), Sms.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("PLN PREPAID")) {
                            Intent i = new Intent(getApplicationContext(), PrepaidPln.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("PLN POSTPAID")) {
                            Intent i = new Intent(getApplicationContext(), PostpaidPln.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("TELKOM")) {
                            Intent i = new Intent(getApplicationContext(), Telkom.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                        if(kategori.equals("BPJS")) {
                            Intent i = new Intent(getApplicationContext(), Bpjs.class);
                            i.putExtra("msisdn", msisdn);
                            startActivity(i);
                        }
                    }
                });
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        switch (scrollState) {
                            case SCROLL_STATE_IDLE:
                                // When scrolling stops, every visible row is redrawn from the
                                // adapter.
                                listView.invalidateViews();
                                break;

                            case SCROLL_STATE_TOUCH_SCROLL:
                                break;

                            case SCROLL_STATE_FLING:
                                break;
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    }

                });

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }) {
            // Evaluated when Volley builds the body; the "key" parameter hashes userId followed by
            // the decoded key, and a null userId enters that string as "null".
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put("idmitra", userId);
                params.put("key", HashUtil.hash(userId + key));

                return params;
            }
        };

        // 30-second timeout with one retry at the same timeout, because the backoff multiplier is
        // 1.0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0f
        ));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Reloads on every return to this screen, so favorites added by a transaction appear without
     * restarting the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadFavorites(userId);
    }
}
