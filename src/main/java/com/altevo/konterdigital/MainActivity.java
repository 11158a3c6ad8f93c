/*
 * Main screen after login: a toolbar and navigation drawer driven by a Navigation-component
 * NavController, plus a favorites shortcut. The drawer header shows the "id", "username" and
 * "nohp" extras that Login passes in. onSupportNavigateUp reuses the appBarConfig built in
 * onCreate, so the up button and drawer toggle follow the same top-level destinations.
 */
package com.altevo.konterdigital;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

public class MainActivity extends AppCompatActivity {

	/**
	 * Built in onCreate and read by onSupportNavigateUp, so it must be set before any up
	 * navigation.
	 */
	private AppBarConfiguration appBarConfig; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		ImageView fav = (ImageView) findViewById(R.id.tbl_favorit);
		// Opens Favorit on top of this screen without finishing it.
		fav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), Favorit.class);
				startActivity(intent);
			}
		});

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		// Passing each menu ID as a set of Ids because each
		// menu should be considered as top level destinations.
		appBarConfig = new AppBarConfiguration.Builder(
				R.id.nav_home, R.id.nav_topup, R.id.nav_gantipin, R.id.nav_kontak)
				.setDrawerLayout(drawer)
				.build();
		
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		NavigationUI.setupActionBarWithNavController(this, navController, appBarConfig);
		// Drawer menu items navigate through the same NavController as the toolbar.
		NavigationUI.setupWithNavController(navigationView, navController);

		Intent intent = getIntent();
		// Each extra is null if Login did not set it, and TextView shows null as empty text.
		String userId = intent.getStringExtra("id");
		String userName = intent.getStringExtra("username");
		String phoneNumber = intent.getStringExtra("nohp");

		View hView =  navigationView.getHeaderView(0);
		TextView idmitraText = hView.findViewById(R.id.idmitra);
		idmitraText.setText(userId);
		TextView nameText = hView.findViewById(R.id.namaprofil);
		nameText.setText(userName);
		TextView phoneText = hView.findViewById(R.id.nohpprofil);
		phoneText.setText(phoneNumber);
		
		TextView versi = (TextView) findViewById(R.id.lblVersi);
		versi.setText("Versi 1.0.9");
    }

	@Override
	public boolean onSupportNavigateUp() {
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		// navigateUp opens the drawer on a top-level destination or pops the navigation stack;
		// otherwise the default up handling runs.
		return NavigationUI.navigateUp(navController, appBarConfig)
				|| super.onSupportNavigateUp();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed(){
		// finish() is called whatever super did, so pressing back ends this activity even after a
		// fragment pop.
		super.onBackPressed();
		finish();
	}
}
