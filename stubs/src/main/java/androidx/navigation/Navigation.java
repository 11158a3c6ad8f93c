/* Stand-in for androidx.navigation's Navigation (no registry reached here serves the Android
 * navigation library): finds the NavController of the NavHostFragment laid out under a view id. */
package androidx.navigation;

import android.app.Activity;

import androidx.navigation.fragment.NavHostFragment;

public class Navigation {

    public static NavController findNavController(Activity activity, int viewId) {
        // A missing host gives NullPointerException here, not the library's own exception.
        return ((NavHostFragment) activity.getFragmentManager().findFragmentById(viewId)).getNavController();
    }
}
