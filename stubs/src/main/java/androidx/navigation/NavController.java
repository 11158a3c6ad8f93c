/* Stand-in for androidx.navigation's NavController (no registry reached here serves the Android
 * navigation library): reads the fragment destinations of a navigation graph (kept under res/xml,
 * where aapt 1 takes it), shows the start destination in the host fragment's view, and shows
 * another destination there on navigate(). */
package androidx.navigation;

import android.app.Fragment;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavController {

    public interface OnDestinationChangedListener {
        void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments);
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Fragment host;
    private final Map<Integer, NavDestination> destinations = new HashMap<>();
    private final List<OnDestinationChangedListener> listeners = new ArrayList<>();
    private NavDestination currentDestination;

    public NavController(Fragment host, int graphResId) {
        this.host = host;
        int startDestination = 0;
        XmlResourceParser parser = host.getResources().getXml(graphResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("navigation")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equals("startDestination")) startDestination = parser.getAttributeResourceValue(i, 0);
                    }
                } else if (parser.getName().equals("fragment")) {
                    int id = parser.getAttributeResourceValue(ANDROID, "id", 0);
                    destinations.put(id, new NavDestination(id, parser.getAttributeValue(ANDROID, "name"), parser.getAttributeValue(ANDROID, "label")));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("navigation graph unreadable", e);
        } finally {
            parser.close();
        }
        navigate(startDestination);
    }

    public void navigate(int destinationId) {
        NavDestination destination = destinations.get(destinationId);
        if (destination == null) throw new IllegalArgumentException("navigation destination " + destinationId + " is not in the graph");
        Fragment fragment = Fragment.instantiate(host.getActivity(), destination.getClassName());
        // Each navigate replaces the shown fragment with no back stack entry, so back does not
        // return to the previous destination, unlike the navigation library, which keeps a back
        // stack.
        host.getChildFragmentManager().beginTransaction().replace(host.getId(), fragment).commit();
        currentDestination = destination;
        for (OnDestinationChangedListener listener : listeners) listener.onDestinationChanged(this, destination, null);
    }

    public NavDestination getCurrentDestination() {
        return currentDestination;
    }

    public void addOnDestinationChangedListener(OnDestinationChangedListener listener) {
        listeners.add(listener);
        if (currentDestination != null) listener.onDestinationChanged(this, currentDestination, null);
    }
}
