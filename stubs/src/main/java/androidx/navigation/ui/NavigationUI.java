/* Stand-in for androidx.navigation's NavigationUI (no registry reached here serves the Android
 * navigation library): the action bar's title follows the destination, a drawer item shows its
 * destination and closes the drawer, and up on a top-level destination opens the drawer. */
package androidx.navigation.ui;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

public class NavigationUI {

    public static void setupActionBarWithNavController(final AppCompatActivity activity, NavController navController, AppBarConfiguration configuration) {
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
                activity.getSupportActionBar().setTitle(destination.getLabel());
            }
        });
    }

    public static void setupWithNavController(final NavigationView navigationView, final NavController navController) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                navController.navigate(item.getItemId());
                if (navigationView.getParent() instanceof DrawerLayout) {
                    ((DrawerLayout) navigationView.getParent()).closeDrawers();
                }
                return true;
            }
        });
    }

    // the stand-in keeps no back stack: up is handled only where it opens the drawer
    public static boolean navigateUp(NavController navController, AppBarConfiguration configuration) {
        if (configuration.getDrawerLayout() != null
                && configuration.getTopLevelDestinations().contains(navController.getCurrentDestination().getId())) {
            configuration.getDrawerLayout().openDrawer(Gravity.START);
            return true;
        }
        return false;
    }
}
