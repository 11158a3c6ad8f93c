/*
 * Builds the home menu screen: it inflates fragment_home and gives each listed button a click
 * listener, made by openOnClick, that starts the matching activity from the fragment's host
 * activity. The listeners capture only the target class, so the fragment keeps no state and each
 * tap starts its screen with a bare Intent carrying no extras.
 */
package com.altevo.konterdigital.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altevo.konterdigital.Bpjs;
import com.altevo.konterdigital.Dana;
import com.altevo.konterdigital.Data;
import com.altevo.konterdigital.Gopay;
import com.altevo.konterdigital.Linkaja;
import com.altevo.konterdigital.Ovo;
import com.altevo.konterdigital.PlnGroup;
import com.altevo.konterdigital.R;
import com.altevo.konterdigital.Shopeepay;
import com.altevo.konterdigital.Sms;
import com.altevo.konterdigital.Telkom;
import com.altevo.konterdigital.Topup;
import com.altevo.konterdigital.pulsa;
import com.altevo.konterdigital.rekap;
import com.altevo.konterdigital.status;
import com.altevo.konterdigital.tvberbayar;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // each menu button opens its service screen
        openOnClick(root, R.id.btn_pulsa, pulsa.class);
        openOnClick(root, R.id.btn_data, Data.class);
        openOnClick(root, R.id.btn_gopay, Gopay.class);
        openOnClick(root, R.id.btn_ovo, Ovo.class);
        openOnClick(root, R.id.btn_dana, Dana.class);
        openOnClick(root, R.id.btn_linkaja, Linkaja.class);
        openOnClick(root, R.id.btn_shopeepay, Shopeepay.class);
        // btn_wifi starts the Sms screen.
        openOnClick(root, R.id.btn_wifi, Sms.class);
        openOnClick(root, R.id.btn_pln, PlnGroup.class);
        openOnClick(root, R.id.btn_bpjs, Bpjs.class);
        openOnClick(root, R.id.btn_telkom, Telkom.class);
        openOnClick(root, R.id.btn_tv, tvberbayar.class);
        openOnClick(root, R.id.btn_topup, Topup.class);
        openOnClick(root, R.id.btn_status, status.class);
        openOnClick(root, R.id.btn_rekap, rekap.class);

        return root;
    }

    /**
     * Each buttonId must exist in root: findViewById returns null otherwise and the
     * setOnClickListener call throws NullPointerException.
     */
    private void openOnClick(View root, int buttonId, final Class<?> screen) {
        root.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at tap time, not when the listener is made.
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }
}
