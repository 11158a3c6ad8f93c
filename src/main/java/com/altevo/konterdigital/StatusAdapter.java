/*
 * Fills list_item_status rows from eight parallel arrays, pairing each in order with a view id, so
 * harga lands in item3 and sn in item4.
 */
package com.altevo.konterdigital;

import android.content.Context;

public class StatusAdapter extends RowAdapter {

    public StatusAdapter(Context context, String[] tanggal, String[] msisdn, String[] kode, String[] jenis, String[] harga, String[] status, String[] sn, String[] idtrx) {
        super(context, R.layout.list_item_status,
                new int[]{R.id.item, R.id.msisdn, R.id.kode, R.id.jenis, R.id.item3, R.id.status, R.id.item4, R.id.idtrx},
                tanggal, msisdn, kode, jenis, harga, status, sn, idtrx);
    }
}
