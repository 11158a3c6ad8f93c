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

    String requestTag = "json_obj_req";
    String[] productIds;
    String[] productNames;
    String[] prices;
    String[] details;
    Context context;
    LayoutInflater inflater;
    String status;
    String message;

    private String deleteUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "hapusfavorit.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    public CustomAdapterFavorit(Context ctx, String[] pids, String[] nama, String[] harga, String[] detail) {
        context = ctx;
        productIds = pids;
        productNames = nama;
        prices = harga;
        details = detail;
        inflater = LayoutInflater.from(context);
    }

    public void deleteFavorit(final String msisdn, final String pcode, final String idmitra, final String token) {
        final StringRequest strReq = new StringRequest(Request.Method.POST,
                deleteUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            status = obj.getString("status");
                            message = obj.getString("message");
                            // the list is shown again once the server has answered the delete
                            Intent intent = new Intent(context, Favorit.class);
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
                params.put("kategori", pcode);
                params.put("idmitra", idmitra);
                params.put("token", token);
                return params;
            }

        };

        // Set retry policy
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    class DeleteConfirmListener implements View.OnClickListener {

        final String item1,item2,item3,hash;

        DeleteConfirmListener(String item1, String item2, String item3,String hash) {
            this.item1 = item1;
            this.item2 = item2;
            this.item3 = item3;
            this.hash = hash;
        }

        @Override
        public void onClick(final View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
            builder.setMessage("YAKIN AKAN HAPUS " + item1 + " " + item2 + " DARI FAVORIT ?");
            builder.setPositiveButton("OK", new DeleteOkListener(this, view));
            builder.setNegativeButton("BATAL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        class DeleteOkListener implements DialogInterface.OnClickListener {

            final View view;
            final DeleteConfirmListener deleteConfirmListener;

            DeleteOkListener(DeleteConfirmListener deleteConfirmListener, View view) {
                this.deleteConfirmListener = deleteConfirmListener;
                this.view = view;
            }

            public void onClick(DialogInterface dialog, int id) {
                deleteFavorit(deleteConfirmListener.item1, deleteConfirmListener.item2, deleteConfirmListener.item3, deleteConfirmListener.hash);
            }
        }

    }

    public native String getKey();
    public native String getURL();

    @Override
    public int getCount() {
        return productIds.length;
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
        if (convertView == null)
            convertView = inflater.inflate(R.layout.activity_list_item_favorit, null);

        TextView tPcode = (TextView) convertView.findViewById(R.id.item);
        TextView tMSISDN = (TextView) convertView.findViewById(R.id.item2);
        TextView tPrice = (TextView) convertView.findViewById(R.id.item3);
        TextView tDetail = (TextView) convertView.findViewById(R.id.item4);
        ImageView delImage = (ImageView) convertView.findViewById(R.id.tbl_favorit);

        tPcode.setText(productIds[position]);
        tMSISDN.setText(productNames[position]);
        tPrice.setText(prices[position]);
        tDetail.setText(details[position]);

        String pcode = tPcode.getText().toString();
        String msisdn = tMSISDN.getText().toString();
        String price = tPrice.getText().toString();
        String detail = tDetail.getText().toString();

        String hash = HashUtil.hash(pcode + msisdn + price + secretKey);

        if (!pcode.equals("Data tidak tersedia"))
            delImage.setOnClickListener(new DeleteConfirmListener(pcode,msisdn,price,hash));

        return convertView;
    }
}
