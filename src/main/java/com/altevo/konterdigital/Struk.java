/*
 * Shows a payment receipt fetched from the server for an id and a category passed in the intent,
 * and lets the user print or save it. onCreate reads the extras and calls fetchBill, whose
 * response puts the receipt text into receiptView with each "|" turned into a line break. The
 * print button runs connectBluetooth, connectSocket, printText and disconnectPrinter in that
 * order, passing the device, socket and streams between them through fields. The save button
 * checks storage write permission and writes a PNG image of receiptView under a folder on external
 * storage.
 */
package com.altevo.konterdigital;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Struk extends  android.support.v7.app.AppCompatActivity {

    /**
     * Hold the most recent response's success flag, kode and formatted receipt text.
     */
    String code, status, receiptText;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket socket;
    BluetoothDevice device;
    OutputStream outputStream;
    InputStream inputStream;
    Thread listenerThread;
    /**
     * Written only by the listener thread, which assembles incoming bytes into newline-terminated
     * lines.
     */
    byte[] buffer;
    int bufferPos;
    /**
     * volatile so that setting it on the UI thread in disconnectPrinter is seen by the listener
     * loop on its own thread.
     */
    volatile boolean stopped;
    Button printButton, saveButton;
    TextView receiptView;
    ProgressDialog progressDialog;

    public native String getURL();
    public native String getKey();
    static {
        System.loadLibrary("keys");
    }

    /**
     * Built during construction, after the static block above has loaded the native library that
     * supplies getURL and getKey.
     */
    private String billUrl = new String(Base64.decode(getURL(), Base64.DEFAULT)) + "gettagihan.php";
    private String secretKey = new String(Base64.decode(getKey(), Base64.DEFAULT));

    int colorHomeBg = Color.parseColor("#8BC53F");
    int colorHeader = Color.parseColor("#000000");
    int textColor = Color.parseColor("#FFFFFF");
    Handler handler = new Handler();
    String requestTag = "json_obj_req";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_struk);

        // memanggil custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Struk Bukti Pembayaran");
        // display back button
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        // klik back menghilangkan activity ini dan membuka home
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        // mapping elemen yang disediakan
        receiptView = findViewById(R.id.txt_keterangan);
        printButton = findViewById(R.id.btn_proses);
        saveButton = findViewById(R.id.btn_batal);

        // tombol batal/clear
        setupButtons();

        // mendapatkan parameter pengiriman
        Bundle bundle = getIntent().getExtras();
        // A missing IDPEL or KATEGORI extra falls back to "00".
        String idpel = bundle.getString("IDPEL", "00");
        String kategori = bundle.getString("KATEGORI", "00");

        // eksekusi mengambil data bil
        fetchBill(idpel, kategori);

    }
    /**
     * Queues a signed POST for the bill and returns immediately; the receipt fields and view are
     * filled later in onResponse on the main thread.
     */
    private String fetchBill(final String msisdn, final String kategori){
        // menampilkan progressBar
        progressDialog = new ProgressDialog(Struk.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Get Tagihan ...");
        showProgress();

        // StringRequest reqBill
        Request<String> reqBill = new StringRequest(Request.Method.POST, billUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // hilangkan progressBar
                        hideProgress();
                        try {
                            // The response is one JSON object. Both success and kode are read
                            // before the branch, so a response without kode ends in the error
                            // toast even when success is not "1".
                            JSONObject jObj = new JSONObject(response);

                            status = jObj.getString("success");
                            code = jObj.getString("kode");
                            if (status.equals("1")) {
                                // For example, an sn of "ID 123|TOTAL 5000" becomes two lines, "ID
                                // 123" and "TOTAL 5000", separated by CRLF, and the same text is
                                // sent to the printer.
                                receiptText = jObj.getString("sn").replace("|","\r\n");
                                receiptView.setText(receiptText);
                            } else {
                                Toast.makeText(getApplicationContext(), "MSISDN tidak ditemukan", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error is: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                        }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                // hilangkan progress bar dari layar
                hideProgress();
            }

        }) {

              @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // parameter string yang dikirim ke server (alamat server)
                params.put("msisdn", msisdn);
                params.put("kategori", kategori);
                // key is the hash of number, category and secret concatenated in that order. For
                // example, number "123" with the default category "00" hashes "12300" followed by
                // the secret.
                params.put("key", HashUtil.hash(msisdn+kategori+secretKey));

                return params;
            }

        };

        // kebijakan retry: timeout 30 detik, satu kali percobaan ulang
        int socketTimeout = 30000;
        // With backoff multiplier 1.0, the first attempt times out after 30 s and the single retry
        // after 60 s.
        com.android.volley.DefaultRetryPolicy policy = new com.android.volley.DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        reqBill.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(reqBill, requestTag);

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

    private void scanMediaFile(String pathFile) {
        // Asks the media scanner to index the new file so that gallery apps can list it; the
        // callback only logs.
        MediaScannerConnection.scanFile(this,
                new String[]{pathFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }

    public void setupButtons(){

        // kirim struk ke printer
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four steps must run in this order because each one uses fields set by the
                // step before it. Each step catches its own exceptions, so a failed step does not
                // stop the later ones. For example, with no paired device connectSocket shows
                // "Printer not connected", and printText's write then fails inside its own catch.
                try {
                    // script perintah hubung printer
                    connectBluetooth();
                    connectSocket();
                    // script perintah kirim data ke printer
                    printText();
                    // script perintah hentikan read, hentikan listening, dan close socket
                    disconnectPrinter();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Simpan struk ke storage
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tes apakah punya akses tulis ke storage
                int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Struk.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck !=  PackageManager.PERMISSION_GRANTED) {
                    // Tidak bisa simpan file karena belum mendapat izin, minta izin
                    android.support.v4.app.ActivityCompat.requestPermissions(Struk.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},100);
                }else{
                    // Mendapat hak akses ke storage

                    File folder = new File(Environment.getExternalStorageDirectory() + "/konterdigital");
                    // mkdir creates one level only, directly under the external storage root.
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    // The name is day, month and year, an underscore, then hour and minute. Two
                    // saves within the same minute therefore get the same name, and
                    // FileOutputStream overwrites the earlier file.
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmm");
                    String currentDateandTime = sdf.format(new Date());
                    // Enabling the drawing cache lets getDrawingCache return the view's rendered
                    // image, which createBitmap then copies.
                    receiptView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(receiptView.getDrawingCache());

                    // try-with-resources closes the stream on every path. PNG is lossless, so the
                    // quality value 100 has no effect.
                    try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/konterdigital/struk_" + currentDateandTime + ".png")) {
                        // parsing data kedalam image ke storage dengan nama tertentu
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        // try to scan new image
                        scanMediaFile(Environment.getExternalStorageDirectory() + "/konterdigital/struk_" + currentDateandTime + ".png");
                        // popup
                        new MessageDialog().show(Struk.this,"File struk_" + currentDateandTime + ".png tersimpan, silakan buka Gallery.");
                    } catch (IOException e) {
                            // Write failures, such as a missing folder, are shown to the user as
                            // the exception message.
                            e.printStackTrace();
                            new MessageDialog().show(Struk.this,e.getMessage());
                        }

                }

            }
        });

    }

    /**
     * Leaves device unchanged if no adapter exists. If Bluetooth is off, it launches the system
     * enable request but keeps going at once, without waiting for the result. Only the first
     * device in the paired set's iteration order is used.
     */
    void connectBluetooth() {
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), "No Bluetooth Adapter found", Toast.LENGTH_LONG).show();
                return;
            }
            if (bluetoothAdapter.isEnabled()) {
                // do nothing
            } else {
                Intent enableBluetooth =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices =
                    bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // hanya perangkat terpasang pertama yang dipakai
                for (BluetoothDevice pairedDev : pairedDevices) {
                    device = pairedDev;
                    Toast.makeText(getApplicationContext(), "Bluetooth Printer Attached: " + device.getName(), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a background loop that polls the socket input for bytes. It collects them into buffer
     * until a newline (byte 10) arrives, turns the collected bytes into an ASCII line and then
     * starts a new line. The loop ends on interrupt, when stopped is set, or on any exception,
     * including a line longer than the 1024-byte buffer.
     */
    void startListening() {
        try {
            // store for later use
            final Handler handler = new Handler();

            // this is the ASCII code for a newline character
            final byte delimiter = 10;

            stopped = false;
            bufferPos = 0;
            buffer = new byte[1024];

            listenerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopped) {

                        try {
                            int bytesAvailable = inputStream.available();
                            if (bytesAvailable > 0) {
                                // received
                                byte[] packetBytes = new byte[bytesAvailable];
                                inputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // For example, incoming bytes 'O', 'K', 10 leave bufferPos
                                        // at 2, so data becomes "OK" and bufferPos returns to 0.
                                        byte[] encodedBytes = new byte[bufferPos];
                                        System.arraycopy(buffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        bufferPos = 0;
                                        // store for later use
                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        buffer[bufferPos++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            stopped = true;
                        }
                    }
                }
            });
            listenerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void connectSocket() {
        try {
            UUID uuid =
                    UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // connect blocks until the RFCOMM link is up or fails. The listener starts only after
            // both streams are assigned, because it reads inputStream.
            socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // event read message dari printer
            startListening();
        } catch (Exception ex) {
            // On failure the stream fields keep whatever values they held before.
            Toast.makeText(getApplicationContext(), "Printer not connected", Toast.LENGTH_LONG).show();
        }
    }

    void printText() {
        try {
            String msg = receiptView.getText().toString();
            // Sends the text as bytes in the platform default charset; the CRLF pairs from the
            // receipt act as line breaks.
            outputStream.write(msg.getBytes());
            Toast.makeText(getApplicationContext(),"Printing Text...",Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void disconnectPrinter() {
        try {
            // stopped is set first so the listener loop exits. Closing the input stream also makes
            // its next available() call throw, which stops the loop as well.
            stopped = true;
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
            socket.close();
            Toast.makeText(getApplicationContext(),"Printer Disconnected.",Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
