/*
 * Shows one list_item row per tanggal entry, with tanggal, jml and total in its three text views.
 */
package com.altevo.konterdigital;

import android.content.Context;

public class ReportAdapter extends RowAdapter {

    public ReportAdapter(Context context, String[] tanggal, String[] jml, String[] total) {
        super(context, R.layout.list_item, new int[]{R.id.item, R.id.item2, R.id.item3}, tanggal, jml, total);
    }
}
