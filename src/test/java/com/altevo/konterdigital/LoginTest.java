/*
 * Checks login against the backend. A successful login passes id, username and nohp to
 * MainActivity and stores the session in my_shared_preferences. Because of that stored session, a
 * later Login screen forwards straight to MainActivity and finishes. A four-digit PIN is refused
 * with a toast, and a wrong six-digit PIN with a dialog.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        startBackend();
    }

    @Test
    public void loginSavesTheSessionAndTheNextStartSkipsIt() {
        Intent main = loginPartner();
        assertEquals("KD0001", main.getStringExtra("id"));
        assertEquals("Konter Maju Jaya", main.getStringExtra("username"));
        assertEquals(PARTNER_NOHP, main.getStringExtra("nohp"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_shared_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("session_status", false));
        assertEquals("KD0001", prefs.getString("id", null));

        // A second Login built in the same test sees the stored session, starts MainActivity with
        // the stored id and finishes itself.
        Activity again = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("KD0001", next.getStringExtra("id"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void shortPinIsRefusedOnThePhoneAndWrongPinByTheServer() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txt_nohp, PARTNER_NOHP);
        type(login, R.id.txt_pin, "1234");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("No Handphone dan PIN tidak sesuai", ShadowToast.getTextOfLatestToast());

        // The number field keeps its value, so only the PIN is retyped. No activity may be started
        // after the refusal.
        type(login, R.id.txt_pin, "654321");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("No Handphone atau PIN salah", awaitDialogAfter(null));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
