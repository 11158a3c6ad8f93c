/*
 * Fills list_item_tiket rows from five parallel arrays in order, so nominal lands in item3,
 * kodebayar in item4 and status in status.
 */
package com.altevo.konterdigital;

import android.content.Context;

public class TicketListAdapter extends RowAdapter {

    public TicketListAdapter(Context context, String[] tanggal, String[] tujuan, String[] nominal, String[] kodebayar, String[] status) {
        super(context, R.layout.list_item_tiket, new int[]{R.id.item, R.id.item2, R.id.item3, R.id.item4, R.id.status},
                tanggal, tujuan, nominal, kodebayar, status);
    }
}
