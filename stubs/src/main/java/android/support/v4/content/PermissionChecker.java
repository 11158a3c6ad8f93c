/* Stand-in for the Android support library's PermissionChecker (no registry reached here serves
 * it): its granted constant, the framework's value. */
package android.support.v4.content;

import android.content.pm.PackageManager;

public class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
}
