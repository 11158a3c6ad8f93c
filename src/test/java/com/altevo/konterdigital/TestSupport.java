package com.altevo.konterdigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.altevo.konterdigital.app.AppController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

// Runs the app against the backend stand-in started in this JVM.
final class TestSupport {
    static final String PARTNER_NOHP = "081234567890";
    static final String PARTNER_PIN = "123456";

    private static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();

    static {
        // the stand-in "sends" SMS by printing them: keep a copy to read the OTPs from
        PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (serverOutput) {
                    serverOutput.write(b);
                }
            }
        }, true));
        try {
            BackendServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void startBackend() {
        // the static initializer has started it
    }

    // lets Volley's answers and the main looper's messages run until the condition holds
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the OTPs the stand-in has sent to the number, oldest first
    static List<String> otpsSentTo(String nohp) {
        String output;
        synchronized (serverOutput) {
            output = serverOutput.toString();
        }
        Matcher m = Pattern.compile("SMS ke " + nohp + ": Kode OTP KonterDigital Anda (\\d{6})").matcher(output);
        List<String> otps = new ArrayList<>();
        while (m.find()) otps.add(m.group(1));
        return otps;
    }

    static void typeOtp(Activity otpScreen, String otp) {
        int[] fields = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6};
        for (int i = 0; i < 6; i++) type(otpScreen, fields[i], otp.substring(i, i + 1));
    }

    static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // the message of the latest dialog other than a progress dialog, once it is not the given one
    static String awaitDialogAfter(AlertDialog previous) {
        await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != previous && !(latest instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static Intent awaitStarted(Activity from) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    // logs the data file's partner in through the Login screen, as a partner would
    static Intent login(String nohp, String pin) {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txt_nohp, nohp);
        type(login, R.id.txt_pin, pin);
        login.findViewById(R.id.btn_login).performClick();
        Intent main = awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    // the app's Volley requests not yet answered
    static int pendingRequests() {
        int[] pending = {0};
        AppController.getInstance().getRequestQueue().cancelAll(request -> {
            pending[0]++;
            return false;
        });
        return pending[0];
    }

    // the Favorit screen's list, once all its loads are answered
    static ListView favourites() {
        Activity favorit = Robolectric.buildActivity(Favorit.class).setup().get();
        ListView list = favorit.findViewById(R.id.ListView);
        await(() -> list.getAdapter() != null && pendingRequests() == 0);
        return list;
    }

    // the row's view on the screen, once the list is scrolled to it
    static View row(ListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int positionOf(ListView list, int viewId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list), viewId).equals(text)) return i;
        }
        throw new AssertionError(text + " is not listed");
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
    }

    // a sale on a denomination screen: the number typed (or pasted), the product chosen from the list
    // and confirmed in dialog_trx; answers the server's message
    static String sell(Activity service, String number, String productId, boolean favourite) {
        ((Switch) service.findViewById(R.id.switch1)).setChecked(favourite);
        ListView denoms = service.findViewById(R.id.ListDenom);
        ListAdapter shown = denoms.getAdapter();
        type(service, R.id.txt_nomor, number);
        await(() -> denoms.getAdapter() != null && denoms.getAdapter() != shown);
        tapRow(denoms, positionOf(denoms, R.id.item, productId));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(number, text(confirm.getWindow().getDecorView(), R.id.msisdn));
        confirm.findViewById(R.id.btn_dialog_proses).performClick();
        return awaitDialogAfter(confirm);
    }

    // the fragment that MainActivity's navigation shows
    static Fragment shownDestination(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    static Intent loginPartner() {
        return login(PARTNER_NOHP, PARTNER_PIN);
    }

    private TestSupport() {
    }
}
