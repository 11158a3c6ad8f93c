/*
 * Shows a static contact screen: it inflates the contact layout into the fragment and adds no
 * behaviour. Loading the native keys library when the class is initialized is its only other
 * effect.
 */
package com.altevo.konterdigital.ui.kontak;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altevo.konterdigital.R;

public class KontakFragment extends Fragment {
    static {
        // Runs once per process, when the class is first initialized, before any instance exists.
        System.loadLibrary("keys");
    }

    private int tealColor = Color.parseColor("#20B1BD");
    private int blackColor = Color.parseColor("#000000");
    private int whiteColor = Color.parseColor("#FFFFFF");

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Passing false leaves attaching the view to the fragment manager; the container only
        // supplies layout parameters.
        View root = inflater.inflate(R.layout.activity_kontak, container, false);
        return root;
    }
}
