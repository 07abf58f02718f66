/*
 * Lets the user pick a bus stop and a route, then opens the timetable for that pair. There are two
 * ways to choose. In the first, the user chooses a stop by typing it, picking it on the map or
 * taking the nearest one by GPS, and the route field is then filled with the routes serving that
 * stop. In the second, the user picks a route from the full route list, and the second stop field
 * then offers only the stops on that route. The fields stopId and routeId hold what search sends,
 * while the First/Second copies remember each path so that clearing one field can restore the
 * other. Two star buttons track whether each chosen stop is a favorite in intDb.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.db.InternalDatabase;
import ge.com.ttc.transit.models.MyData;
import ge.com.ttc.transit.models.Routes;
import ge.com.ttc.transit.models.Stops;

import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends Activity {

	/**
	 * Assigned first by addSpinner() in onCreate and replaced by addAdapterFiltered and
	 * addSpinner(double,double); anything reading it before onCreate's addSpinner() would see
	 * null.
	 */
	private DatabaseHelper db;
	private MyEditText searchText;
	private MyEditText stopOrIdSecond;
	/**
	 * Stop sent to the timetable by search; set by whichever path chose a stop last and restored
	 * from stopIdFirst or stopIdSecond when a field is emptied.
	 */
	private String stopId;
	/**
	 * Stop chosen in the second field from the route-filtered list; null while that field is
	 * empty.
	 */
	private String stopIdSecond;
	/**
	 * Stop from the first field, the map or the nearest-stop dialog; addAdapterFiltered loads
	 * routes for this id.
	 */
	private String stopIdFirst;
	private String routeName;
	private MyEditText routeText;
	/**
	 * Route sent to the timetable by search; search refuses to start while it is null.
	 */
	private Integer routeId;
	private LocationManager manager;
	private LocationListener onLocationChange;
	private Integer spinnerValue;
	private String stopIdForFavorite;
	/**
	 * True while no GPS update request is pending, so showNearest never registers a second
	 * listener while one still waits for a fix.
	 */
	private boolean managerCheck = true;
	private MyEditText routeTwo;
	/**
	 * Favorite key (the chosen item's extra) for the first stop; null while the first field is
	 * empty.
	 */
	private String favoriteUpString;
	private boolean isFavoriteUp;
	private InternalDatabase intDb;
	private Integer spinnerValueSecond;
	private ImageButton favoriteUpButton;
	private ImageButton favoriteDownButton;
	private boolean isFavoriteDown;
	private String favoriteDownString;
	private Integer routeIdSecond;
	private Integer routeIdFirst;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_page);

		searchText = (MyEditText) findViewById(R.id.stopOrId);
		routeText = (MyEditText) findViewById(R.id.scheduleRoutesSpinnerOne);

		stopOrIdSecond = (MyEditText) findViewById(R.id.stopOrIdSecond);

		favoriteUpButton = (ImageButton) findViewById(R.id.idScheduleStopFavoriteUpBtn);
		favoriteDownButton = (ImageButton) findViewById(R.id.idScheduleStopFavoriteDownBtn);

		// Must run before addAutocomplete, because it creates db, which the stop-list query there
		// uses.
		addSpinner();

		// intDb must exist before addFavorites and addAutocomplete, which read and write favorites
		// through it.
		intDb = new InternalDatabase(getApplicationContext());

		addFavorites();

		addAutocomplete();

		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		stopOrIdSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		routeText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the route field falls back to the route from the second path, but only
				// when the second path also has a stop.
				if (s.length() == 0 && stopIdSecond != null && routeIdSecond != null) {
					routeId = routeIdSecond;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		routeText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The route id is parsed from the chosen item's stop-id field; Integer.valueOf
				// throws NumberFormatException if that text is not numeric.
				routeId = Integer.valueOf(((MyData) parent.getAdapter().getItem(position)).getStopId());
				spinnerValue = routeId;
				routeName = ((MyData) parent.getAdapter().getItem(position)).getSpinnerText();
				routeIdFirst = Integer.valueOf(((MyData) parent.getAdapter().getItem(position)).getStopId());
				routeText.setText(routeName);
			}
		});

		// The focus listener is attached from a posted Runnable; once attached, focusing the field
		// opens the whole drop-down without any typing.
		routeText.post(new Runnable() {
			public void run() {
				routeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							routeText.showDropDown();
						}
					}
				});
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The listener is non-null only after showNearest had to wait for a fix; a listener that
		// already got its fix has removed itself.
		if (onLocationChange != null) {
			manager.removeUpdates(onLocationChange);
		}
		super.onDestroy();
	}

	public void fromMap(View v) {
		Intent in = new Intent(ScheduleActivity.this, SimpleContentActivity.class);
		// Request code 1 is the one onActivityResult matches to read back the picked place.
		in.putExtra("stopId", true);
		startActivityForResult(in, 1);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
				String pId = data.getStringExtra("p_id");

				String loc = data.getStringExtra("location");

				// Only results with location "stop" fill the first field; "points" results show an
				// error toast and anything else is ignored.
				if (pId != null && loc != null && loc.equals("stop")) {
					MyData result = null;
					try {
						// On a database error the alert is shown and the method returns, leaving
						// the earlier selection as it was.
						result = db.getStopById(pId, getString(R.string.stops_name));
					} catch (SQLiteException ex) {
						ex.printStackTrace();
						new CallAlert(this, getString(R.string.error),
								getString(R.string.database_is_corrupted), getString(R.string.yes),
								getString(R.string.no)).show();
						return;
					}
					searchText.setText(result.getSpinnerText());
					stopId = pId;
					spinnerValue = Integer.valueOf(pId);
					stopIdFirst = stopId;
					// This local variable shadows the field of the same name, so the field keeps
					// its old value here.
					String stopIdForFavorite = result.getExtra();
					favoriteUpButton.setEnabled(true);
					if (intDb.checkFavorite(stopIdForFavorite)) {
						favoriteUpButton.setImageResource(R.drawable.btn_star_big_on);
						isFavoriteUp = true;
					} else {
						favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
						isFavoriteUp = false;
					}
					favoriteUpString = stopIdForFavorite;
					searchText.dismissDropDown();
					// Reloads the route field for the stop picked on the map, since stopIdFirst
					// was just set.
					addAdapterFiltered();
				} else if (pId != null && loc != null && loc.equals("points")) {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Both stars stay disabled until a stop is chosen. Each click flips the star image, inserts or
	 * removes that stop's key in intDb, and inverts the matching flag, so the flag must match the
	 * image set at selection time.
	 */
	private void addFavorites() {

		favoriteUpButton.setEnabled(false);
		favoriteUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFavoriteUp) {
					favoriteUpButton.setImageResource(R.drawable.btn_star_big_on);
					intDb.insertFavorite(favoriteUpString);
				} else {
					favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
					intDb.removeFavorite(favoriteUpString);
				}
				isFavoriteUp = !isFavoriteUp;
			}

		});

		favoriteDownButton.setEnabled(false);
		favoriteDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFavoriteDown) {
					favoriteDownButton.setImageResource(R.drawable.btn_star_big_on);
					intDb.insertFavorite(favoriteDownString);
				} else {
					favoriteDownButton.setImageResource(R.drawable.btn_star_big_off);
					intDb.removeFavorite(favoriteDownString);
				}
				isFavoriteDown = !isFavoriteDown;
			}

		});

	}

	public void search(View v) {
		Intent in = new Intent(ScheduleActivity.this, TimetableByStopsActivity.class);
		// The stop is checked before the route, so with neither chosen only the stop message
		// appears.
		if (stopId == null) {
			Toast.makeText(getApplicationContext(), R.string.please_select_stop, Toast.LENGTH_LONG)
					.show();
		} else if (routeId == null) {
			String routeMsg = getString(R.string.please_select_route);
			Toast.makeText(getApplicationContext(), routeMsg, Toast.LENGTH_LONG).show();
		} else {
			in.putExtra("spinnerValue", routeId);
			in.putExtra("stopPid", stopId);
			startActivity(in);
		}

	}

	public void showNearest(View v) {
		// Three cases: GPS off asks the user to enable it, a cached GPS fix is used at once, and
		// otherwise a single update is requested.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			buildAlertMessageNoGps();
		} else if(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
			Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			addSpinner(lastLocation.getLatitude(), lastLocation.getLongitude());
		} else {
			// A request still waiting keeps its listener, which onDestroy removes if no fix came.
			if (managerCheck) onLocationChange = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					addSpinner(location.getLatitude(), location.getLongitude());
					managerCheck = true;
					manager.removeUpdates(this);

				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}
			};

			if (managerCheck) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						14000, 100, onLocationChange);
				managerCheck = false;
			}

			// The searching notice is shown on every call without a cached fix, even when a
			// request was already pending.
			new CallAlert(this, getString(R.string.searchingYourLocation),
					getString(R.string.close)).info();
		}
	}

	@SuppressLint("NewApi")
	public void addAdapterToAutoCompleteTextView(AutoCompleteTextView view) {

		List<MyData> data = new ArrayList<MyData>();

		// The favorites string from intDb is passed to the stop query together with the stops
		// table name.
		String favs = intDb.getFavorites();

		try {
			data = db.getAllStopNamesForChoice(getString(R.string.stops_name), favs);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			new CallAlert(this, getString(R.string.error),
					getString(R.string.database_is_corrupted), getString(R.string.yes),
					getString(R.string.no)).show();
		}
		// After an SQLiteException data is still the empty list, so the adapter gets zero items
		// rather than failing.
		MyData[] items = new MyData[data.size()];
		items = data.toArray(items);
		final FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(this,
				R.layout.routes_list_view, items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
	}

	public void addAutocomplete() {
		addAdapterToAutoCompleteTextView(searchText);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the first stop clears its star, the route field and the first-path ids.
				// If the second path has both a stop and a route, those become the search values.
				// Calling routeText.setText fires the route watcher first, but routeId is
				// overwritten just after, so the final value comes from the check below.
				if (s.length() == 0) {
					favoriteUpButton.setEnabled(false);
					favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
					isFavoriteUp = false;
					favoriteUpString = null;
					routeText.setText("");
					stopIdFirst = null;
					routeIdFirst = null;
					stopId = null;
					routeId = null;
					if (stopIdSecond != null && routeIdSecond != null) {
						stopId = stopIdSecond;
						routeId = routeIdSecond;
					}
					// Removing the adapter keeps routes of the cleared stop from being offered.
					routeText.setAdapter(null);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		searchText.post(new Runnable() {
			public void run() {
				searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							searchText.showDropDown();
						}
					}
				});
			}
		});

		searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a stop sets the star from intDb, hides the keyboard, records the stop as
				// both stopId and stopIdFirst, and then reloads the route field for it.
				view.clearFocus();
				favoriteUpButton.setEnabled(true);
				MyData d = (MyData) parent.getItemAtPosition(position);
				if (intDb.checkFavorite(d.getExtra())) {
					favoriteUpButton.setImageResource(R.drawable.btn_star_big_on);
					isFavoriteUp = true;
				} else {
					favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
					isFavoriteUp = false;
				}
				favoriteUpString = d.getExtra();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				routeName = d.getSpinnerText();
				stopId = d.getValue();
				// Integer.valueOf throws NumberFormatException if the item's value is not numeric.
				spinnerValue = Integer.valueOf(d.getValue());
				stopIdFirst = d.getValue();
				addAdapterFiltered();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(getApplicationContext(), R.string.please_select_route, 1000).show();
				spinnerValue = null;
				favoriteUpButton.setEnabled(false);
				favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
				isFavoriteUp = false;
				favoriteUpString = null;
			}
		});
		
		stopOrIdSecond.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clearing the second stop field drops that stop and restores the stop and route
				// chosen in the first search.
				if (s.length() == 0) {
					favoriteDownButton.setEnabled(false);
					favoriteDownButton.setImageResource(R.drawable.btn_star_big_off);
					isFavoriteDown = false;
					favoriteDownString = null;
					stopIdSecond = null;
					stopId = stopIdFirst;
					routeId = routeIdFirst;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		stopOrIdSecond.post(new Runnable() {
			public void run() {
				stopOrIdSecond.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							stopOrIdSecond.showDropDown();
						}
					}
				});
			}
		});

		stopOrIdSecond.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.clearFocus();
				favoriteDownButton.setEnabled(true);
				MyData d = (MyData) parent.getItemAtPosition(position);
				if (intDb.checkFavorite(d.getExtra())) {
					favoriteDownButton.setImageResource(R.drawable.btn_star_big_on);
					isFavoriteDown = true;
				} else {
					favoriteDownButton.setImageResource(R.drawable.btn_star_big_off);
					isFavoriteDown = false;
				}
				favoriteDownString = d.getExtra();


				// Choosing a second stop makes it the search stop, while stopIdFirst stays
				// unchanged so that clearing this field can restore it.
				spinnerValueSecond = Integer.valueOf(d.getValue());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				routeName = d.getSpinnerText();
				stopId = d.getValue();
				spinnerValue = Integer.valueOf(d.getValue());
				stopIdSecond = d.getValue();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(getApplicationContext(), R.string.please_select_route, 1000).show();
				spinnerValueSecond = null;
				favoriteDownButton.setEnabled(false);
				favoriteDownButton.setImageResource(R.drawable.btn_star_big_off);
				isFavoriteDown = false;
				favoriteDownString = null;
			}
		});
	}

	public void addAdapterFiltered() {
		// With no first stop there is nothing to filter by, so only a toast appears and the route
		// adapter is left unchanged.
		if (stopIdFirst == null) {
			Toast.makeText(getApplicationContext(), "Choose Bus Stop", Toast.LENGTH_LONG).show();
		} else {
			db = new DatabaseHelper(getApplicationContext());
			
			List<MyData> data = new ArrayList<MyData>();
			try {
				// Only SQLiteException is caught; parseInt throws NumberFormatException if
				// stopIdFirst is not numeric.
				List<Routes> routes = db.getRoutesByStopId(getString(R.string.routes_name),
						Integer.parseInt(stopIdFirst));

				for (Routes route : routes) {
					// Each route becomes an item built from its pId, English name and route id as
					// text.
					MyData myData = new MyData(route.getpId(), route.getNameEng(),
							String.valueOf(route.getRouteId()));
					data.add(myData);
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
				new CallAlert(this, getString(R.string.error),
						getString(R.string.database_is_corrupted), getString(R.string.yes),
						getString(R.string.no)).show();
			}

			MyData[] items = new MyData[data.size()];
			items = data.toArray(items);
			ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
					R.layout.routes_list_view, items);
			routeText.setAdapter(adapter);
		}
	}

	@SuppressLint("NewApi")
	public void addSpinner(double lat, double lng) {
		db = new DatabaseHelper(getApplicationContext());
		List<MyData> data = new ArrayList<MyData>();
		try {
			List<Stops> stops = db.getStops(getString(R.string.stops_name), lat, lng, 0.0001);

			for (Stops r : stops) {
				// The stop id passed to the constructor is replaced right away by pId, so
				// getStopId on these items returns pId.
				MyData myData = new MyData(r.getName(), r.getpId().toString(), r.getStopId());
				myData.setStopId(String.valueOf(r.getpId()));
				data.add(myData);
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			new CallAlert(this, getString(R.string.error),
					getString(R.string.database_is_corrupted), getString(R.string.yes),
					getString(R.string.no)).show();
		}

		MyData[] items = new MyData[data.size()];
		items = data.toArray(items);
		final FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(this,
				R.layout.routes_list_view, items);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Row 0 starts checked. Tapping a row fills the first stop field as if it were picked from
		// its list, sets the star, reloads routes and closes the dialog.
		alertDialogBuilder.setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {

						routeName = adapter.getItem(which).getSpinnerText();
						stopId = adapter.getItem(which).getStopId();
						stopIdForFavorite = adapter.getItem(which).getExtra();
						try {
							// A value that cannot be parsed is only logged, so spinnerValue keeps
							// its previous value.
							spinnerValue = Integer.valueOf(adapter.getItem(which).getValue());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// A non-empty name leaves the clearing branch of searchText's watcher
						// untouched.
						searchText.setText(routeName);
						searchText.dismissDropDown();
						favoriteUpButton.setEnabled(true);

						if (intDb.checkFavorite(stopIdForFavorite)) {
							favoriteUpButton.setImageResource(R.drawable.btn_star_big_on);
							isFavoriteUp = true;
						} else {
							favoriteUpButton.setImageResource(R.drawable.btn_star_big_off);
							isFavoriteUp = false;
						}
						favoriteUpString = stopIdForFavorite;
						// Must be set before addAdapterFiltered, which only shows a toast while
						// stopIdFirst is null.
						stopIdFirst = stopId;
						addAdapterFiltered();

						dialog.dismiss();
					}
				});
		alertDialogBuilder.show();
	}

	@SuppressLint("NewApi")
	public void addSpinner() {
		db = new DatabaseHelper(getApplicationContext());

		routeTwo = (MyEditText) findViewById(R.id.scheduleRoutesSpinner);

		List<MyData> data = new ArrayList<MyData>();
		try {
			List<Routes> routes = db.getRoutesWithMetro();

			for (Routes r : routes) {
				// The label is the route id, a space and the name. The English name is used when
				// the localization string is "eng", otherwise getNameGeo, so route 10 named "X"
				// shows as "10 X". The value is pId.
				data.add(new MyData(r.getRouteId() + " "
						+ (getString(R.string.localization).equals("eng") ? r.getNameEng() : r.getNameGeo()),
						r.getpId().toString()));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			new CallAlert(this, getString(R.string.error),
					getString(R.string.database_is_corrupted), getString(R.string.yes),
					getString(R.string.no)).show();
		}

		MyData[] items = new MyData[data.size()];
		items = data.toArray(items);
		ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this, R.layout.routes_list_view,
				items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		routeTwo.setAdapter(adapter);
		
		routeTwo.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the route field of the second path restores the stop and route from the
				// first path.
				if (s.length() == 0) {
					stopId = stopIdFirst;
					routeId = routeIdFirst;
				}

			}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		routeTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("ShowToast")
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(getApplicationContext(), R.string.please_select_route, 1000).show();
				spinnerValue = null;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.clearFocus();
				MyData d = (MyData) parent.getItemAtPosition(position);
				// The route's pId becomes routeId and routeIdSecond, so the first stop field can
				// fall back to this route if it is cleared.
				spinnerValue = Integer.valueOf(d.getValue());
				routeId = spinnerValue;
				routeIdSecond = spinnerValue;
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				Toast.makeText(getApplicationContext(),
						getString(R.string.spinner_title_choose_stop), Toast.LENGTH_SHORT).show();
				// addFilteredStopSpinner reads routeId, so routeId has to be assigned before this
				// call.
				addFilteredStopSpinner();
			}
		});
		
		routeTwo.post(new Runnable() {
			public void run() {
				routeTwo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							routeTwo.showDropDown();
						}
					}
				});
			}
		});

	}

	@SuppressLint("NewApi")
	public void addFilteredStopSpinner() {
		addAdapterToAutoCompleteTextViewFiltered(stopOrIdSecond);
	}

	private void addAdapterToAutoCompleteTextViewFiltered(AutoCompleteTextView stopOrId) {
		List<MyData> data = new ArrayList<MyData>();
		
		String favs = intDb.getFavorites();
		
		try {
			// With no route, a toast appears and the second field gets an empty adapter.
			if (routeId != null) {
				data = db.getAllStopNamesForChoice(getString(R.string.stops_name), favs, routeId);
			} else {
				Toast.makeText(getApplicationContext(), "Route Not Selected", Toast.LENGTH_SHORT)
						.show();
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			new CallAlert(this, getString(R.string.error),
					getString(R.string.database_is_corrupted), getString(R.string.yes),
					getString(R.string.no)).show();
		}

		MyData[] items = new MyData[data.size()];
		items = data.toArray(items);
		final FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(this,
				R.layout.routes_list_view, items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stopOrId.setAdapter(adapter);
	}

	@SuppressLint("NewApi")
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,	R.style.CustomDialogTheme);
				
		// The dialog cannot be dismissed with Back. Yes opens the system location settings, and No
		// only closes it, so showNearest has to be tapped again afterwards.
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
		
		final AlertDialog alert = builder.create();
		
		alert.show();
	}
}
