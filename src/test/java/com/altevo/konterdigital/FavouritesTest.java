/*
 * Checks the favourites list opened through favourites(). Two entries are made first: one through
 * sell on pulsa, one through PostpaidPln with switch1 checked. Each row is found by its number and
 * must reopen its own service with the number filled in. Deleting a row asks for confirmation and
 * only reopens Favorit once the server's reply has set the adapter's status. The request queue is
 * paused to prove that order. A second test shows that an account with no favourites gets one
 * placeholder row whose icon does nothing.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import com.altevo.konterdigital.app.AppController;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() {
        startBackend();
    }

    @Test
    public void favouritesOpenTheirServiceFilledInAndAreDeleted() {
        loginPartner();
        String message = sell(Robolectric.buildActivity(pulsa.class).setup().get(), "081277770001", "S5", true);
        assertTrue(message, message.contains("BERHASIL"));
        PostpaidPln postpaid = Robolectric.buildActivity(PostpaidPln.class).setup().get();
        ((Switch) postpaid.findViewById(R.id.switch1)).setChecked(true);
        type(postpaid, R.id.txt_nomor, "512345678902");
        postpaid.findViewById(R.id.btn_proses).performClick();
        await(() -> "00".equals(postpaid.responseCode));

        ListView list = favourites();
        // Positions are looked up by number rather than assumed, because the test does not fix the
        // list order; item2 holds the service label.
        int pulsaRow = positionOf(list, R.id.item, "081277770001");
        assertEquals("PULSA", text(row(list, pulsaRow), R.id.item2));
        tapRow(list, pulsaRow);
        // The next started Intent is taken from the application shadow and built into pulsa to
        // check that txt_nomor is prefilled.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pulsa.class.getName(), opened.getComponent().getClassName());
        assertEquals("081277770001", text(Robolectric.buildActivity(pulsa.class, opened).setup().get(), R.id.txt_nomor));

        int billRow = positionOf(list, R.id.item, "512345678902");
        assertEquals("PLN POSTPAID", text(row(list, billRow), R.id.item2));
        tapRow(list, billRow);
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PostpaidPln.class.getName(), opened.getComponent().getClassName());
        assertEquals("512345678902", text(Robolectric.buildActivity(PostpaidPln.class, opened).setup().get(), R.id.txt_nomor));

        // The tbl_favorit icon on a row asks for confirmation, naming that row's number and
        // service.
        row(list, pulsaRow).findViewById(R.id.tbl_favorit).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("YAKIN AKAN HAPUS 081277770001 PULSA DARI FAVORIT ?", shadowOf(ask).getMessage().toString());
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the delete stays unanswered for a while
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the queue stopped the delete cannot be answered, so after idling no activity may
        // have been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("shown again before the delete is answered", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        queue.start();
        CustomAdapterFavorit adapter = (CustomAdapterFavorit) list.getAdapter();
        // The adapter's status becomes 1 once the delete reply is handled. Favorit is then started
        // again, and FLAG_ACTIVITY_CLEAR_TOP is checked by masking the flags.
        await(() -> "1".equals(adapter.status));
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Favorit.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, reopened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ListView after = favourites();
        // positionOf fails unless the bill row is still listed, while the deleted number must be
        // gone.
        positionOf(after, R.id.item, "512345678902");
        assertThrowsNotListed(after, "081277770001");
    }

    /**
     * Passes only when positionOf throws AssertionError for the number; if a row is found, it
     * throws its own AssertionError naming the number.
     */
    private static void assertThrowsNotListed(ListView list, String msisdn) {
        try {
            positionOf(list, R.id.item, msisdn);
        } catch (AssertionError expected) {
            return;
        }
        throw new AssertionError(msisdn + " is still listed");
    }

    @Test
    public void withoutFavouritesThePlaceholderRowsIconDoesNothing() {
        login("081311110004", "444444");
        ListView list = favourites();
        // With no favourites the adapter holds a single placeholder row rather than being empty.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Data tidak tersedia", text(row(list, 0), R.id.item));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // performClick returns false when the view has no click listener. The latest dialog
        // staying the same object shows that no confirmation opened.
        assertFalse(row(list, 0).findViewById(R.id.tbl_favorit).performClick());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
