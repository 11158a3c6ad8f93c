/*
 * Backs a list with parallel string arrays, one per text view: the first array sets the row count,
 * and each row shows every array's entry at that row's index, reusing a recycled row view when the
 * list offers one.
 */
package com.altevo.konterdigital;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

// One row per position: each column's text goes into its view of the row layout.
class RowAdapter extends BaseAdapter {
    int rowLayout;
    int[] viewIds;
    String[][] columns;
    LayoutInflater inflater;

    RowAdapter(Context context, int rowLayout, int[] viewIds, String[]... columns) {
        this.rowLayout = rowLayout;
        this.viewIds = viewIds;
        this.columns = columns;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return columns[0].length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(rowLayout, null);

        // Column i fills viewIds[i], so there must be at least as many columns as ids, each at
        // least as long as the first.
        for (int i = 0; i < viewIds.length; i++) {
            ((TextView) convertView.findViewById(viewIds[i])).setText(columns[i][position]);
        }
        return convertView;
    }
}
