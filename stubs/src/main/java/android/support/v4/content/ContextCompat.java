/* Stand-in for the Android support library's ContextCompat (no registry reached here serves it):
 * asks the framework Context. */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
