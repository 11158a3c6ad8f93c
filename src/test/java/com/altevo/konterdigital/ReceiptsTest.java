/*
 * Checks receipts for sales. The status list reprints a sale through CetakUlang, and a PLN token
 * sale on PrepaidPln opens Struk with the token. Both receipt screens print over Bluetooth and
 * save an image, and the recap shows today's count and total. Sales are made through sell on pulsa
 * and through buyPlnToken. printAndSave then runs the same print and save checks on either receipt
 * screen, given its button ids. Receipt text is read only after pendingRequests reaches zero, so
 * every request the screen sent has been answered.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.altevo.konterdigital.app.AppController;
import com.android.volley.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    @Before
    public void setUp() {
        startBackend();
    }

    // a PLN token chosen and confirmed on PrepaidPln, once the server has answered
    private static PrepaidPln buyPlnToken(String meter, String token) {
        // Typing the meter number is the only input given before chooseToken takes over.
        PrepaidPln prepaid = Robolectric.buildActivity(PrepaidPln.class).setup().get();
        type(prepaid, R.id.txt_nomor, meter);
        return chooseToken(prepaid, token);
    }

    /**
     * Waits until the token list exists and no request is in flight, then taps the row whose item
     * equals token and confirms the dialog. Setting responseCode marks the sale as answered,
     * whether or not it succeeded.
     */
    private static PrepaidPln chooseToken(PrepaidPln prepaid, String token) {
        ListView tokens = prepaid.findViewById(R.id.ListDenom);
        await(() -> tokens.getAdapter() != null && pendingRequests() == 0);
        tapRow(tokens, positionOf(tokens, R.id.item, token));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_proses).performClick();
        await(() -> prepaid.responseCode != null);
        return prepaid;
    }

    // the receipt on the screen goes to the first paired Bluetooth device; saving asks for storage first
    private static void printAndSave(Activity screen, int printButton, int saveButton) throws IOException {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on but nothing is paired, so the first print must only show the toast.
        shadowOf(bluetooth).setEnabled(true);
        screen.findViewById(printButton).performClick();
        assertTrue("no paired printer is told", ShadowToast.showedToast("Printer not connected"));
        // After one device is bonded, the second print writes to that device's socket. The test
        // reads exactly as many bytes as the receipt text has and compares them with it, then
        // expects the socket to be disconnected.
        shadowOf(bluetooth).setBondedDevices(Set.of(bluetooth.getRemoteDevice("00:11:22:AA:BB:CC")));
        String receipt = text(screen, R.id.txt_keterangan);
        screen.findViewById(printButton).performClick();
        // Only Struk and CetakUlang are handled here; any other screen would fail this cast.
        BluetoothSocket socket = screen instanceof Struk ? ((Struk) screen).socket : ((CetakUlang) screen).socket;
        byte[] printed = new byte[receipt.getBytes().length];
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(printed);
        assertArrayEquals(receipt.getBytes(), printed);
        assertFalse(socket.isConnected());

        // Without storage permission, the first save only requests WRITE_EXTERNAL_STORAGE with
        // code 100. After the permission is granted, the second save writes the file and reports
        // its name.
        screen.findViewById(saveButton).performClick();
        assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(saveButton).performClick();
        String saved = awaitDialogAfter(null);
        assertTrue(saved, saved.matches("File struk_\\d{8}_\\d{4}\\.png tersimpan, silakan buka Gallery\\."));
        // The message's second word is the file name, which must exist, non-empty, under
        // konterdigital on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "konterdigital/" + saved.split(" ")[1]).length() > 0);
    }

    /**
     * Matches both number and product code, because the same meter appears in two sales. Throws if
     * no row matches.
     */
    private static int statusRow(ListView list, String msisdn, String kode) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.msisdn).equals(msisdn) && text(row, R.id.kode).equals(kode)) return i;
        }
        throw new AssertionError(kode + " to " + msisdn + " is not listed");
    }

    @Test
    public void statusReprintsWithTheSellPriceAndSkipsFailedSales() throws IOException {
        loginPartner();
        // Three sales to find in the status list: a pulsa S5, and PLN20 and PLN10JT tokens on the
        // same meter. The PLN10JT sale must end up listed as GAGAL.
        sell(Robolectric.buildActivity(pulsa.class).setup().get(), "081277771111", "S5", false);
        buyPlnToken("32077772222", "PLN20");
        buyPlnToken("32077772222", "PLN10JT");
        Activity status = Robolectric.buildActivity(status.class).setup().get();
        ListView list = status.findViewById(R.id.ListView);
        await(() -> list.getAdapter() != null);

        tapRow(list, statusRow(list, "081277771111", "S5"));
        // A successful pulsa sale asks for a sell price. The 7000 typed here reaches CetakUlang as
        // hargajual and is printed as Rp 7.000.
        AlertDialog askPrice = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) askPrice.findViewById(R.id.txt_hargajual)).setText("7000");
        askPrice.findViewById(R.id.btn_dialog_proses).performClick();
        Intent reprint = shadowOf(status).getNextStartedActivity();
        assertEquals("7000", reprint.getStringExtra("hargajual"));
        CetakUlang cetakUlang = Robolectric.buildActivity(CetakUlang.class, reprint).setup().get();
        await(() -> pendingRequests() == 0);
        assertTrue(text(cetakUlang, R.id.txt_keterangan).contains("NOMOR: 081277771111\r\nSN: SN"));
        assertTrue(text(cetakUlang, R.id.txt_keterangan).contains("HARGA: Rp 7.000"));
        printAndSave(cetakUlang, R.id.btn_cetak, R.id.btn_simpan);

        // A token sale opens CetakUlang without asking for a price, so hargajual is absent and the
        // receipt carries the token.
        tapRow(list, statusRow(list, "32077772222", "PLN20"));
        reprint = shadowOf(status).getNextStartedActivity();
        assertNull(reprint.getStringExtra("hargajual"));
        Activity tokenReprint = Robolectric.buildActivity(CetakUlang.class, reprint).setup().get();
        await(() -> pendingRequests() == 0);
        assertTrue(text(tokenReprint, R.id.txt_keterangan).contains("TOKEN: "));

        int failed = statusRow(list, "32077772222", "PLN10JT");
        assertEquals("GAGAL", text(list.getAdapter().getView(failed, null, list), R.id.status));
        // Tapping the failed row must start nothing and open no dialog; the latest dialog staying
        // the same object proves the second point.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(list, failed);
        assertNull(shadowOf(status).getNextStartedActivity());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void plnTokenSaleOpensTheReceiptWithTheTokenWhichPrintsAndSaves() throws IOException {
        loginPartner();
        List<Request<?>> answered = new ArrayList<>();
        // Every request the queue finishes is collected, so the transaksi.php sale can be
        // inspected afterwards.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(answered::add);
        PrepaidPln prepaid = Robolectric.buildActivity(PrepaidPln.class).setup().get();
        EditText meter = prepaid.findViewById(R.id.txt_nomor);
        // Digits are appended one at a time. With ten digits no token list loads; the eleventh
        // gives 32077773333, for which chooseToken finds PLN50.
        for (char digit : "3207777333".toCharArray()) meter.append(String.valueOf(digit));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) prepaid.findViewById(R.id.ListDenom)).getAdapter());
        meter.append("3");
        chooseToken(prepaid, "PLN50");
        // Ten idle seconds cover the pause before PrepaidPln moves to the receipt; the Intent must
        // carry KATEGORI PLN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent toReceipt = shadowOf(prepaid).getNextStartedActivity();
        assertEquals("PLN", toReceipt.getStringExtra("KATEGORI"));
        Request<?> sale = answered.stream().filter(request -> request.getUrl().endsWith("transaksi.php")).findFirst().get();
        assertTrue("the sale would wait for ever on a stalled server", sale.getTimeoutMs() > 0);

        Struk struk = Robolectric.buildActivity(Struk.class, toReceipt).setup().get();
        await(() -> pendingRequests() == 0);
        String receipt = text(struk, R.id.txt_keterangan);
        // The token is checked only for its shape, five dash-separated groups of four digits,
        // because its value comes from the server.
        assertTrue(receipt, receipt.startsWith("STRUK TOKEN PLN 50.000\r\n") && receipt.contains("NOMOR: 32077773333\r\n")
                && receipt.matches("(?s).*TOKEN: \\d{4}-\\d{4}-\\d{4}-\\d{4}-\\d{4}\r\n.*"));
        // On Struk, printing sits on btn_proses and saving on btn_batal.
        printAndSave(struk, R.id.btn_proses, R.id.btn_batal);
    }

    @Test
    public void recapCountsAndTotalsTodaysSales() {
        loginPartner();
        // The recap is read before and after the sales, so earlier sales today do not matter. The
        // two sales must add 2 to the count and 5650 + 10550 = 16200 to the total.
        long[] before = todaysRecap();
        sell(Robolectric.buildActivity(pulsa.class).setup().get(), "081277774444", "S5", false);
        sell(Robolectric.buildActivity(pulsa.class).setup().get(), "081277774444", "S10", false);
        long[] after = todaysRecap();
        assertEquals(before[0] + 2, after[0]);
        assertEquals(before[1] + 5650 + 10550, after[1]);
    }

    /**
     * Opens rekap and waits for its list. Returns the count (item2) and total (item3) from the row
     * whose item equals today's date in yyyy-MM-dd. With no row for today it returns {0, 0}, so a
     * first sale of the day still compares correctly.
     */
    private static long[] todaysRecap() {
        Activity rekap = Robolectric.buildActivity(rekap.class).setup().get();
        ListView list = rekap.findViewById(R.id.ListView);
        await(() -> list.getAdapter() != null);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.item).equals(today)) {
                return new long[]{Long.parseLong(text(row, R.id.item2)), Long.parseLong(text(row, R.id.item3))};
            }
        }
        return new long[]{0, 0};
    }
}
