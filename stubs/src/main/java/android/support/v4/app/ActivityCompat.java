/* Stand-in for the Android support library's ActivityCompat (no registry reached here serves it):
 * hands the permission request to the framework Activity. */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
