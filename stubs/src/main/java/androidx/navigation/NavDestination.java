/* Stand-in for androidx.navigation's NavDestination (no registry reached here serves the Android
 * navigation library): one fragment destination of a navigation graph. */
package androidx.navigation;

/**
 * Fields are fixed here, while the library's are settable.
 */
public class NavDestination {
    private final int id;
    private final String className;
    private final CharSequence label;

    NavDestination(int id, String className, CharSequence label) {
        this.id = id;
        this.className = className;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    String getClassName() {
        return className;
    }

    public CharSequence getLabel() {
        return label;
    }
}
