/*
 * Shows the departure times of one route at one stop as HTML tables in a WebView. onCreate reads
 * the route id and stop id from the intent, fills in the header labels from DatabaseHelper and
 * starts TimetableByStopsAsync. That task builds the page off the UI thread into the html field
 * through generateWebView and generateTable, then loads it once it is back on the UI thread.
 */
package ge.com.ttc.transit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.models.MyData;
import ge.com.ttc.transit.models.Routes;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This activity shows Timetable By Stops
 */
public class TimetableByStopsActivity extends Activity {
	
	private DatabaseHelper db;
	private WebView myWebView;
	/**
	 * Taken from the "spinnerValue" extra, with 0 when the extra is missing, and used in both the
	 * header lookup and every arrival-time query.
	 */
	private int routeId;
	/**
	 * Passed to the task as a string and parsed with Integer.valueOf there, so it must be numeric.
	 */
	private String stopPid;
	private ProgressDialog mDialog;
	private String html;
	/**
	 * Route type read from the database. "bus" and "metro" each pick their own header format and
	 * set of timetables.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timetable_by_stops_layout);
		Intent intent = getIntent();
		db = new DatabaseHelper(getApplicationContext());
		routeId = intent.getIntExtra("spinnerValue", 0);
		stopPid = intent.getStringExtra("stopPid");
		TextView line = (TextView) findViewById(R.id.textRouteNum);
		TextView routeOne = (TextView) findViewById(R.id.textRouteOne);
		TextView routeTwo = (TextView) findViewById(R.id.textRouteTwo);
		TextView busName = (TextView) findViewById(R.id.idBusNameTextView);
		try {
			Routes route = db.getRouteById(routeId, getString(R.string.routes_name));
			MyData stop = db.getStopById(stopPid, getString(R.string.stops_name));
			
			type = db.getRouteType(String.valueOf(route.getpId()));
			
			line.setText(route.getRouteId());
			// The route name must contain " - ". For example, "A - B" gives "A" and "B", while a
			// name without it has no second part.
			routeOne.setText(route.getNameGeo().split(" - ")[0].trim());
			routeTwo.setText(route.getNameGeo().split(" - ")[1].trim());
			
			if (type.equals("metro")) {
				line.setBackgroundResource(R.drawable.backgroud_radius_for_metro);
				// Drops the text from the last "-" onward; with no "-" the whole name is kept.
				busName.setText(stop.getSpinnerText().substring(0,stop.getSpinnerText().lastIndexOf("-") > 0 ?
					stop.getSpinnerText().lastIndexOf("-") : stop.getSpinnerText().length()).trim());
			}
			else if (type.equals("bus")) {
				// Bus stops show the trimmed name followed by the stop's extra text in brackets.
				busName.setText(stop.getSpinnerText().substring(0,stop.getSpinnerText().lastIndexOf("-") > 0 ?
						stop.getSpinnerText().lastIndexOf("-") : stop.getSpinnerText().length()).trim() +
						" [" + stop.getExtra().trim() + "]");
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			CallAlert alert = new CallAlert(TimetableByStopsActivity.this, getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no));
			alert.show();
			// Returning here skips starting the task, so no timetable is loaded after a database
			// error.
			return;
		}
		new TimetableByStopsAsync().execute(stopPid);
	} // onCreate END
	
	/**
	 * Runs on the task's background thread. The result goes into the html field, which
	 * onPostExecute then loads. Weekday table 1 always comes first, and buses also get tables 2
	 * and 3.
	 */
	private void generateWebView(Integer stopId)
	{
		StringBuffer html = new StringBuffer();
		html.append("<html><head><style>body{background-color:#E6E6E6;} .topRow{border-bottom: 2px solid #6e6d6d !important;} .firstTd{font-size: 12px; width: 30px;text-align: center;background-color: #f2f2f2;} .secondTd{font-size: 12px; width: 30px;text-align: center;background-color: #FFFFFF;}");
		html.append("table.stopScheduleTable{border-left: 1px dotted #6e6d6d;border-top: 1px dotted #6e6d6d;}table.stopScheduleTable td{border-right: 1px dotted #6e6d6d;border-bottom: 1px dotted #6e6d6d;}</style></head><body>");
		try {
			html.append(generateTable(db.getArrivalTimesByStopAndRoute(stopId, routeId ,1),getString(R.string.weeksday_timetable_monday_friday)));
			if (type.equals("bus")) {
				html.append(generateTable(db.getArrivalTimesByStopAndRoute(stopId, routeId ,2),getString(R.string.weeksday_timetable_saturday)));
				html.append(generateTable(db.getArrivalTimesByStopAndRoute(stopId, routeId ,3),getString(R.string.weeksday_timetable_sunday)));
			} else if (type.equals("metro")) {
				html.append(generateTable(db.getArrivalTimesByStopAndRoute(stopId, routeId ,1),getString(R.string.holiday_timetable_saturday_sunday)));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			// The alert is a UI object, so it is posted to the UI thread instead of being shown
			// from the worker thread.
			runOnUiThread(new Runnable() {
				public void run() {
					CallAlert alert = new CallAlert(TimetableByStopsActivity.this, getString(R.string.error),
							getString(R.string.database_is_corrupted),
							getString(R.string.yes), getString(R.string.no));
					alert.show();
				}
			});
		}
		// The page is closed and stored even after a failure, so whatever tables were built before
		// the error still appear.
		html.append("</body></html>");
		this.html = html.toString();
	}
	
	/**
	 * Groups "HH:MM" strings by hour into one column per hour, with the hour in the top row and
	 * its minutes below. For example, 07:05, 07:35 and 08:10 give columns 7 and 8, a row of 05 and
	 * 10, and a row of 35 and a blank. Each string needs a ":" and a numeric hour.
	 */
	private String generateTable(List<String> weekDay, String name) {
		Map<Integer, List<String>> t = new TreeMap<Integer, List<String>>();
		int max = 0, i = 0;
		for(String s : weekDay)
		{
			List<String> l = new ArrayList<String>();
			// The TreeMap keeps hour columns in ascending order whatever order the times arrive
			// in.
			if (t.get(Integer.valueOf(s.split(":")[0]))!= null)
			{
				i++;
				l = t.get(Integer.valueOf(s.split(":")[0]));
				l.add(s.split(":")[1]);
				
			}
			else {
				l.add(s.split(":")[1]);
				if (i > max)
					max = i;
				// i counts the rows an hour needs: one for the hour row plus one per minute. It
				// starts at 2 because the first minute is already added.
				i = 2;
			}
			t.put(Integer.valueOf(s.split(":")[0]), l);
		}
		// the last hour's row count is not compared inside the loop
		if (i > max)
			max = i;
		
		StringBuffer s = new StringBuffer();
		// l is the minute index for the current row. It is -1 during the hour row and is
		// incremented after each row, so row j reads minute j-1.
		int l = -1;
		s.append("<table class='stopScheduleTable' width='100%' cellpadding=0 cellspacing=0 style='margin-bottom: 30px;'> <tbody><tr> <td colspan='");
		s.append(t.size());
		s.append("' style = 'text-align: center; font-size: 12px; padding: 3px; background-color: #e5e5e5;'><span style = 'height:20px;'>");
		s.append(name);
		s.append("</span></td></tr>");
		for (int j = 0; j < max; j++) 
		{
			int k = 0;
			s.append("<tr>");
			for (Map.Entry<Integer, List<String>> entry : t.entrySet()) {
				if( j == 0 ) // row with number
					s.append("<td class='topRow " ).append(k%2 == 0 ? " firstTd'>" : " secondTd'>" ).append(entry.getKey()).append("</td>");
				else // row with min
				s.append("<td class=").append(k%2 == 0 ? " 'firstTd'>" : " 'secondTd'>" ).append(l >= entry.getValue().size() ?
						"&nbsp;" : entry.getValue().get(l)).append("</td>");
				k++;
			}
			l++;
			s.append("</tr>");
		}
		s.append("</tbody></table>");
		
		return s.toString();
	}
	
	class TimetableByStopsAsync extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog can't be dismissed by the user and stays up until onPostExecute closes
			// it.
			mDialog = new ProgressDialog(TimetableByStopsActivity.this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(true);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Integer.valueOf throws on a non-numeric stop id, and in that case the page is never
			// built.
			generateWebView(Integer.valueOf(params[0]));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			myWebView = (WebView) findViewById(R.id.timetableByStopsWebView);
			myWebView.setWebViewClient(new WebViewClient());
			// URLEncoder writes spaces as '+', which are turned back into spaces. Other special
			// characters stay percent-encoded in the data passed to loadData.
			myWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "),  "text/html; charset=UTF-8", null);
			mDialog.dismiss();
		}
	}
}
