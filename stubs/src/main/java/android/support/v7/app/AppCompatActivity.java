/* Stand-in for the Android support library's AppCompatActivity (no registry reached here serves
 * it): a plain framework Activity whose support action bar is the framework action bar made from
 * the toolbar. */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    // the framework's up button lands here first
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp() || super.onNavigateUp();
    }

    public boolean onSupportNavigateUp() {
        return false;
    }
}
