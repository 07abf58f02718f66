/*
 * Lets the user pick a route from an autocomplete list filled from the local database, then
 * downloads that route's map XML and opens RouteSchemeMapActivity with it. The click listener
 * stores the chosen route's direction, number and pId in fields, and RouteMapTask reads them on
 * its background thread. The task writes xmlPlan and type there, and onPostExecute passes them on.
 * addSpinner runs from onCreate and creates db, so the task can rely on it being set.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.models.MyData;
import ge.com.ttc.transit.models.Routes;
import ge.com.ttc.transit.utils.ProjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RouteMapsActivity extends Activity{


	/**
	 * Holds the selected item's value, such as "A-37"; it is null until an item is picked and
	 * again whenever the text is cleared. search checks only this field.
	 */
	private String spinnerValue;
	private MyEditText view;
	private DatabaseHelper db;
	/**
	 * "1" when the selected value starts with "A", otherwise "0"; sent as the forward query
	 * parameter.
	 */
	private String forward;
	private String routeNumber;
	private String spinnerText;
	private String xmlPlan;
	private ProgressDialog mDialog;
	private String routePId;
	private String type;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_map_layout);
		addSpinner();

	}

	/**
	 * Runs the task only if a network is connected and a route has been chosen; otherwise it shows
	 * the matching alert.
	 */
	public void search(View v){
		if(isNetworkAvailable()){
			if(spinnerValue == null ){
				new CallAlert(this,
						getString(R.string.please_select_route),
						getString(R.string.close)).info();
			}
			else {
				new RouteMapTask().execute("");
			}
		}
		else {
			new CallAlert(this,
					getString(R.string.no_network),
					getString(R.string.close)).info();
		}
	}

	@SuppressLint("NewApi")
	public void addSpinner(){
		db = new DatabaseHelper(getApplicationContext());
		view = (MyEditText) findViewById(R.id.routeMapRouteAutoComplete);

		List<MyData> data = new ArrayList<MyData>();

		try {
			List<Routes> routes = db.getRoutesWithMetro();
			for (Routes r : routes) {
				// The label is the route id, a space, then the name chosen by the localization
				// string; the value is direction plus "-" plus route parameter, and the extra is
				// the pId as text.
				data.add(new MyData(r.getRouteId()+" " + (getString(R.string.localization).equals("eng")?r.getNameEng():r.getNameGeo()),r.getDirection() +"-" +r.getRouteParam(), r.getpId()+""));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			new CallAlert(this,getString(R.string.error),getString(R.string.database_is_corrupted),
					getString(R.string.yes),getString(R.string.no)).show();
		}

		// If the database query failed, data is empty and the list simply shows no items.
		MyData[] items = data.toArray(new MyData[data.size()]);
		ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
				R.layout.routes_list_view, items);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("ShowToast")
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(getApplicationContext(),
						R.string.please_select_route, 1000).show();
				spinnerValue = null;

			}

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				v.clearFocus();
				MyData d = (MyData) parent.getItemAtPosition(position);
				spinnerValue = d.getValue();
				spinnerText = d.getSpinnerText();
				// For example "A-37" splits into "A" and "37", giving forward "1" and routeNumber
				// "37"; "B-37" gives forward "0".
				String[] ar = spinnerValue.split("-");
				forward = ar[0].equals("A") ? "1" : "0";
				routeNumber = ar[1];
				routePId = d.getExtra();
				//Hide virtual keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}

		});
		// Registering the focus listener through post delays it until the queued UI work ahead of
		// it has run.
		view.post(new Runnable() {
			public void run() {
				view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus){
							view.showDropDown();
						}
					}
				});
			}
		});
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Emptying the field drops the selection so search asks again; the other route
					// fields keep their old values but are only read after a new pick.
					if(s.length()==0){
						spinnerValue = null;
					}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	class RouteMapTask extends AsyncTask<String, String, String>{

		/**
		 * Set only on the background thread before cancel, and read in onCancelled to choose which
		 * alert to show.
		 */
		private boolean databaseError = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(RouteMapsActivity.this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(true);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			StringBuilder sb = new StringBuilder();
			try {
				
				// Reads the route type from the database on the background thread; it is stored in
				// a field so onPostExecute can pass it on.
				type = db.getRouteType(routePId);
				// creates HTTP client and sends a request to the web
				// service and return content as InputStream
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
				HttpClient client = new DefaultHttpClient(httpParams);

				HttpGet request = new HttpGet();
				request.setHeader("Accept", "application/xml");
				// The query values are appended without encoding, so text that is not a valid URI
				// raises URISyntaxException and cancels the task.
				request.setURI(new URI(getString(R.string.route_map_link)+"type="+type+"&routeNumber="+routeNumber+"&forward="+forward));

				HttpResponse response = client.execute(request);
				InputStream inputStream = response.getEntity().getContent();

				BufferedReader buf = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				String s = null;
				// A non-200 status cancels the task, so the next screen is not opened.
				if(response.getStatusLine().getStatusCode() == 200 ){
					// Reads to the end of the stream. Lines are joined without separators.
					while ((s = buf.readLine()) != null) {
						sb.append(s);
					}
				} else {
					// Cancelling does not stop this method; the streams are still closed and
					// xmlPlan is still assigned before null is returned.
					cancel(true);
				}
				buf.close();
				inputStream.close();
				xmlPlan = sb.toString();
			} 
			catch (URISyntaxException e) {
				e.printStackTrace();
				cancel(true);
			} 
			catch (ClientProtocolException e) {
				e.printStackTrace();
				cancel(true);
			} 
			catch (IOException e) {
				e.printStackTrace();
				cancel(true);
			}
			catch (SQLiteException e) {
				e.printStackTrace();
				// The task is cancelled so the next screen is not opened; onCancelled shows the
				// alert on the UI thread.
				databaseError = true;
				cancel(true);
			}
			return null;
		}


		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (databaseError) {
				new CallAlert(RouteMapsActivity.this,getString(R.string.error),getString(R.string.database_is_corrupted),
						getString(R.string.yes),getString(R.string.no)).show();
			} else {
				new CallAlert(RouteMapsActivity.this,getString(R.string.could_not_reach_server),getString(R.string.close)).info();
			}
			mDialog.dismiss();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// These extra keys must match the names RouteSchemeMapActivity reads with
			// getStringExtra.
			Intent intent = new Intent(RouteMapsActivity.this,RouteSchemeMapActivity.class);
			intent.putExtra("xml", xmlPlan);
			intent.putExtra("routeNumber", routeNumber);
			intent.putExtra("spinnerText", spinnerText);
			intent.putExtra("type", type);
			startActivity(intent);
			mDialog.dismiss();

		}


	}
}
