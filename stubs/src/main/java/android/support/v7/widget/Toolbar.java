/* Stand-in for the Android support library's Toolbar (no registry reached here serves it):
 * the framework Toolbar under the support library's name. */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the support library's Toolbar, this extends the framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
