/*
 * Lets the user pick a route from an autocomplete list filled from the local database, then opens
 * BusInRealTimeFinalActivity for it. addSpinner builds one RoutesData per stored route, labelled
 * with its route id and a name chosen by the localization string. A list click records the chosen
 * label, route id and direction. The search button starts the next screen only after such a click
 * has set all three, passing "routeId-direction" and the label as extras.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.models.Routes;
import ge.com.ttc.transit.models.RoutesData;

import java.util.ArrayList;
import java.util.List;

public class BusInRealtimeActivity extends Activity {

	private Button searchButton;
	private DatabaseHelper db;
	private String routeId;
	/**
	 * Boxed so that null means no route has been chosen; a list click sets it to 1 or 0.
	 */
	private Integer direction;
	private String spinnerText;
	private Integer spinnerValue;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_in_realtime_layout);

		addSpinner();

		searchButton = (Button) findViewById(R.id.idSearchBusInRealtimeButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All three are null until the first list click, so pressing search before
				// choosing does nothing.
				if(spinnerText != null && routeId != null && direction != null) {
					Intent realtimeFinalIntent = new Intent(
							BusInRealtimeActivity.this,
							BusInRealTimeFinalActivity.class);
					realtimeFinalIntent.putExtra("routeId", routeId + "-"
							+ direction);
					realtimeFinalIntent.putExtra("route", spinnerText);
					startActivity(realtimeFinalIntent);
				}
			}
		});
	}

	/** Method which performs on spinner set **/
	@SuppressLint("NewApi")
	public void addSpinner() {
		db = new DatabaseHelper(getApplicationContext());
		AutoCompleteTextView view = (AutoCompleteTextView) findViewById(R.id.busInRealTimeRoutesAutoComplete);
		List<RoutesData> data = new ArrayList<RoutesData>();
		try {
			List<Routes> routes = db.getRoutes();
			for (Routes r : routes) {
				// The label is the route id, a space, then getNameEng when localization is "eng"
				// or getNameGeo otherwise; BusInRealTimeFinalActivity strips the first token back
				// off.
				data.add(new RoutesData(r.getRouteId()
						+ " "
						+ (getString(R.string.localization).equals("eng") ? r
								.getNameEng() : r.getNameGeo()), r.getpId()
						.toString(), r.getRouteId(), r.getDirection()));
			}
		} catch (SQLiteException e) {
			// On a database error an alert is shown and the list stays empty, so no route can be
			// picked.
			e.printStackTrace();
			new CallAlert(this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no)).show();
		}

		// The adapter gets an array built from the collected list.
		RoutesData[] d = data.toArray(new RoutesData[data.size()]);
		ArrayAdapter<RoutesData> adapter = new ArrayAdapter<RoutesData>(
				this, R.layout.routes_list_view, d);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				view.clearFocus();
				RoutesData d = (RoutesData) parent.getItemAtPosition(position);
				spinnerText = d.getSpinnerText();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
				routeId = d.getRouteId();
				// Direction "a" in either case maps to forward 1, any other value to 0, e.g. "B"
				// gives 0.
				if (d.getDirection().toLowerCase().equals("a")) {
					direction = 1;
				} else {
					direction = 0;
				}
			}

			@SuppressLint("ShowToast")
			public void onNothingSelected(AdapterView<?> parent) {
				Toast toast = Toast.makeText(
						getApplicationContext(), R.string.please_select_route, 1000);
				toast.show();
				routeId = null;
				direction = 0;
				spinnerText = null;
			}
		});
	}// end of adding spinner method
}
