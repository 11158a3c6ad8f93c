/*
 * Fetches a stored receipt for the idtrx and hargajual given in the intent, shows its text, and
 * lets the user print it or save it as an image. onCreate queues fetchStruk, whose reply enables
 * or disables the print and save buttons. Printing runs findPrinter, connectPrinter, printText and
 * disconnectPrinter in that order on the UI thread. These methods share the adapter, device,
 * socket and stream fields, while listenForData reads replies on a background thread until
 * stopWorker is set. Saving needs the external storage permission and writes a PNG snapshot of the
 * receipt view.
 */
package com.altevo.konterdigital;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.altevo.konterdigital.app.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CetakUlang extends AppCompatActivity {
    BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectPrinter and closed by disconnectPrinter; each print tap opens a new
     * connection.
     */
    BluetoothSocket socket;
    BluetoothDevice printerDevice;
    OutputStream outputStream;
    InputStream inputStream;
    Thread readThread;
    TextView receiptText;
    Button printButton;
    Button saveButton;

    String serialNumber;
    String status;

    ProgressDialog progressDialog;

    /**
     * Base URL comes from the Base64-decoded value of the native getURL, so the library must be
     * loaded before construction.
     */
    private String printUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "cetakulang.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    int titleColor = Color.parseColor("#FFFFFF");

    int iconColor = Color.parseColor("#8BC53F");
    int menuColor = Color.parseColor("#000000");
    Handler handler = new Handler();

    static {
        System.loadLibrary("keys");
    }
    private static final String TAG = Login.class.getSimpleName();
    /**
     * readBuffer and bufferPos collect one line for the reader thread and are reset by each
     * listenForData call.
     */
    byte[] readBuffer;
    int bufferPos;
    /**
     * volatile so the reader thread sees the value set from the UI thread in disconnectPrinter.
     */
    volatile boolean stopWorker;
    String requestTag = "json_obj_req";

    public native String getURL();
    public native String getKey();
    /**
     * Posts idtrx, hargajual and a key, and fills the receipt view from the reply; the buttons
     * change only when that reply arrives.
     */
    private String fetchStruk(final String idtrx, final String hargajual) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Proses Struk ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, printUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();
                Log.d(TAG, "tagihan: " + response);
                try {
                    JSONObject obj = new JSONObject(response);
                    status = obj.getString("success");
                    // Objects.equals avoids a null dereference if status were null.
                    if (Objects.equals(status, "1")) {
                        // Pipes become CRLF, and these line breaks also reach the printer because
                        // printText sends the view's text.
                        serialNumber = obj.getString("sn").replace("|", "\r\n");
                        receiptText.setText(serialNumber);
                        printButton.setEnabled(true);
                        saveButton.setEnabled(true);
                    } else {
                        // Any success value other than "1" disables both buttons and leaves the
                        // receipt view text as it was.
                        printButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        Toast.makeText(getApplicationContext(), "MSISDN tidak ditemukan", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply only toasts; the buttons keep their current state.
                    Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("idtrx", idtrx);
                params.put("hargajual", hargajual);
                // The key is the hash of idtrx followed by the secret; hargajual is not part of
                // the signed input.
                params.put("key", HashUtil.hash(idtrx + secretKey));
                return params;
            }
        };

        // 30 s timeout with one retry at the same timeout.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
        return status;
    }
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }
    /**
     * Registers the saved PNG with the media scanner so gallery apps can list it; the callback
     * only logs.
     */
    private void scanMediaFile(String photoPath) {
        MediaScannerConnection.scanFile(CetakUlang.this, new String[]{photoPath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }
    void findPrinter() {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "No Bluetooth Adapter found", Toast.LENGTH_LONG).show();
                return;
            }
            // The enable request is started without waiting for the user's answer, and the code
            // goes on to read the paired devices at once.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);

            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Takes whichever bonded device the set yields first; with none, printerDevice keeps
            // its earlier value, null on the first tap, so connectPrinter then fails and shows
            // "Printer not connected".
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    printerDevice = device;
                    Toast.makeText(getApplicationContext(), "Bluetooth Printer Attached: " + device.getName(), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        // uses the first paired bluetooth device as the printer
    }
    public void setListeners() {
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        // Each step catches its own exceptions, so a failed connect still runs
                        // printText and disconnectPrinter, whose null-stream or null-socket
                        // failures are only printed.
                        findPrinter();
                        connectPrinter();
                        printText();
                        disconnectPrinter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission this asks for it with request code 100 and saves nothing; the
                // file is written only on a tap made after the permission is granted.
                if (ContextCompat.checkSelfPermission(CetakUlang.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(CetakUlang.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    // Creates the konterdigital folder under the external storage root when it is
                    // missing.
                    File yourDir = new File(Environment.getExternalStorageDirectory() + "/konterdigital");
                    if (!yourDir.exists()) {
                        yourDir.mkdir();
                    }
                    // Name stamp is day, month, four-digit year, an underscore, then hours and
                    // minutes; two saves within the same minute share a name, and FileOutputStream
                    // overwrites the earlier file.
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmm");
                    String strDate = sdf.format(new Date());

                    // With the drawing cache enabled, getDrawingCache returns the view as
                    // currently drawn, and createBitmap builds a separate bitmap from it.
                    receiptText.setDrawingCacheEnabled(true);

                    Bitmap b = Bitmap.createBitmap(receiptText.getDrawingCache());

                    // try-with-resources closes the stream whether compress succeeds or an
                    // IOException is thrown.
                    try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/konterdigital/" + "struk" + "_" + strDate + ".png")) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                        scanMediaFile(Environment.getExternalStorageDirectory() + "/konterdigital/" + "struk" + "_" + strDate + ".png");
                        MessageDialog info = new MessageDialog();
                        info.show(CetakUlang.this, "File struk_" + strDate + ".png tersimpan, silakan buka Gallery.");
                    } catch (IOException e) {
                        e.printStackTrace();
                        MessageDialog info = new MessageDialog();
                        info.show(CetakUlang.this, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts a thread that polls the printer's input stream and splits the bytes into
     * newline-ended ASCII lines. The handler is created on the calling thread, here the UI thread
     * from the print click, so posted work runs there.
     */
    void listenForData() {
        try {
            final Handler handler = new Handler();
            stopWorker = false;
            bufferPos = 0;
            readBuffer = new byte[1024];

            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends on interrupt, on stopWorker, or on any exception, for example
                    // reading after disconnectPrinter closes the stream.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {
                            int byteAvailable = inputStream.available();
                            if (byteAvailable > 0) {
                                byte[] packetBytes = new byte[byteAvailable];
                                inputStream.read(packetBytes);

                                for (int i = 0; i < byteAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // The newline is not kept; e.g. bytes "OK\n" yield the line
                                    // "OK" and bufferPos goes back to 0.
                                    if (b == '\n') {
                                        int encodeByte = bufferPos;
                                        byte[] encodedByte = new byte[encodeByte];
                                        System.arraycopy(readBuffer, 0, encodedByte, 0, encodeByte);
                                        final String data = new String(encodedByte, "US-ASCII");
                                        bufferPos = 0;

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        // More than 1024 bytes without a newline overruns
                                        // readBuffer; the exception is caught below and stops the
                                        // thread.
                                        readBuffer[bufferPos++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            stopWorker = true;
                        }

                    }
                }
            });

            readThread.start();
        } catch (Exception e) {
            e.printStackTrace();

        }


    }   // reads incoming bytes from the printer until stopped or a read fails

    /**
     * stopWorker is set first so the reader loop stops, then the streams and socket are closed.
     */
    void disconnectPrinter() {
        try {
            stopWorker = true;
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
            socket.close();
            Toast.makeText(getApplicationContext(), "Printer Disconnected.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   // disconnects the Android Phone from the printer using bluetooth

    void connectPrinter() {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
            // Opens an RFCOMM socket to the chosen device for a fixed service UUID; a null
            // printerDevice throws here and lands in the catch.
            socket = printerDevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks the UI thread until it succeeds or throws; on failure the socket and
            // stream fields keep their earlier values.
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            listenForData();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Printer not connected", Toast.LENGTH_LONG).show();
        }
    }   // Connects the device to the printer via Android Phone

    void printText() {
        try {
            String msg = receiptText.getText().toString();
            // getBytes encodes with the platform default charset.
            outputStream.write(msg.getBytes());
            Toast.makeText(getApplicationContext(), "Printing Text...", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetakulangstatus);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Cetak Struk");
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(titleColor);

        receiptText = (TextView) findViewById(R.id.txt_keterangan);
        printButton = (Button) findViewById(R.id.btn_cetak);
        saveButton = (Button) findViewById(R.id.btn_simpan);

        // A missing idtrx or hargajual extra defaults to "0".
        String idtrx = getIntent().getExtras().getString("idtrx","0");
        String hargajual = getIntent().getExtras().getString("hargajual","0");
        fetchStruk(idtrx, hargajual);

        // Listeners are attached after the fetch is queued; the reply arrives later on the main
        // thread, so the button state it sets is not overwritten.
        setListeners();
    }
}
