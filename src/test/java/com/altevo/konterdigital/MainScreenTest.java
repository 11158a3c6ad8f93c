/*
 * Exercises MainActivity after a real login. The profile header shows the partner from the login
 * Intent. The drawer opens from the home menu item and closes once a destination is chosen. Each
 * home button starts its service screen. A deposit ticket made on Topup appears at the top of the
 * top-up list. The last test stops the Volley queue while the top-up list is requested and left,
 * then restarts it and waits for no pending requests, so the late reply arrives after the fragment
 * has been replaced.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.altevo.konterdigital.app.AppController;
import com.altevo.konterdigital.ui.kontak.KontakFragment;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        startBackend();
    }

    @Test
    public void mainScreenShowsThePartnerItsDrawerAndFavouritesIcon() {
        Activity main = Robolectric.buildActivity(MainActivity.class, loginPartner()).setup().get();
        assertEquals("KD0001", text(main, R.id.idmitra));
        assertEquals("Konter Maju Jaya", text(main, R.id.namaprofil));
        assertEquals(PARTNER_NOHP, text(main, R.id.nohpprofil));
        // The version label is compared with a literal, so a new app version needs this
        // expectation changed too.
        assertEquals("Versi 1.0.9", text(main, R.id.lblVersi));

        View drawer = main.findViewById(R.id.nav_view);
        assertFalse(drawer.isShown());
        // android.R.id.home is the home menu item; clicking it through the shadow must open the
        // drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(drawer.isShown());
        main.findViewById(R.id.nav_kontak).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a destination closes the drawer and shows the fragment once the looper idles.
        assertFalse(drawer.isShown());
        assertTrue(shownDestination(main) instanceof KontakFragment);
        assertTrue(shownDestination(main).getView().isShown());

        main.findViewById(R.id.tbl_favorit).performClick();
        assertEquals(Favorit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeButtonsOpenTheirServices() {
        Activity main = Robolectric.buildActivity(MainActivity.class, loginPartner()).setup().get();
        // Parallel arrays checked index by index; for example btn_wifi must start Sms and btn_pln
        // must start PlnGroup.
        int[] buttons = {R.id.btn_pulsa, R.id.btn_data, R.id.btn_gopay, R.id.btn_ovo, R.id.btn_dana, R.id.btn_linkaja,
                R.id.btn_shopeepay, R.id.btn_wifi, R.id.btn_pln, R.id.btn_bpjs, R.id.btn_telkom, R.id.btn_tv,
                R.id.btn_topup, R.id.btn_status, R.id.btn_rekap};
        Class<?>[] services = {pulsa.class, Data.class, Gopay.class, Ovo.class, Dana.class, Linkaja.class,
                Shopeepay.class, Sms.class, PlnGroup.class, Bpjs.class, Telkom.class, tvberbayar.class,
                Topup.class, status.class, rekap.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(services[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void depositTicketJustMadeIsListed() {
        Intent login = loginPartner();
        Activity topup = Robolectric.buildActivity(Topup.class).setup().get();
        // 175000 with the Indomaret option is shown for confirmation as 175,000, grouped with
        // commas, before anything is sent.
        type(topup, R.id.txt_nominal, "175000");
        topup.findViewById(R.id.radioIndo).performClick();
        topup.findViewById(R.id.btn_proses).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Indomaret", text(confirm.getWindow().getDecorView(), R.id.txttujuan));
        assertEquals("175,000", text(confirm.getWindow().getDecorView(), R.id.txtnominal));
        confirm.findViewById(R.id.btn_dialog_proses).performClick();
        // The result message shows the amount as Rp 175.000 and ends with the payment code. Its
        // last six characters are taken as that code.
        String message = awaitDialogAfter(confirm);
        assertTrue(message, message.startsWith("TIKET DEPOSIT DIBUAT\r\nSilakan bayar ke Indomaret\r\nJumlah: Rp 175.000\r\nKode bayar: "));
        String kodebayar = message.substring(message.length() - 6);

        Activity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        main.findViewById(R.id.nav_topup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ticket list fills asynchronously, so the test waits for an adapter. Row 0 must be
        // the ticket just made, with the raw amount 175000 and the code from the message.
        ListView tickets = main.findViewById(R.id.ListView);
        await(() -> tickets.getAdapter() != null);
        View first = tickets.getAdapter().getView(0, null, tickets);
        assertEquals("Indomaret", text(first, R.id.item2));
        assertEquals("175000", text(first, R.id.item3));
        assertEquals(kodebayar, text(first, R.id.item4));
        assertEquals("MENUNGGU PEMBAYARAN", text(first, R.id.status));

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the list is left before it is answered
        // Reopening nav_topup sends a list request that cannot be answered yet, and nav_home
        // replaces the fragment before the queue restarts. Waiting for zero pending requests lets
        // that reply arrive with the top-up fragment gone.
        main.findViewById(R.id.nav_topup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        queue.start();
        await(() -> pendingRequests() == 0);
    }
}
