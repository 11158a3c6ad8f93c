package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    @Before
    public void setUp() {
        startBackend();
    }

    private static long saldoAfter(String message) {
        Matcher m = Pattern.compile("BERHASIL\\..*Sisa saldo Rp ([\\d.]+)$").matcher(message);
        assertTrue(message, m.find());
        return Long.parseLong(m.group(1).replace(".", ""));
    }

    @Test
    public void pulsaTypedNumberLoadsItsOperatorsDenominationsAndTheSaleTakesThePrice() {
        loginPartner();
        Activity pulsa = Robolectric.buildActivity(pulsa.class).setup().get();
        EditText number = pulsa.findViewById(R.id.txt_nomor);
        for (char digit : "0817".toCharArray()) number.append(String.valueOf(digit));
        ListView denoms = pulsa.findViewById(R.id.ListDenom);
        await(() -> denoms.getAdapter() != null);
        assertEquals(1, denoms.getAdapter().getCount());
        assertEquals("XL 10.000", text(row(denoms, 0), R.id.item2));

        long before = saldoAfter(sell(pulsa, "081277770002", "S5", false));
        long after = saldoAfter(sell(pulsa, "081277770002", "S10", false));
        assertEquals(10550, before - after);
    }

    @Test
    public void pulsaRefusesAnUnservedPrefixAndASaleTheSaldoCannotPay() {
        login("081311110004", "444444");
        Activity pulsa = Robolectric.buildActivity(pulsa.class).setup().get();
        type(pulsa, R.id.txt_nomor, "099912345678");
        await(() -> "Prefix tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((ListView) pulsa.findViewById(R.id.ListDenom)).getAdapter());

        assertEquals("Saldo tidak mencukupi untuk Telkomsel 5.000 (Rp 5.650), sisa saldo Rp 0",
                sell(pulsa, "081277770003", "S5", false));
    }

    @Test
    public void dataEwalletsAndWifiSellTheirCategoriesProducts() {
        loginPartner();
        Class<?>[] screens = {Data.class, Gopay.class, Ovo.class, Dana.class, Linkaja.class, Shopeepay.class, Sms.class};
        String[] products = {"SD2", "GJ20", "OV20", "DN20", "LA20", "SP20", "WF1"};
        String[] kategoris = {"DATA", "GOPAY", "OVO", "DANA", "LINKAJA", "SHOPEEPAY", "WIFI"};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i]).setup().get();
            String message = sell(screen, "08527777000" + i, products[i], true);
            assertTrue(message, message.startsWith("Transaksi ") && message.contains(" ke 08527777000" + i + " BERHASIL"));
        }
        ListView favourites = favourites();
        for (int i = 0; i < screens.length; i++) {
            View favourite = row(favourites, positionOf(favourites, R.id.item, "08527777000" + i));
            assertEquals(kategoris[i], text(favourite, R.id.item2));
        }
    }

    private static final Class<?>[] DENOMINATION_SCREENS = {pulsa.class, Data.class, Gopay.class, Ovo.class, Dana.class, Linkaja.class, Shopeepay.class, Sms.class};

    @Test
    public void aNumberEditedWhileItsDenominationsLoadLeavesNoProgressDialogUp() {
        loginPartner();
        Class<?>[] screens = Arrays.copyOf(DENOMINATION_SCREENS, DENOMINATION_SCREENS.length + 1);
        screens[DENOMINATION_SCREENS.length] = PrepaidPln.class;
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
            type(activity, R.id.txt_nomor, "08527777000");
            type(activity, R.id.txt_nomor, "085277770009");
            await(() -> pendingRequests() == 0);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(screen.getSimpleName(), dialog.isShowing());
        }
    }

    @Test
    public void aTransactionReplyThatIsNotJsonIsReportedAndClearsTheForm() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] page = "<b>Fatal error</b>: Maximum execution time exceeded".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        failing.start();
        try {
            loginPartner();
            String[] products = {"S5", "SD2", "GJ20", "OV20", "DN20", "LA20", "SP20", "WF1"};
            for (int i = 0; i < DENOMINATION_SCREENS.length; i++) {
                Activity screen = Robolectric.buildActivity((Class<? extends Activity>) DENOMINATION_SCREENS[i]).setup().get();
                Field url = screen.getClass().getDeclaredField(screen instanceof Ovo ? "urlTransaction" : "transactionUrl");
                url.setAccessible(true);
                url.set(screen, "http://localhost:" + failing.getAddress().getPort() + "/transaksi.php");
                String message = sell(screen, "085277770009", products[i], false);
                assertTrue(message, message.startsWith("Error is: "));
                assertEquals("", text(screen, R.id.txt_nomor));
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void depositTicketNeedsAnAmountAndOneDestinationAcrossBothGroups() {
        loginPartner();
        Activity topup = Robolectric.buildActivity(Topup.class).setup().get();
        RadioGroup banks = topup.findViewById(R.id.rg_tujuan1);
        RadioGroup stores = topup.findViewById(R.id.rg_tujuan2);
        assertEquals(R.id.radioBCA, banks.getCheckedRadioButtonId());
        topup.findViewById(R.id.btn_proses).performClick();
        assertEquals("SILAHKAN ISI JUMLAH YANG AKAN DIDEPOSITKAN", awaitDialogAfter(null));

        topup.findViewById(R.id.radioAlfa).performClick();
        assertEquals(-1, banks.getCheckedRadioButtonId());
        topup.findViewById(R.id.radioMandiri).performClick();
        assertEquals(-1, stores.getCheckedRadioButtonId());
        type(topup, R.id.txt_nominal, "50000");
        topup.findViewById(R.id.btn_proses).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bank Mandiri", text(confirm.getWindow().getDecorView(), R.id.txttujuan));
        confirm.findViewById(R.id.btn_dialog_proses).performClick();
        String message = awaitDialogAfter(confirm);
        assertTrue(message, message.startsWith("TIKET DEPOSIT DIBUAT\r\nSilakan bayar ke Bank Mandiri\r\nJumlah: Rp 50.000\r\n"));
    }
}
