/* Stand-in for the Android design library's NavigationView (no registry reached here serves it):
 * a vertical list made of the header layout (app:headerLayout) and one row per item of the menu
 * (app:menu); tapping a row hands its menu item to the listener. */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class NavigationView extends LinearLayout {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final View headerView;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = LayoutInflater.from(context).inflate(resourceAttribute(attrs, "headerLayout"), this, false);
        addView(headerView);
        Menu menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(resourceAttribute(attrs, "menu"), menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(context);
            row.setId(item.getItemId());
            row.setText(item.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's boolean is ignored in this stub; the design library uses true
                    // to show the tapped item as selected.
                    if (listener != null) listener.onNavigationItemSelected(item);
                }
            });
            addView(row);
        }
    }

    private static int resourceAttribute(AttributeSet attrs, String name) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals(name)) return attrs.getAttributeResourceValue(i, 0);
        }
        return 0;
    }

    /**
     * index is ignored: this stub always returns its single header, while the design library
     * returns the header at that index.
     */
    public View getHeaderView(int index) {
        return headerView;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
}
