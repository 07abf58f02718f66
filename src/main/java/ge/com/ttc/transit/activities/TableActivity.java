/*
 * Shows the home screen of tiles that open tabs of MainTabActivity, and checks that the local
 * transit database file exists and is recent enough. The language stored in InternalDatabase is
 * applied to the app resources before the layout is inflated. Each onResume runs checkDatabase,
 * which sets the shared database flag that the tile click handlers read. When a network is up and
 * the database is usable, the CheckForNewVersion task compares the version published at a remote
 * address with the local one and shows a notice if the remote one is higher.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.db.InternalDatabase;
import ge.com.ttc.transit.db.enums.DatabaseEnum;
import ge.com.ttc.transit.db.enums.TabPanelEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class TableActivity extends Activity {

	/**
	 * Static, so every instance and any caller of getLocale sees the same value; it holds
	 * "default" until onCreate either reads a stored language or stores this value as the first
	 * one.
	 */
	private static String locale = "default";

	private DatabaseHelper db;
	private InternalDatabase intDb;
	/**
	 * Set only by checkDatabase: true once the database file exists and passes the version and
	 * SQLite checks. While false, the tiles that need data show the download prompt instead of
	 * opening.
	 */
	private boolean database = false;
	/**
	 * Written by CheckForNewVersion on its background thread and read in its onPostExecute to
	 * decide whether to show the new-database notice.
	 */
	private boolean new_version = false;
	/**
	 * Databases reporting a lower version are deleted on resume. For example, version 70 fails the
	 * check and version 71 passes.
	 */
	private final int MINIMUM_DATABASE_VERSION = 71;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String tabNoShow = intent.getStringExtra("tabNoShow");
		// With tabNoShow "true" the activity finishes and restarts itself from a copy of its own
		// intent, without the flag.
		if (tabNoShow != null && !tabNoShow.equals("") && tabNoShow.equals("true"))
			refresh();
		
		intDb = new InternalDatabase(getApplicationContext());
		try {
			// On first launch no language is stored, so the current static value is saved. Later
			// launches replace the static value with the stored one.
			String lan = intDb.getLanguage();
			if (lan == null)
				intDb.insertLanguage(locale);
			else locale = lan;
		}catch (Exception e1){
			e1.printStackTrace();
		}

		// The locale goes into the application resources before setContentView, so strings
		// inflated from the layout use it.
		Resources res = getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(locale);
		res.updateConfiguration(conf, dm);

		setContentView(R.layout.table);

		View map = findViewById(R.id.layoutMap);
		map.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				// This tile and the next five behave the same way: they open the matching tab only
				// when checkDatabase found a usable database, and otherwise they offer the
				// download.
				if (database)
				{
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.ROUTE_MAP.getName());
					startActivity(intent);
				}
				else ttc_alert();
					
			}
		});
		
		View schedule = findViewById(R.id.layoutSchedule);
		schedule.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				if (database)
				{
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.TIMETABLE.getName());
					startActivity(intent);
				}
				else ttc_alert();
			}
		});
		
		View stops = findViewById(R.id.layoutStops);
		stops.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				if (database)
				{
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.BUS_STOP.getName());
					startActivity(intent);
				}
				else ttc_alert();
			}
		});
		
		View busInRealTime = findViewById(R.id.layoutRealTime);
		busInRealTime.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				if (database) {
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.BUS_IN_REAL_TIME.getName());
					startActivity(intent);
				}
				else ttc_alert();
			}
		});
		
		View journeyPlanner = findViewById(R.id.layoutPlanning);
		journeyPlanner.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				if (database) {
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.PLANNER.getName());
					startActivity(intent);
				}
				else ttc_alert();
			}
		});
		
		View favorites = findViewById(R.id.layoutFav);
		favorites.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				if (database) {
					Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
					intent.putExtra("tabSpecName", TabPanelEnum.FAVORITES.getName());
					startActivity(intent);
				}
				else ttc_alert();
			}
		});
		
		View info = findViewById(R.id.layoutInfo);
		info.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			public void onClick(View view) {
				// The info tab does not read the database, so it opens even while the database
				// flag is false.
				Intent intent = new Intent(TableActivity.this, MainTabActivity.class);
				intent.putExtra("tabSpecName", TabPanelEnum.INFO.getName());
				startActivity(intent);
			}
		});

		Button settingsButton = (Button) findViewById(R.id.idSettingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lets the on-screen button open the same options menu that onCreateOptionsMenu
				// builds.
				openOptionsMenu();
			}
		});
	}
	
	/**
	 * Shows the same missing-database prompt that checkDatabase uses. CallAlert decides what each
	 * button does.
	 */
	private void ttc_alert(){
		CallAlert alert = new CallAlert(TableActivity.this, getString(R.string.database_not_found),
				getString(R.string.do_you_want_to_download_database_right_now), getString(R.string.yes),
				getString(R.string.no));
		alert.show();
	}

	/**
	 * The file path is the app's private files directory joined with the data folder and database
	 * name from DatabaseEnum. A file that is too old or that SQLite cannot read is deleted and the
	 * flag is reset, so the next check treats it as missing.
	 */
	private void checkDatabase() {
		File database = new File(getApplicationContext().getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName()+
				DatabaseEnum.DB_NAME.getName());
		if (database.exists())
		{
			TableActivity.this.database = true;
			db = new DatabaseHelper(getApplicationContext());
			try {
				// DatabaseHelper is created only after the file is known to exist, and the version
				// is then read through it.
				if (MINIMUM_DATABASE_VERSION > db.getCurrentDatabaseVersion()) {
					TableActivity.this.database = false;
					database.delete();
					CallAlert alert2 = new CallAlert(TableActivity.this, getString(R.string.error),
							getString(R.string.database_is_too_old),
							getString(R.string.yes), getString(R.string.no));
					alert2.show();
				}
			} catch (SQLiteException e) {
				TableActivity.this.database = false;
				database.delete();
				CallAlert alert2 = new CallAlert(TableActivity.this, getString(R.string.error),
						getString(R.string.database_is_corrupted),
						getString(R.string.yes), getString(R.string.no));
				alert2.show();
			}
		}
		else {
			CallAlert alert = new CallAlert(TableActivity.this, getString(R.string.database_not_found),
					getString(R.string.do_you_want_to_download_database_right_now), getString(R.string.yes),
					getString(R.string.no));
			alert.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.table, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The settings entry opens DatabaseDownloader. Its result is checked again by onResume
	    // when this activity returns to the front.
	    switch (item.getItemId()) {
	        case R.id.action_settings:
				Intent intent = new Intent(TableActivity.this, DatabaseDownloader.class);
				startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * The copied intent has the tabNoShow extra removed, so the new instance does not call refresh
	 * again and restart in a loop.
	 */
	public void refresh() {
		finish();
		Intent intent = new Intent(getIntent());
		intent.removeExtra("tabNoShow");
		startActivity(intent);
	}
	
	/**
	 * Takes one argument, the address of the published version text, and reports only through
	 * new_version and onPostExecute.
	 */
	class CheckForNewVersion extends AsyncTask<String, String, String>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String ... f_url) {
			try {
				String value = "";
				URL url = new URL(f_url[0]);
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String str;
				// Lines are joined with no separator, so a response of "72" followed by a line
				// break becomes "72".
				while ((str = in.readLine()) != null) {
				   value += str;
				}
				in.close();
				
				// If the local version can't be read, -1 is kept, so any published version of 0 or
				// more counts as new.
				int version = -1;
				
				try {
					version = db.getCurrentDatabaseVersion();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				
				if (value.length() > 0)
				{
					// Non-numeric text throws NumberFormatException, which cancels the check below.
					if (Integer.valueOf(value) > version)
						new_version = true;
					else {
						new_version = false;
						// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
						// no notice is shown.
						cancel(true);
					}
				}
				else {
					new_version = false;
					cancel(true);	
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				cancel(true);
			} catch (IOException e) {
				e.printStackTrace();
				cancel(true);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				cancel(true);
			}
			return null;
		}

		@SuppressLint("ShowToast")
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// Runs on the UI thread after a non-cancelled check, which by then has set new_version
			// to true.
			if (new_version)
			{
				new CallAlert(TableActivity.this, 
						getString(R.string.new_database), getString(R.string.close)).info();
			}
		}
	} // End of CheckForNewVersion async task

	@SuppressLint("NewApi")
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Gives other classes the language code chosen at startup.
	 */
	public static String getLocale() {
		return locale;
	}
	
	@Override
	public void onResume() {
		// The database is checked again on every resume, so a file downloaded in another activity
		// turns the tiles on when the user comes back.
		checkDatabase();
        super.onResume();  
        // The version check needs both a connection and a usable database, because it reads the
        // local version through db.
        if (isNetworkAvailable() && database)
        	new CheckForNewVersion().execute(DatabaseEnum.DB_CHECK.getName());

	}
	
	/**
	 * getActiveNetworkInfo returns null when there is no active network, and that case counts as
	 * offline.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
