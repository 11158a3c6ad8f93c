/*
 * Drives the account screens end to end under Robolectric against the backend that setUp starts:
 * registration with an OTP, PIN recovery, an unknown number on the recovery OTP screen, and
 * changing the PIN from the main screen. Each flow fills fields with type and clicks the real
 * buttons. Because the server answers asynchronously, each flow then waits with await or
 * awaitDialogAfter. Timed steps, such as the OTP countdown and the pause before a screen moves on
 * to Login, are passed by advancing the main looper's clock. When a screen starts another, the
 * Intent it started is built into the next activity, so the screens are chained the way the app
 * chains them.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        startBackend();
    }

    /**
     * Opens a fresh Register screen and fills every field, typing the same PIN twice so that only
     * the PIN length and the terms box vary between calls. It then clicks register and returns the
     * activity, so callers can look for a started Intent.
     */
    private static Activity registerForm(String nohp, String pin, boolean termsTicked) {
        Activity register = Robolectric.buildActivity(Register.class).setup().get();
        type(register, R.id.txt_nama, "Konter Baru");
        type(register, R.id.txt_nohp, nohp);
        type(register, R.id.txt_email, "baru@example.com");
        type(register, R.id.txt_pin, pin);
        type(register, R.id.txt_confirm_pin, pin);
        ((CheckBox) register.findViewById(R.id.checkBoxSK)).setChecked(termsTicked);
        register.findViewById(R.id.btn_register).performClick();
        return register;
    }

    @Test
    public void registrationWithTheResentOtpActivatesThePartner() {
        // nextInt(89999999) yields 0 to 89999998, so the tail runs from 10000000 to 99999998 and
        // always has eight digits; for example 0857 + 10000000 gives 085710000000.
        String nohp = "0857" + (10000000 + new Random().nextInt(89999999));
        Intent toOtp = awaitStarted(registerForm(nohp, "246810", true));
        Activity otpScreen = Robolectric.buildActivity(Register_otp.class, toOtp).setup().get();
        // The OTP screen must have sent exactly one code on opening before the resend path is
        // tested.
        await(() -> otpsSentTo(nohp).size() == 1);

        // The resend button stays disabled while the countdown runs; idling 30 seconds of looper
        // time brings the countdown to 0 without waiting in real time.
        assertFalse(otpScreen.findViewById(R.id.btn_kirimulang).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Sisa waktu: 0", ((TextView) otpScreen.findViewById(R.id.txtcountdown)).getText().toString());
        // Resending disables the button again and must record a second code; typing the code at
        // index 1 checks activation with the resent code rather than the first.
        otpScreen.findViewById(R.id.btn_kirimulang).performClick();
        assertFalse(otpScreen.findViewById(R.id.btn_kirimulang).isEnabled());
        await(() -> otpsSentTo(nohp).size() == 2);

        typeOtp(otpScreen, otpsSentTo(nohp).get(1));
        otpScreen.findViewById(R.id.btn_kirim).performClick();
        // The 3 seconds idled after the success dialog cover the pause before the OTP screen
        // starts Login.
        assertEquals("Akun berhasil diaktifkan, silakan login", awaitDialogAfter(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(otpScreen).getNextStartedActivity().getComponent().getClassName());

        assertEquals("Konter Baru", login(nohp, "246810").getStringExtra("username"));
    }

    @Test
    public void registrationRefusesShortPinUntickedTermsAndWrongOtp() {
        // The first two attempts, one with a four-digit PIN and one with the box unticked, must
        // each show their dialog and start no activity.
        Activity register = registerForm("085700000001", "1234", true);
        assertEquals("PIN harus 6 digit angka", awaitDialogAfter(null));
        assertNull(shadowOf(register).getNextStartedActivity());

        register = registerForm("085700000001", "135790", false);
        assertEquals("Untuk menggunakan aplikasi ini, Anda harus CENTANG setuju dengan Syarat dan Ketentuan", awaitDialogAfter(null));
        assertNull(shadowOf(register).getNextStartedActivity());

        Activity otpScreen = Robolectric.buildActivity(Register_otp.class, awaitStarted(registerForm("085700000001", "135790", true))).setup().get();
        await(() -> !otpsSentTo("085700000001").isEmpty());
        String otp = otpsSentTo("085700000001").get(0);
        // Always types a code different from the one sent: 111111 if the sent OTP is 000000,
        // otherwise 000000.
        typeOtp(otpScreen, otp.equals("000000") ? "111111" : "000000");
        otpScreen.findViewById(R.id.btn_kirim).performClick();
        assertEquals("Kode OTP salah", awaitDialogAfter(null));
        // Idling the same 3 seconds that led to Login in the success case shows that nothing is
        // started after a wrong code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(otpScreen).getNextStartedActivity());
    }

    @Test
    public void forgottenPinIsReplacedWithTheOtp() {
        Activity lupapin = Robolectric.buildActivity(Lupapin.class).setup().get();
        type(lupapin, R.id.txt_nohp, "081311110002");
        type(lupapin, R.id.txt_pin, "202020");
        type(lupapin, R.id.txt_confirm_pin, "202020");
        lupapin.findViewById(R.id.btn_proses).performClick();
        Activity otpScreen = Robolectric.buildActivity(Lupapin_otp.class, awaitStarted(lupapin)).setup().get();
        await(() -> !otpsSentTo("081311110002").isEmpty());

        typeOtp(otpScreen, otpsSentTo("081311110002").get(0));
        otpScreen.findViewById(R.id.btn_kirim).performClick();
        assertEquals("PIN berhasil diganti, silakan login", awaitDialogAfter(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(otpScreen).getNextStartedActivity().getComponent().getClassName());

        // The PIN 222222 is refused, while 202020 logs in as KD0002, so the new PIN belongs to
        // that account.
        Activity oldPin = Robolectric.buildActivity(Login.class).setup().get();
        type(oldPin, R.id.txt_nohp, "081311110002");
        type(oldPin, R.id.txt_pin, "222222");
        oldPin.findViewById(R.id.btn_login).performClick();
        assertEquals("No Handphone atau PIN salah", awaitDialogAfter(null));
        assertEquals("KD0002", login("081311110002", "202020").getStringExtra("id"));
    }

    @Test
    public void unknownPhoneIsSentBackToLupapin() {
        // Opens the OTP screen directly with msisdn, pin1 and pin2 extras for a number not on the
        // backend. The screen itself must then start Lupapin, toast the number and finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Lupapin_otp.class)
                .putExtra("msisdn", "089999999999").putExtra("pin1", "111111").putExtra("pin2", "111111");
        Activity otpScreen = Robolectric.buildActivity(Lupapin_otp.class, intent).setup().get();
        Intent back = awaitStarted(otpScreen);
        assertEquals(Lupapin.class.getName(), back.getComponent().getClassName());
        assertEquals("No Handphone 089999999999 tidak terdaftar", ShadowToast.getTextOfLatestToast());
        assertTrue(otpScreen.isFinishing());
    }

    @Test
    public void changedPinLogsThePartnerOut() {
        // Starting MainActivity with the Intent from login gives it the logged-in partner; the
        // looper is idled so the PIN form is shown.
        Activity main = Robolectric.buildActivity(MainActivity.class, login("081311110003", "333333")).setup().get();
        main.findViewById(R.id.nav_gantipin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(main, R.id.txtPinLama, "333333");
        type(main, R.id.txtPinBaru, "343434");
        // Mismatched new and confirmation PINs must be refused with a dialog before the valid
        // change is tried on the same form.
        type(main, R.id.txtKonfirmasiPin, "434343");
        main.findViewById(R.id.btn_proses).performClick();
        assertEquals("PIN Baru dan PIN Konfirmasi tidak sama", awaitDialogAfter(null));

        type(main, R.id.txtPinLama, "333333");
        type(main, R.id.txtPinBaru, "343434");
        type(main, R.id.txtKonfirmasiPin, "343434");
        main.findViewById(R.id.btn_proses).performClick();
        assertEquals("PIN berhasil diganti", awaitDialogAfter(null));
        // Leaving to home and idling 3 seconds lets the logout run. The test waits for the Login
        // log entry, then reads session_status with a default of true, so a missing key would also
        // fail. Finally it checks that the screen is finishing and that Login was started.
        main.findViewById(R.id.nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> ShadowLog.getLogsForTag("Login").stream().anyMatch(log -> log.msg.equals("Logout Sukses")));
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("session_status", true));
        assertTrue(main.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("KD0003", login("081311110003", "343434").getStringExtra("id"));
    }
}
