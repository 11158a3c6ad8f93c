/*
 * Login screen that either forwards a stored session straight to MainActivity or collects a phone
 * number and PIN and posts them to the server. onCreate restores session values and a persistent
 * device id from the "my_shared_preferences" store, then wires three buttons. The login button
 * validates the input and connectivity before calling performLogin. performLogin sends a Volley
 * POST whose JSON reply decides between saving the session and opening MainActivity, or showing
 * the server's message. showProgress and hideProgress wrap the request using the shared
 * progressDialog field.
 */
package com.altevo.konterdigital;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class Login extends AppCompatActivity {
	EditText phoneEditText, pinEditText;
    Button loginButton, registerButton, forgotPinButton;
    ProgressDialog progressDialog;
    Intent navIntent;
    int successCode;

    static {
        // The static block loads the native "keys" library when the class is initialized, before
        // any instance exists. That is why the native getURL and getKey calls in the field
        // initializers below already have an implementation bound.
        System.loadLibrary("keys");
    }


    /**
     * Built once per activity instance during construction: the Base64-decoded bytes from getURL()
     * become a String in the platform default charset, and "login.php" is appended.
     */
    private String loginUrl = new String(Base64.decode(getURL(), Base64.DEFAULT))
            + "login.php";


	/**
	 * Decoded the same way as the URL; used only as part of the hashed "key" parameter in
	 * getParams.
	 */
	private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

	// SharedPreferences
	SharedPreferences prefs;
	// User name
	String userName;
	String userId;
	String phoneNumber;
    String balance;
    String deviceId, savedDeviceId;
    String requestTag = "json_obj_req";

	// Session status
	Boolean sessionActive = false;
	ConnectivityManager connectivityManager;

    /**
     * Both results go through Base64.decode, which throws IllegalArgumentException if the text is
     * not valid Base64.
     */
    public native String getURL();
    public native String getKey();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // This is only a warning and onCreate carries on; the login click checks connectivity
        // again before sending.
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()) {
            Toast.makeText(getApplicationContext(),
                    "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        loginButton = (Button) findViewById(R.id.btn_login);
		registerButton = (Button) findViewById(R.id.btn_register);
        forgotPinButton = (Button) findViewById(R.id.btn_lupapin);
		phoneEditText = (EditText) findViewById(R.id.txt_nohp);
        pinEditText = (EditText) findViewById(R.id.txt_pin);
        TextView versiText = (TextView) findViewById(R.id.txtVersion);
        versiText.setText("Versi 1.0.9");

		// Load the stored session from SharedPreferences
		prefs = getSharedPreferences("my_shared_preferences",
                Context.MODE_PRIVATE);

        // These values are written by performLogin after a successful login; they are false or
        // null when nobody has logged in.
        sessionActive = prefs.getBoolean("session_status", false);
		userId = prefs.getString("id", null);
        userName = prefs.getString("username", null);
		phoneNumber = prefs.getString("nohp", null);

        // A stored, non-empty id is reused; otherwise one is generated once and saved, so later
        // launches send the same id. commit writes synchronously, so the id is on disk before any
        // login request uses it.
        savedDeviceId = prefs.getString("deviceid", null);
        if(savedDeviceId != null && !savedDeviceId.isEmpty()) {
            deviceId = savedDeviceId;
        } else {
            deviceId = HashUtil.generateDeviceId();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceid", deviceId);
            editor.commit();

        }

		// With an active session the form is skipped. finish() before startActivity only marks
		// this activity to close; the rest of onCreate still runs and sets up the listeners.
		if(sessionActive) {
			Intent intent = new Intent(Login.this, MainActivity.class);
			intent.putExtra("id", userId);
			intent.putExtra("username", userName);
			intent.putExtra("nohp", phoneNumber);
            intent.putExtra("saldo", balance);
            intent.putExtra("deviceid", deviceId);
			finish();
			startActivity(intent);
		}
		
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phoneNo = phoneEditText.getText().toString();
				String pinNo = pinEditText.getText().toString();
				boolean validData = false;

                // The phone must contain a non-whitespace character and the trimmed PIN must be
                // exactly 6 long. For example "12345" or "1234567" shows the toast. The trimmed
                // form is used only for this check; the untrimmed text is what gets sent.
                if(phoneNo.trim().length() > 0 && pinNo.trim().length() == 6) {
                    validData = true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            "No Handphone dan PIN tidak sesuai", Toast.LENGTH_LONG).show();
                }

                if(validData) {
                    // Connectivity is checked again at click time, because the network may have
                    // changed since onCreate.
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                        performLogin(phoneNo, pinNo, deviceId, HashUtil.getDeviceInfo(), "1.0.9");
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "No Internet Connection", Toast.LENGTH_LONG).show();
                    }
                }
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both navigation buttons finish this activity before starting the next screen, so
                // this screen is no longer on the back stack.
                navIntent = new Intent(Login.this, Register.class);
                finish();
                startActivity(navIntent);
            }
        });

        forgotPinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navIntent = new Intent(Login.this, Lupapin.class);
                finish();
                startActivity(navIntent);
            }
        });
	}

	/**
	 * Each call creates a fresh non-cancelable progress dialog, then queues a POST. The reply must
	 * be JSON with an integer "success"; only the value 1 counts as a login.
	 */
	private void performLogin(final String phone, final String pin, final String idunik, final String info, final String ver) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Logging in ...");
            showProgress();

            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    loginUrl, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    hideProgress();

                    try {
                        JSONObject jObj = new JSONObject(response);
                        // getInt and getString throw JSONException when a key is missing or has
                        // the wrong type, and a non-JSON body fails the same way. The catch below
                        // shows that error in a MessageDialog instead.
                        successCode = jObj.getInt("success");
                        if (successCode == 1) {
                            String nama = jObj.getString("username");
                            String id = jObj.getString("id");
                            String saldo = jObj.getString("saldo");
                            String nohp = jObj.getString("nohp");
                            String successMessage = jObj.getString("message");
                            Toast.makeText(getApplicationContext(),
                                    successMessage, Toast.LENGTH_LONG).show();
                            // save the session in shared preferences
                            SharedPreferences.Editor editor = prefs
                                    .edit();
                            // Saving the session makes the next onCreate jump straight to
                            // MainActivity. The device id is already stored under its own key.
                            editor.putBoolean("session_status", true);
                            editor.putString("id", id);
                            editor.putString("username", nama);
                            editor.putString("nohp", nohp);
                            editor.commit();

                            Intent intent = new Intent(Login.this, MainActivity.class);
                            intent.putExtra("id", id);
                            intent.putExtra("username", nama);
                            intent.putExtra("nohp", nohp);
                            // The device id that was sent in the request (idunik) is forwarded to
                            // MainActivity.
                            intent.putExtra("deviceid", idunik);

                            finish();
                            startActivity(intent);
                        } else {
							// Any other "success" value shows the server's message in a dialog and
							// leaves the user on this screen to retry.
							String errorMessage = jObj.getString("message");

					MessageDialog mDialog = new MessageDialog();
					mDialog.show(Login.this, errorMessage);
                        }
                    } catch (JSONException je) {
                        new MessageDialog().show(Login.this, "Error is: " + je.getMessage());
                        je.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network, timeout or HTTP error toasts Volley's message and dismisses the
                    // dialog so the button can be pressed again.
                    Toast
                            .makeText(getApplicationContext(),
                                    error.getMessage(), Toast.LENGTH_LONG)
                            .show();
                    hideProgress();
                }

            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("nohp", phone);
                    params.put("pin", pin);
                    params.put("idunik", idunik);
                    params.put("info", info);
                    params.put("ver", ver);
                    params.put("key", HashUtil.hash(phone + idunik + secretKey));

                    return params;
                }

            };

            // 30000 ms timeout, 0 retries and backoff multiplier 1.0 give a single attempt that
            // fails after 30 seconds without a reply.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringRequest, requestTag);
	}

	/**
	 * Must be called only after performLogin has assigned progressDialog; the isShowing check
	 * keeps the dialog from being shown twice.
	 */
	private void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Called from both response callbacks; it dismisses the dialog only while it is showing.
	 */
	private void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
