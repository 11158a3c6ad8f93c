/*
 * Shows one list_item row per idproduk entry, filling its three text views from idproduk,
 * namaproduk and harga.
 */
package com.altevo.konterdigital;

import android.content.Context;

public class DenomAdapter extends RowAdapter {

    public DenomAdapter(Context context, String[] idproduk, String[] namaproduk, String[] harga) {
        super(context, R.layout.list_item, new int[]{R.id.item, R.id.item2, R.id.item3}, idproduk, namaproduk, harga);
    }
}
