/* Stand-in for androidx.navigation's AppBarConfiguration (no registry reached here serves the
 * Android navigation library): the top-level destinations and the drawer that the up button opens
 * on them. */
package androidx.navigation.ui;

import android.support.v4.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the Builder's top-level destination ids and drawer; this stub's NavigationUI.navigateUp
 * opens that drawer when the current destination is one of them.
 */
public class AppBarConfiguration {
    private final Set<Integer> topLevelDestinations;
    private final DrawerLayout drawerLayout;

    private AppBarConfiguration(Set<Integer> topLevelDestinations, DrawerLayout drawerLayout) {
        this.topLevelDestinations = topLevelDestinations;
        this.drawerLayout = drawerLayout;
    }

    public Set<Integer> getTopLevelDestinations() {
        return topLevelDestinations;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public static class Builder {
        private final Set<Integer> topLevelDestinations = new HashSet<>();
        private DrawerLayout drawerLayout;

        public Builder(int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) topLevelDestinations.add(id);
        }

        public Builder setDrawerLayout(DrawerLayout drawerLayout) {
            this.drawerLayout = drawerLayout;
            return this;
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration(topLevelDestinations, drawerLayout);
        }
    }
}
