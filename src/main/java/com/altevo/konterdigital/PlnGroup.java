/*
 * Shows a choice between PLN bill payment and PLN prepaid. The postpaid button opens PostpaidPln,
 * the prepaid button opens PrepaidPln, and both the cancel button and the toolbar's navigation
 * icon close this screen with finish. onCreate sets up the layout and toolbar, finds the three
 * buttons, and only then wires them up.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class PlnGroup extends android.support.v7.app.AppCompatActivity {

    int textColor = Color.parseColor("#FFFFFF");
    Button btnPostpaid, btnPrepaid, btnCancel;

    public void setupListeners()
    {
        btnPostpaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PostpaidPln.class);
                startActivity(i);
            }
        });

        btnPrepaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PrepaidPln.class);
                startActivity(i);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pln_group);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("PLN Group");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Replaces the up icon enabled above; the listener set next handles its click by finishing
        // this activity.
        toolbar.setNavigationIcon(R.drawable.back_to_home_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        btnCancel = (Button) findViewById(R.id.btn_batal);
        btnPostpaid = (Button) findViewById(R.id.btn_postpaid);
        btnPrepaid = (Button) findViewById(R.id.btn_prepaid);

        // Called last because it dereferences all three button fields found above.
        setupListeners();
    }
}
