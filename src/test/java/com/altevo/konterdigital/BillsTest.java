package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    /**
     * The four bill screens share the ids txt_nomor, btn_proses, btn_bayar and txt_keterangan, so
     * one loop drives them all.
     */
    private static final Class<?>[] SCREENS = {PostpaidPln.class, Bpjs.class, Telkom.class, tvberbayar.class};

    @Before
    public void setUp() {
        startBackend();
    }

    // a bill screen; on the TV one the product of the radio button is chosen first
    private static Activity billScreen(Class<?> screen, int tvProduct) {
        // The cast is unchecked; callers pass only Activity subclasses.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
        // Only tvberbayar has rg_produk. tvProduct is a child index in that group and is ignored
        // on the other screens.
        if (screen == tvberbayar.class) ((RadioButton) ((ViewGroup) activity.findViewById(R.id.rg_produk)).getChildAt(tvProduct)).setChecked(true);
        return activity;
    }

    // Proses or Bayar, then the screen's countdown and what it fetches or opens after
    private static void pressAndWait(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // The first wait covers the request the button sends. The 10 seconds then let the
        // countdown finish. The second wait covers what the screen fetches or opens after that.
        await(() -> pendingRequests() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> pendingRequests() == 0);
    }

    @Test
    public void plnGroupOpensPostpaidAndPrepaid() {
        Activity group = Robolectric.buildActivity(PlnGroup.class).setup().get();
        group.findViewById(R.id.btn_postpaid).performClick();
        assertEquals(PostpaidPln.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        group.findViewById(R.id.btn_prepaid).performClick();
        assertEquals(PrepaidPln.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void billIsShownThenPaidAndItsReceiptOpens() {
        loginPartner();
        // Customers, names and totals line up by index with SCREENS.
        String[] customers = {"512345678901", "0001234567890", "0217654321", "401234567890"};
        String[] names = {"BUDI SANTOSO", "SITI AMINAH", "AGUS WIJAYA", "DEWI LESTARI"};
        String[] totals = {"156.500", "152.500", "387.500", "301.500"};
        for (int i = 0; i < SCREENS.length; i++) {
            Activity screen = billScreen(SCREENS[i], 0);
            type(screen, R.id.txt_nomor, customers[i]);
            pressAndWait(screen, R.id.btn_proses);
            String bill = text(screen, R.id.txt_keterangan);
            // The bill is the failure message, so a mismatch shows the whole text.
            assertTrue(bill, bill.contains("NAMA: " + names[i]) && bill.endsWith("TOTAL BAYAR: Rp " + totals[i]));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_bayar).getVisibility());
            // Once a bill is shown, only Bayar is offered, so Proses can't fetch it twice.
            assertEquals(View.GONE, screen.findViewById(R.id.btn_proses).getVisibility());

            pressAndWait(screen, R.id.btn_bayar);
            Intent toReceipt = shadowOf(screen).getNextStartedActivity();
            // The receipt screen gets the customer id in IDPEL.
            assertEquals(customers[i], toReceipt.getStringExtra("IDPEL"));
            Activity struk = Robolectric.buildActivity(Struk.class, toReceipt).setup().get();
            await(() -> pendingRequests() == 0);
            String receipt = text(struk, R.id.txt_keterangan);
            // Receipt lines are separated by "\r\n".
            assertTrue(receipt, receipt.contains("NOMOR: " + customers[i] + "\r\nNAMA: " + names[i]) && receipt.contains("HARGA: Rp " + totals[i]));
        }
    }

    @Test
    public void emptyOrUnknownCustomerIdIsRefused() {
        loginPartner();
        for (Class<?> screenClass : SCREENS) {
            // Product 1 is chosen on the TV screen, so the refusal below comes from the empty id,
            // not from a missing product.
            Activity screen = billScreen(screenClass, 1);
            screen.findViewById(R.id.btn_proses).performClick();
            assertEquals(screenClass.getSimpleName(), "SILAHKAN MASUKKAN ID PELANGGAN", awaitDialogAfter(null));

            type(screen, R.id.txt_nomor, "999000111222");
            pressAndWait(screen, R.id.btn_proses);
            assertEquals("ID PELANGGAN 999000111222 TIDAK DITEMUKAN", awaitDialogAfter(null));
            // After an unknown id, the number field is cleared and the screen goes back to Proses.
            assertEquals("", text(screen, R.id.txt_nomor));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_proses).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.btn_bayar).getVisibility());
        }

        // A fresh TV screen has no product chosen.
        Activity tv = Robolectric.buildActivity(tvberbayar.class).setup().get();
        type(tv, R.id.txt_nomor, "401234567890");
        // The dialog shown before is kept, so an older dialog is not taken as the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tv.findViewById(R.id.btn_proses).performClick();
        assertEquals("SILAHKAN PILIH PRODUK", awaitDialogAfter(before));
        // With no product chosen, no request is sent at all.
        assertEquals(0, pendingRequests());
    }
}
