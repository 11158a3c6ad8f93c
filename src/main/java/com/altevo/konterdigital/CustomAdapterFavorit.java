/*
 * Runs a favourites list in which each row is built from four parallel arrays, and each row's
 * delete icon opens a confirmation dialog. On OK, the row's number, category and partner id are
 * posted to a delete endpoint through the app-wide Volley queue, together with a hash of those
 * values joined with a secret key. Once a JSON reply with status and message arrives, the Favorit
 * screen is started again. The endpoint base and the key come from the native getURL and getKey,
 * Base64-decoded when the adapter is constructed.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapterFavorit extends BaseAdapter {

    /**
     * Tag under which requests join the AppController queue; Dana uses the same string.
     */
    String requestTag = "json_obj_req";
    /**
     * Parallel arrays indexed by list position. getCount uses msisdns.length, so the other three
     * must be at least as long or getView throws ArrayIndexOutOfBoundsException.
     */
    String[] msisdns;
    String[] kategoris;
    String[] mitraIds;
    String[] names;
    Context context;
    LayoutInflater inflater;
    /**
     * Overwritten by each delete reply that parses.
     */
    String status;
    String message;

    /**
     * Both initializers call native methods while the adapter is being constructed, so those
     * methods must be callable before the first adapter is created.
     */
    private String deleteUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hapusfavorit.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    public CustomAdapterFavorit(Context ctx, String[] msisdn, String[] kategori, String[] idmitra, String[] nama) {
        context = ctx;
        msisdns = msisdn;
        kategoris = kategori;
        mitraIds = idmitra;
        names = nama;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Sends one delete for a row. The token is the hash built in getView for that row, and the
     * reply is handled by the Volley listeners below.
     */
    public void deleteFavorit(final String msisdn, final String kategori, final String idmitra, final String token) {
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                deleteUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Both keys are required: if either is missing, getString throws and
                            // the catch shows a toast instead of reopening the list. The restart
                            // happens whatever value status holds.
                            status = obj.getString("status");
                            message = obj.getString("message");
                            // the list is shown again once the server has answered the delete
                            Intent intent = new Intent(context, Favorit.class);
                            // NEW_TASK is needed when the stored context is not an Activity.
                            // CLEAR_TOP with SINGLE_TOP drops screens above an existing Favorit
                            // and hands it the intent instead of stacking a second copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            Toast.makeText(context, "Error is: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to route url
                Map<String, String> params = new HashMap<String, String>();
                params.put("msisdn", msisdn);
                params.put("kategori", kategori);
                params.put("idmitra", idmitra);
                params.put("token", token);
                return params;
            }

        };

        // Set retry policy
        int socketTimeout = 30000;
        // Zero retries with a 30-second socket timeout: the delete is sent once, and a timeout
        // goes straight to the error toast rather than being posted again.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    /**
     * Keeps copies of one row's values taken when getView ran, so the delete uses those strings
     * even after the row's views are recycled for another position.
     */
    class DeleteConfirmListener implements View.OnClickListener {

        final String msisdn,kategori,idmitra,hash;

        DeleteConfirmListener(String msisdn, String kategori, String idmitra,String hash) {
            this.msisdn = msisdn;
            this.kategori = kategori;
            this.idmitra = idmitra;
            this.hash = hash;
        }

        @Override
        public void onClick(final View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
            builder.setMessage("YAKIN AKAN HAPUS " + msisdn + " " + kategori + " DARI FAVORIT ?");
            builder.setPositiveButton("OK", new DeleteOkListener(this, view));
            // Cancel does nothing beyond the dismissal that AlertDialog performs for any button.
            builder.setNegativeButton("BATAL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Bridges the dialog's OK button to the outer adapter's deleteFavorit, using the values
         * held by the enclosing listener.
         */
        class DeleteOkListener implements DialogInterface.OnClickListener {

            final View view;
            final DeleteConfirmListener deleteConfirmListener;

            DeleteOkListener(DeleteConfirmListener deleteConfirmListener, View view) {
                this.deleteConfirmListener = deleteConfirmListener;
                this.view = view;
            }

            public void onClick(DialogInterface dialog, int id) {
                deleteFavorit(deleteConfirmListener.msisdn, deleteConfirmListener.kategori, deleteConfirmListener.idmitra, deleteConfirmListener.hash);
            }
        }

    }

    public native String getKey();
    public native String getURL();

    @Override
    public int getCount() {
        return msisdns.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Android passes a recycled row in convertView when one exists; only when it is null is a
        // fresh row inflated, with no parent.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.activity_list_item_favorit, null);

        TextView tMsisdn = (TextView) convertView.findViewById(R.id.item);
        TextView tKategori = (TextView) convertView.findViewById(R.id.item2);
        TextView tIdmitra = (TextView) convertView.findViewById(R.id.item3);
        TextView tNama = (TextView) convertView.findViewById(R.id.item4);
        ImageView delImage = (ImageView) convertView.findViewById(R.id.tbl_favorit);

        tMsisdn.setText(msisdns[position]);
        tKategori.setText(kategoris[position]);
        tIdmitra.setText(mitraIds[position]);
        tNama.setText(names[position]);

        // The values are read back from the TextViews, so they equal the array entries as strings.
        String msisdn = tMsisdn.getText().toString();
        String kategori = tKategori.getText().toString();
        String idmitra = tIdmitra.getText().toString();

        // Example: msisdn 0812, kategori DANA and idmitra M1 give the input string 0812DANAM1
        // followed by the decoded key, and that digest becomes the delete token.
        String hash = HashUtil.hash(msisdn + kategori + idmitra + secretKey);

        // The placeholder row with this text gets no delete listener, so tapping its icon does
        // nothing new.
        if (!msisdn.equals("Data tidak tersedia"))
            delImage.setOnClickListener(new DeleteConfirmListener(msisdn,kategori,idmitra,hash));

        return convertView;
    }
}
