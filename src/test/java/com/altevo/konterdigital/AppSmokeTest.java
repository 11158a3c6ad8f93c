/*
 * Checks, without a backend, that the app's screens open at all. The manifest's launcher must be
 * Login. Every listed activity must be shown when started from an Intent carrying msisdn and idtrx
 * extras. Each drawer item in MainActivity must swap in its own fragment.
 */
package com.altevo.konterdigital;

import static com.altevo.konterdigital.TestSupport.shownDestination;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.altevo.konterdigital.ui.gantipin.GantipinFragment;
import com.altevo.konterdigital.ui.home.HomeFragment;
import com.altevo.konterdigital.ui.kontak.KontakFragment;
import com.altevo.konterdigital.ui.topup.TopupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSmokeTest {

    @Test
    public void launcherActivityOfTheManifestIsLogin() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch Intent comes from the package manager, so this follows the manifest's
        // launcher entry rather than naming Login directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(Login.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void everyActivityOpens() {
        Class<?>[] screens = {Login.class, Register.class, Register_otp.class, Lupapin.class, Lupapin_otp.class,
                MainActivity.class, Favorit.class, pulsa.class, Data.class, Gopay.class, Ovo.class, Dana.class,
                Linkaja.class, Shopeepay.class, Sms.class, PlnGroup.class, PrepaidPln.class, PostpaidPln.class,
                Bpjs.class, Telkom.class, tvberbayar.class, Topup.class, status.class, rekap.class, Struk.class,
                CetakUlang.class};
        for (Class<?> screen : screens) {
            // Every screen gets the same msisdn and idtrx extras, so screens that read them on
            // start find values.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                    .putExtra("msisdn", "081234567890").putExtra("idtrx", "1");
            // The cast is unchecked, so every entry in screens must be an Activity subclass; the
            // simple name labels the failing screen.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup().get();
            assertTrue(screen.getSimpleName(), activity.getWindow().getDecorView().isShown());
        }
    }

    @Test
    public void drawerShowsEachDestination() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HomeFragment.class, shownDestination(main).getClass());
        // Parallel arrays: clicking items[i] must show destinations[i]. Ending on nav_home checks
        // that the start destination can be returned to.
        int[] items = {R.id.nav_topup, R.id.nav_gantipin, R.id.nav_kontak, R.id.nav_home};
        Class<?>[] destinations = {TopupFragment.class, GantipinFragment.class, KontakFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // Navigation completes on the main looper, so the looper is idled before the shown
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(destinations[i], shownDestination(main).getClass());
            assertTrue(shownDestination(main).getView().isShown());
        }
    }
}
