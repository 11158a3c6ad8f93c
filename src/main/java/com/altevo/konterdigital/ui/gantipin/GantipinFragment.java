/*
 * PIN change screen. Proses checks that the new PIN matches its confirmation, then posts the
 * stored partner id with the old and new PIN to the change endpoint. On a success reply it shows
 * the message. Three seconds later it posts a logout with a freshly generated device id, clears
 * the session in shared preferences and sends the user back to Login. The PIN fields are cleared
 * as soon as the request is queued, not after the reply. Replies from both requests write the
 * shared success field.
 */
package com.altevo.konterdigital.ui.gantipin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.HashUtil;
import com.altevo.konterdigital.Login;
import com.altevo.konterdigital.R;
import com.altevo.konterdigital.app.AppController;
import com.altevo.konterdigital.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GantipinFragment extends Fragment {
    static {System.loadLibrary("keys");}

    /**
     * Both endpoints share the Base64-decoded base from getURL(), computed when the fragment is
     * constructed, after the static block has loaded the library.
     */
    private String gantipinUrl = new String(Base64.decode(getURL(),Base64.DEFAULT)) + "gantipin.php";
    private String logoutUrl = new String(Base64.decode(getURL(),Base64.DEFAULT)) + "logout.php";
    public native String getURL();

    /**
     * Appended last to each hashed value sent as "key".
     */
    private String key = new String(Base64.decode(getKey(), Base64.DEFAULT));
    public native String getKey();

    /**
     * Log tag taken from Login's class name.
     */
    private static final String TAG = Login.class.getSimpleName();
    String tag_json_obj = "json_obj_req", userId;
    Boolean sessionStatus;
    SharedPreferences prefs;
    Button prosesButton, batalButton;
    EditText  pinLamaField, pinBaruField, konfirmasiPinField;
    ProgressDialog progressDialog;
    /**
     * Holds the last integer "success" value from either the update reply or the logout reply.
     */
    int success;

    /**
     * Both need progressDialog to have been created by updatePin; the isShowing guards make
     * repeated calls harmless.
     */
    private void hideProgress() {if (progressDialog.isShowing()) progressDialog.dismiss();}
    private void showProgress() {if(!progressDialog.isShowing()) progressDialog.show();}

    private void updatePin(final String id, final String pinLama, final String pinBaru) {
        // The activity is captured at call time and used by every callback below, including the
        // delayed logout.
        final Activity activity = getActivity();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Update PIN ...");
        showProgress();

        Request<String> request = new StringRequest(Request.Method.POST, gantipinUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    hideProgress();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Only the integer 1 counts as success. A missing or non-numeric value
                        // goes to the JSONException handler.
                        success = jsonResponse.getInt("success");
                        if (success == 1) {
                            MessageDialog alert = new MessageDialog();
                            alert.show(activity, jsonResponse.getString("message"));

                            // log out after the message has been shown for a while
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    // The logout identifies the device by an id generated at this
                                    // moment rather than a value read from preferences.
                                    final String deviceid = HashUtil.generateDeviceId();
                                    logout(deviceid);
                                    // Clears the session flag, id and username. commit writes
                                    // synchronously before the activity finishes.
                                    prefs = activity.getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("session_status", false);
                                    editor.putString("id", null);
                                    editor.putString("username", null);
                                    editor.commit();
                                    Toast.makeText(activity.getApplicationContext(), "SUKSES LOGOUT", Toast.LENGTH_LONG).show();
                                    // The hosting activity is finished, then Login is started from
                                    // the same captured reference.
                                    activity.finish();
                                    Intent login = new Intent(activity.getApplicationContext(), Login.class);
                                    activity.startActivity(login);
                                }
                            };
                            // Runs 3000 ms after the reply, on a handler created on the thread
                            // that delivered it.
                            handler.postDelayed(r, 3000);
                        }
                        else {
                            MessageDialog alert = new MessageDialog();
                            alert.show(activity, jsonResponse.getString("message"));
                        }
                    }
                    catch (JSONException e) {new MessageDialog().show(activity, "Error is: " + e.getMessage()); e.printStackTrace();}
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        ){
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();

                params.put("idmitra", id);
                params.put("pinlama", pinLama);
                params.put("pinbaru", pinBaru);
                // Request signature: the hash of id, old PIN and key concatenated; the new PIN is
                // not part of it.
                params.put("key", HashUtil.hash(id + pinLama + key));

                return params;
            }
        };

        // 30 s timeout with no retries, so a PIN change is posted at most once.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1));
        AppController.getInstance().addToRequestQueue(request, tag_json_obj);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_gantipin, container, false);

        prosesButton = (Button) root.findViewById(R.id.btn_proses);
        batalButton = (Button) root.findViewById(R.id.btn_batal);
        pinLamaField = (EditText) root.findViewById(R.id.txtPinLama);
        pinBaruField = (EditText) root.findViewById(R.id.txtPinBaru);
        konfirmasiPinField = (EditText) root.findViewById(R.id.txtKonfirmasiPin);

        prosesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prefs = getActivity().getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
                sessionStatus = prefs.getBoolean("session_status", false);
                // The partner id is reread from preferences on every click; if none is stored,
                // null is passed on as the id.
                userId = prefs.getString("id", null);

                // Only new and confirmation PINs are compared, so two empty fields pass.
                if (pinBaruField.getText().toString().equals(konfirmasiPinField.getText().toString())) {
                    updatePin(userId, pinLamaField.getText().toString(), pinBaruField.getText().toString());
                    // Fields are cleared right after queuing, so a failed change means retyping
                    // all three PINs.
                    pinLamaField.setText("");
                    pinBaruField.setText("");
                    konfirmasiPinField.setText("");
                } else {
                    MessageDialog alert = new MessageDialog();
                    alert.show(getActivity(), "PIN Baru dan PIN Konfirmasi tidak sama");
                }
            }
        });

        batalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel only clears the three fields; nothing is sent.
                pinLamaField.setText("");
                pinBaruField.setText("");
                konfirmasiPinField.setText("");
            }
        });

        return root;
    }

    /**
     * Posts the logout without a progress dialog. The reply handlers toast through the application
     * instance, because the hosting activity is finished right after this call.
     */
    public void logout(final String id){
        Request<String> request = new StringRequest(Request.Method.POST, logoutUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    // Logged at error level whatever the outcome.
                    Log.e(TAG, "Logout response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        success = jsonResponse.getInt("success");
                        if (success == 1) {Log.e(TAG, "Logout Sukses");}
                        else Toast.makeText(AppController.getInstance(),
                                jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                    }
                    catch (JSONException e) {e.printStackTrace();}
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(AppController.getInstance(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        ){
            protected Map<String,String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                // Signature is the hash of the device id followed by key.
                params.put("idunik", id);
                params.put("key", HashUtil.hash(id + key));
                return params;
            }
        };

        // Same single-attempt 30 s policy as updatePin.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 0, 1));
        AppController.getInstance().addToRequestQueue(request, tag_json_obj);
    }
}
