/*
 * Lets the user choose a transit stop and opens the board screen for it. There are several ways to
 * choose: type a name into an autocomplete field, pick a stop on the map screen, pick from a
 * dialog of stops near the GPS position, or pick a route and then one of its stops. Every picker
 * writes into the same static fields, so whichever picker ran last sets the stopId and stopName
 * that the search button sends to BoardInfoFinalActivity. Two star buttons, one for each field,
 * add or remove the selected stop's key in the InternalDatabase favourites. onCreate builds the
 * fields in a fixed order, because later steps use the database objects created earlier.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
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

@SuppressLint("SimpleDateFormat")
public class BoardActivity extends Activity {

	/**
	 * Key that the upper star passes to insertFavorite and removeFavorite; null once the first
	 * field is emptied.
	 */
	private static String favoriteUpString;
	/**
	 * Written only by the nearby-stop dialog; onActivityResult declares a local variable with the
	 * same name instead of using this field.
	 */
	private static String stopIdForFavorite;
	private static String favoriteDownString;
	/**
	 * Sent by the search button; null means no stop is chosen. Being static, these fields are
	 * shared by every instance and keep their values after the activity is destroyed, for as long
	 * as the process lives.
	 */
	private static String stopId = null, stopName = null;
	/**
	 * spinnerValue is the last chosen item's value parsed as an int. routeId is set only by the
	 * route picker, and the filtered stop list depends on it.
	 */
	private static Integer spinnerValue, spinnerValueSecond, routeId;
	/**
	 * Mirror the star images. They are synced with checkFavorite when a row is selected, then
	 * flipped on each star click.
	 */
	private static boolean isFavoriteUp = false, isFavoriteDown = false;
	private InternalDatabase intDb;
	private DatabaseHelper db;
	private ImageButton favoriteUpButton, favoriteDownButton;
	/**
	 * The last selection made in each field. When the other field is cleared, its text watcher
	 * restores stopId and stopName from these.
	 */
	private String stopIdSecond, stopIdFirst, stopNameFirst, stopNameSecond;
	private LocationManager manager;
	private LocationListener onLocationChange;
	/**
	 * True while no GPS update request is pending; showNearest uses it so that only one listener
	 * is registered at a time.
	 */
	private boolean managerCheck = true;
	private static String routeName;
	private MyEditText searchText, routeText;
	private MyEditText stopOrIdSecond;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_layout);

		// Must exist before addSpinner, which queries it straight away.
		db = new DatabaseHelper(getApplicationContext());

		searchText = (MyEditText) findViewById(R.id.stopOrId);
		routeText = (MyEditText) findViewById(R.id.scheduleRoutesSpinnerOne);
		stopOrIdSecond = (MyEditText) findViewById(R.id.stopOrIdSecond2);
		favoriteUpButton = (ImageButton) findViewById(R.id.idScheduleStopFavoriteUpBtn);
		favoriteDownButton = (ImageButton) findViewById(R.id.idScheduleStopFavoriteDownBtn);

		// Fills R.id.stopOrId, which is the same view as searchText. addAutocomplete later
		// installs its own adapter and item-click listener on this view, and those are the ones
		// left in effect.
		addSpinner();

		// favorites
		intDb = new InternalDatabase(getApplicationContext());

		// intDb was created just above, and must be, because the star handlers and the favourites
		// lookup in addAutocomplete both use it.
		addFavorites();

		// routes spinner 1

		addRouteSpinner();

		addAutocomplete();

		Button button = (Button) findViewById(R.id.boardInfoSearchButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Whichever picker ran last decides this value. If nothing was picked, or the
				// remaining field was cleared with no fallback, the user gets an info alert
				// instead.
				if (stopId != null) {
					Intent intent = new Intent(BoardActivity.this,
							BoardInfoFinalActivity.class);
					intent.putExtra("stopId", stopId);
					intent.putExtra("stopName", stopName);
					startActivity(intent);
				} else {
					new CallAlert(BoardActivity.this, getString(R.string.please_choose_stops), getString(R.string.close)).info();
				}

			}
		});

		// Fetched last. showNearest and onDestroy only run after onCreate returns, so they always
		// see a manager.
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

	}

	@Override
	protected void onDestroy() {
		// The listener only exists if showNearest had to wait for a GPS fix.
		if (onLocationChange != null) {
			manager.removeUpdates(onLocationChange);
		}
		super.onDestroy();
	}

	/**
	 * Request code 1 is what onActivityResult matches; the boolean stopId extra is handed to the
	 * map screen unchanged.
	 */
	public void fromMap(View view) {
		Intent map = new Intent(this, SimpleContentActivity.class);
		map.putExtra("stopId", true);
		startActivityForResult(map, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String pId = data.getStringExtra("p_id");
				String loc = data.getStringExtra("location");
				// A "stop" result fills the first field. A "points" result only shows a toast, and
				// any other location value is ignored.
				if (pId != null && loc != null && loc.equals("stop")) {
					MyData result = null;
					try {

						result = db.getStopById(pId,
								getString(R.string.stops_name));

					} catch (SQLiteException e) {
						e.printStackTrace();
						new CallAlert(BoardActivity.this, getString(R.string.error),
								getString(R.string.database_is_corrupted),
								getString(R.string.yes), getString(R.string.no))
								.show();
						// Returning here leaves the previous selection untouched.
						return;
					}

					searchText.setText(result.getSpinnerText());

					stopId = result.getExtra();
					// Integer.valueOf throws NumberFormatException if p_id is not decimal text.
					spinnerValue = Integer.valueOf(pId);

					// This local hides the static field of the same name, so the field keeps its
					// old value.
					String stopIdForFavorite = result.getExtra();

					favoriteUpButton.setEnabled(true);
					// The star shows whether this stop is already saved, so the next star click
					// removes it rather than adding it twice.
					if (intDb.checkFavorite(stopIdForFavorite)) {
						favoriteUpButton
								.setImageResource(R.drawable.btn_star_big_on);

						BoardActivity.isFavoriteUp = true;
					} else {
						favoriteUpButton
								.setImageResource(R.drawable.btn_star_big_off);

						BoardActivity.isFavoriteUp = false;
					}

					favoriteUpString = stopIdForFavorite;
					stopName = result.getSpinnerText();
					searchText.dismissDropDown();
				} else if (pId != null && loc != null && loc.equals("points")) {

					Toast.makeText(getApplicationContext(),  "Error", Toast.LENGTH_SHORT).show();
					
				}
			}
		}
	}

	public void showNearest(View v) {

		// With GPS off, only the settings dialog is shown and no listener is registered.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			buildAlertMessageNoGps();
		} else {
			// A cached fix is used at once, without waiting for an update.
			if (manager
					.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) != null) {
				Location lastLocation = manager
						.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
				addSpinner(lastLocation.getLatitude(),
						lastLocation.getLongitude());

			} else {
				// no cached fix yet: wait for one GPS update, then stop listening; a request still
				// waiting keeps its listener, which onDestroy removes if no fix came
				if (managerCheck) onLocationChange = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}
					@Override
					public void onProviderEnabled(String provider) {
					}
					@Override
					public void onProviderDisabled(String provider) {
					}
					@Override
					public void onLocationChanged(Location location) {

						// Fills the nearby-stop dialog from the first fix received, then releases
						// the listener so no further dialogs pop up.
						addSpinner(location.getLatitude(), location.getLongitude());
						// Resetting the flag lets a later tap register a new request.
						managerCheck = true;
						manager.removeUpdates(onLocationChange);
					}
				};
				// The first tap without a fix registers the request (minimum 14 * 1000 = 14000 ms
				// and 100 m between updates) and clears the flag. A second tap before the fix
				// arrives registers nothing new.
				if (managerCheck) {
					manager.requestLocationUpdates(
							android.location.LocationManager.GPS_PROVIDER,
							14 * 1000, 100, onLocationChange);
					managerCheck = false;

				}

				// This alert appears on every tap that finds no cached fix, including taps made
				// while a request is already pending.
				new CallAlert(BoardActivity.this, getString(R.string.searchingYourLocation), getString(R.string.close)).info();
			}
		}

	}

	@SuppressLint("NewApi")
	public void addSpinner(final double latitude, final double longitude) {

		// Replaces the helper created in onCreate; later queries use this new instance.
		db = new DatabaseHelper(getApplicationContext());

		List<MyData> data = new ArrayList<MyData>();

		try {
			// Stops around the given latitude and longitude; the last argument is passed to
			// getStops as it stands.
			List<Stops> stops = db.getStops(getString(R.string.stops_name),
					latitude, longitude, 0.0001);

			for (Stops stop : stops) {
				MyData myData = new MyData(stop.getName(), stop.getpId()
						.toString(), stop.getStopId());

				// Overwrites the stop id with the pId text, so in this dialog getStopId returns
				// pId while getExtra is what becomes stopId.
				myData.setStopId(String.valueOf(stop.getpId()));
				data.add(myData);

			}

		} catch (SQLiteException e) {
			// On a database error the list stays empty, so the dialog below still opens but with
			// no rows.
			e.printStackTrace();
			new CallAlert(BoardActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		MyData[] valArray = new MyData[data.size()];
		valArray = data.toArray(valArray);

		final ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
				R.layout.routes_list_view, valArray);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Row 0 starts checked, but nothing is stored until a row is tapped. A tap copies that row
		// into the first field's selection and closes the dialog.
		alertDialogBuilder.setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						routeName = adapter.getItem(which).getSpinnerText();
						stopId = adapter.getItem(which).getExtra();
						stopName = adapter.getItem(which).getSpinnerText();
						stopIdForFavorite = adapter.getItem(which).getExtra();
						spinnerValue = Integer
								.valueOf(adapter.getItem(which).getValue());

						searchText.setText(routeName);

						searchText.dismissDropDown();

						favoriteUpButton.setEnabled(true);
						if (intDb.checkFavorite(stopIdForFavorite)) {
							favoriteUpButton
									.setImageResource(R.drawable.btn_star_big_on);

							BoardActivity.isFavoriteUp = true;
						} else {
							favoriteUpButton
									.setImageResource(R.drawable.btn_star_big_off);

							BoardActivity.isFavoriteUp = false;
						}

						favoriteUpString = stopIdForFavorite;

						dialog.dismiss();
					}
				});
		alertDialogBuilder.show();

	}

	@SuppressLint("NewApi")
	public void addAdapterToAutoCompleteTextView(final AutoCompleteTextView view) {

		List<MyData> data = new ArrayList<MyData>();

		String favs = intDb.getFavorites();

		try {
			data = db.getAllBusStopNamesForChoice(
					getString(R.string.stops_name), favs);

		} catch (SQLiteException e) {
			e.printStackTrace();
			new CallAlert(BoardActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		MyData[] valArray = new MyData[data.size()];
		valArray = data.toArray(valArray);

		// A FilterWholeText adapter for the first field, unlike the plain ArrayAdapter used for
		// the route-filtered second field.
		final FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(
				this, R.layout.routes_list_view, valArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
	}

	public void addAutocomplete() {
		addAdapterToAutoCompleteTextView(searchText);

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Emptying the first field drops its favourite state and falls back to the second
				// field's selection. For example, with A chosen first and B chosen second, stopId
				// is B; clearing the first field keeps B. If no second stop was ever picked,
				// stopId becomes null.
				if (s.length() == 0) {

					favoriteUpButton
							.setImageResource(R.drawable.btn_star_big_off);
					BoardActivity.isFavoriteUp = false;
					favoriteUpString = null;
					stopId = stopIdSecond;
					stopName = stopNameSecond;

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Posting defers attaching the listener until queued UI work has run. Once attached,
		// focusing the field shows the whole dropdown without any typing.
		searchText.post(new Runnable() {
			@Override
			public void run() {
				searchText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View view,
									boolean hasFocus) {
								if (hasFocus) {
									searchText.showDropDown();
								}
							}
						});
			}
		});

		searchText
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onNothingSelected(AdapterView<?> parent) {

						Toast.makeText(getApplicationContext(),
								R.string.please_select_route, 1000).show();

						spinnerValue = null;
						
						favoriteUpButton.setEnabled(false);
						favoriteUpButton
								.setImageResource(R.drawable.btn_star_big_off);
						isFavoriteUp = false;
						favoriteUpString = null;

					}

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Inside this callback, view is the clicked dropdown row, not the text
						// field.
						view.clearFocus();

						MyData d = (MyData) parent.getItemAtPosition(position);

						favoriteUpButton.setEnabled(true);
						// Favourites are keyed by the item's getExtra value, the same value that
						// becomes stopId here.
						if (intDb.checkFavorite(d.getExtra())) {
							favoriteUpButton
									.setImageResource(R.drawable.btn_star_big_on);

							BoardActivity.isFavoriteUp = true;
						} else {
							favoriteUpButton
									.setImageResource(R.drawable.btn_star_big_off);

							BoardActivity.isFavoriteUp = false;
						}

						favoriteUpString = d.getExtra();

						InputMethodManager imm = (InputMethodManager) getSystemService(
								BoardActivity.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(
								view.getApplicationWindowToken(), 0);

						routeName = d.getSpinnerText();
						stopName = d.getSpinnerText();
						stopId = d.getExtra();
						// Throws NumberFormatException if the item value is not decimal text.
						spinnerValue = Integer.valueOf(d.getValue());

						// Remembered so that clearing the second field can restore this stop.
						stopIdFirst = d.getExtra();
						stopNameFirst = d.getSpinnerText();
					}

				});

		stopOrIdSecond.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {

					favoriteDownButton
							.setImageResource(R.drawable.btn_star_big_off);
					BoardActivity.isFavoriteDown = false;
					favoriteDownString = null;
					// Mirror of the first field's watcher: clearing this field restores the first
					// field's selection, or null if it had none.
					stopId = stopIdFirst;
					stopName = stopNameFirst;

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable ed) {
			}
		});
		stopOrIdSecond.post(new Runnable() {
			@Override
			public void run() {
				stopOrIdSecond
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View view,
									boolean hasFocus) {
								if (hasFocus) {
									stopOrIdSecond.showDropDown();
								}
							}
						});
			}
		});

		stopOrIdSecond
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onNothingSelected(AdapterView<?> parent) {

						Toast.makeText(getApplicationContext(),
								R.string.please_select_route, 1000).show();

						spinnerValueSecond = null;
						
						favoriteDownButton.setEnabled(false);
						favoriteDownButton
								.setImageResource(R.drawable.btn_star_big_off);
						isFavoriteDown = false;
						favoriteDownString = null;

					}

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						view.clearFocus();

						favoriteDownButton.setEnabled(true);
						MyData d = (MyData) parent.getItemAtPosition(position);

						if (intDb.checkFavorite(d.getExtra())) {
							favoriteDownButton
									.setImageResource(R.drawable.btn_star_big_on);

							BoardActivity.isFavoriteDown = true;
						} else {
							favoriteDownButton
									.setImageResource(R.drawable.btn_star_big_off);

							BoardActivity.isFavoriteDown = false;
						}

						// The star still uses getExtra, while stopId below takes getStopId
						// instead.
						favoriteDownString = d.getExtra();
						spinnerValueSecond = Integer.valueOf(d.getValue());

						InputMethodManager imm = (InputMethodManager) getSystemService(
								BoardActivity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								view.getApplicationWindowToken(), 0);

						stopName = d.getSpinnerText();
						stopId = d.getStopId();
						// Sets both spinnerValue and spinnerValueSecond, so the first field's
						// spinnerValue is overwritten too.
						spinnerValue = Integer.valueOf(d.getValue());

						// Remembered so that clearing the first field can restore this stop.
						stopIdSecond = d.getStopId();
						stopNameSecond = d.getSpinnerText();

					}

				});

	}

	private void addFavorites() {

		// Disabled until a selection enables it, so favouriteUpString is set before the first
		// click.
		favoriteUpButton.setEnabled(false);
		favoriteUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Adds the key when the star is off and removes it when on, then flips the flag so
				// the next click does the opposite.
				if (!isFavoriteUp) {
					favoriteUpButton
							.setImageResource(R.drawable.btn_star_big_on);
					intDb.insertFavorite(favoriteUpString);
				} else {
					favoriteUpButton
							.setImageResource(R.drawable.btn_star_big_off);
					intDb.removeFavorite(favoriteUpString);
				}
				isFavoriteUp = !isFavoriteUp;
			}
		});

		// Same toggle for the second field, using favoriteDownString and isFavoriteDown.
		favoriteDownButton.setEnabled(false);
		favoriteDownButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFavoriteDown) {
					favoriteDownButton
							.setImageResource(R.drawable.btn_star_big_on);
					intDb.insertFavorite(favoriteDownString);
				} else {
					favoriteDownButton
							.setImageResource(R.drawable.btn_star_big_off);
					intDb.removeFavorite(favoriteDownString);
				}

				isFavoriteDown = !isFavoriteDown;
			}
		});

	}

	@SuppressLint("NewApi")
	public void addRouteSpinner() {

		db = new DatabaseHelper(getApplicationContext());

		final MyEditText view;
		view = (MyEditText) findViewById(R.id.scheduleRoutesSpinner2);

		List<MyData> data = new ArrayList<MyData>();

		try {
			List<Routes> routes = db.getRoutes();

			for (Routes route : routes) {
				// Label is the route id, a space, then the name: English when
				// R.string.localization equals "eng", Georgian otherwise. For example, route id 12
				// with English name X gives "12 X". The value is the route's pId.
				data.add(new MyData(route.getRouteId()
						+ " "
						+ ((getString(R.string.localization).equals("eng")) ? route
								.getNameEng() : route.getNameGeo()), route
						.getpId().toString()));

			}

		} catch (SQLiteException e) {
			e.printStackTrace();
			new CallAlert(BoardActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		MyData[] valArray = new MyData[data.size()];
		valArray = data.toArray(valArray);

		final ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
				R.layout.routes_list_view, valArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("ShowToast")
			public void onNothingSelected(AdapterView<?> parent) {

				Toast.makeText(getApplicationContext(),
						R.string.please_select_route, 1000).show();

				spinnerValue = null;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked row's view hides the outer field variable here, so focus and
				// keyboard calls act on the row.
				view.clearFocus();
				MyData d = (MyData) parent.getItemAtPosition(position);

				spinnerValue = Integer.valueOf(d.getValue());
				
				// The only place routeId is set; the filtered stop list reads it.
				routeId = spinnerValue;
				routeName = d.getSpinnerText();

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						view.getApplicationWindowToken(), 0);
				
				Toast.makeText(getApplicationContext(), "Now Choose Stop", Toast.LENGTH_SHORT).show();
				// Reloads the second field's list for this route on every route pick, replacing
				// any earlier list.
				addFilteredStopSpinner();
			}

		});

	}
	@SuppressLint("NewApi")
	public void addFilteredStopSpinner() {
		addAdapterToAutoCompleteTextViewFiltered(stopOrIdSecond);

	}
	private void addAdapterToAutoCompleteTextViewFiltered(
			final AutoCompleteTextView view) {

		List<MyData> data = new ArrayList<MyData>();

		String favs = intDb.getFavorites();

		try {
			// Without a chosen route the user sees a toast and the second field gets an empty
			// adapter.
			if(routeId!=null){
				data = db.getAllStopNamesForChoice(
						getString(R.string.stops_name), favs,
						routeId);
			}else{
				Toast.makeText(getApplicationContext(), "Route Not Selected", Toast.LENGTH_SHORT).show();
			}
			

		} catch (SQLiteException e) {
			e.printStackTrace();
			new CallAlert(BoardActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		MyData[] valArray = new MyData[data.size()];
		valArray = data.toArray(valArray);

		// Plain ArrayAdapter, unlike the first field's FilterWholeText.
		final ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,R.layout.routes_list_view,
						valArray);
		

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
	}

	private void addSpinner() {

		final MyEditText view;

		// Same view as searchText.
		view = (MyEditText) findViewById(R.id.stopOrId);

		List<MyData> data = new ArrayList<MyData>();

		try {
			data = db
					.getAllStopNamesForBoard(getString(R.string.stops_name));
		} catch (SQLiteException e) {
			e.printStackTrace();
			new CallAlert(BoardActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		MyData[] valArray = new MyData[data.size()];
		valArray = data.toArray(valArray);

		final ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
				R.layout.routes_list_view, valArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressLint("ShowToast")
			public void onNothingSelected(AdapterView<?> parent) {

				Toast.makeText(getApplicationContext(),
						R.string.please_select_route, 1000).show();

				stopId = null;
				stopName = null;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				view.clearFocus();
				MyData d = (MyData) parent.getItemAtPosition(position);

				// This listener takes stopId from getValue, whereas the other pickers use getExtra
				// or getStopId.
				stopId = d.getValue();
				stopName = d.getSpinnerText();

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						view.getApplicationWindowToken(), 0);

			}

		});

	}
	@SuppressLint("NewApi")
	private void buildAlertMessageNoGps() {
		// Built with the custom dialog theme.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomDialogTheme);
		builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

}
