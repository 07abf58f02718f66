/*
 * Shows the arrival board for one stop. The stop id and name come from the launching Intent, and
 * the header shows the name's part before its last hyphen plus the id in brackets. A LoadBoard
 * task requests the stops_link address with the stop id appended and joins the response lines. It
 * wraps them in a styled page with generateHTML and stores it in the html field, which
 * onPostExecute loads into the WebView. One progress dialog field is shown before each load and
 * dismissed in onPostExecute or, after a caught failure cancels the task, in onCancelled, which
 * also shows an alert.
 */
package ge.com.ttc.transit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.utils.ProjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BoardInfoFinalActivity extends Activity {
	
	/**
	 * Looked up and given a WebViewClient again in every onPostExecute.
	 */
	private WebView myWebView;
	/**
	 * Written by generateHTML on the background thread and read by onPostExecute on the UI thread;
	 * each load replaces it.
	 */
	private String html;
	/**
	 * Replaced by a new dialog in every onPreExecute, so overlapping loads share whichever dialog
	 * was created last.
	 */
	private ProgressDialog mDialog;
	/**
	 * Appended as is to the stops_link address to form the request URI.
	 */
	private String stopId = null;
	private String stopName;
	private TextView busName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_info_final);
		
		Intent intent = getIntent();
		stopId = intent.getStringExtra("stopId");
		stopName = intent.getStringExtra("stopName");
		busName = (TextView) findViewById(R.id.idBusNameTextView);
		
		// stopName must contain a hyphen, since lastIndexOf returning -1 would make substring
		// throw; for "Central-A" with id 812 the header reads "Central [812]".
		busName.setText(stopName.substring(0, stopName.lastIndexOf("-")) + " [" + stopId + "]");
		
		// With no network only the alert is shown, and the WebView stays empty until the refresh
		// button is pressed.
		if(isNetworkAvailable()) {
			// The string argument is never read by doInBackground.
			new LoadBoard().execute("");
		} else {
			new CallAlert(this,getString(R.string.no_network), getString(R.string.close)).info();
		}
		
		Button button = (Button) findViewById(R.id.idRefreshBusBoardButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No connectivity check here, unlike onCreate; an unreachable server ends in a
				// caught exception and then onCancelled.
				new LoadBoard().execute("");
			}
		});
		
	}

	// function, which makes html (WebView) from given table
		public void generateHTML(String table) {
			// The table string goes unescaped between the body tags after a fixed stylesheet; its
			// rules apply only where the table's markup uses these class names.
			html = "<html><head><style>" + "body{background-color: #e6e6e6}" +
	                   " .arrivalTableRouteNumberHeader {" + 
	                   		"color: #434343; " +
	                   		"font-family: \"Helvetica Neue\",Arial,Helvetica,sans-serif; " +
	                   		"font-size: 13px;  " + 
	                   		"font-weight: 700; " + 
	                   		"font-family: tahoma,verdana; " +
	                   		"border-left: 1px dotted gray; " + 
	                   		"border-right: 1px dotted gray; " + 
	                   		"border-bottom: 1px dotted gray; " +
	                   		"padding-left: 3px;  " +
	                   		"background: #F1F1F1; " +
	                   		"text-align: center; " +
	                   		"width: 15%; " +
	                   "}" +
	                   " .arrivalTableStopNameHeader {" +
	                  		"color: #434343; " +
	                  		"font-family: \"Helvetica Neue\",Arial,Helvetica,sans-serif; " +
	                  		"font-size: 13px; " +
	                  		"font-weight: 700; " +
	                  		"font-family: tahoma,verdana;  " +
	                  		"border-right: 1px dotted gray; " +
	                  		"border-bottom: 1px dotted gray; " +
	                  		"padding-left: 3px; " +
	                  		"background: #F1F1F1; " +
	                  		"text-align: center; " +
	                  		"width: 75%;" +
	                   "} " +
	                   " .arrivalTableArrivalTimeHeader {" +
	                  		" width: 10%; " +
	                  		"height: 26px; " + 
	                  		"color: #434343; " + 
	                  		"font-family: \"Helvetica Neue\",Arial,Helvetica,sans-serif; " +
	                  		"font-size: 13px; " + 
	                  		"border-right: 1px dotted gray; " + 
	                  		"border-bottom: 1px dotted gray; " +
	                  		"padding-left: 3px; " +
	                  		"background: #F1F1F1; " +
	                  		"align: left; font-weight: bold;" +
	                  " }" +
	                  " .arrivalTableRouteNumber{" +
	                  		"width: 15%; " +
	                  		"font-size:14px; " +
	                  		"border-left: 1px dotted gray; " +
	                  		"border-right: 1px dotted gray; " +
	                  		"border-bottom: 1px dotted gray; " +
	                  		"color: #434343; " +
	                  		"padding: 3px; " +
	                  		"align: left;" +
	                  "}" +
	                  " .arrivalTableStopName{ " +
	                  		"width: 75%; " +
	                  		"font-size:13px; " +
	                  		"border-right: 1px dotted gray; " +
	                  		"border-bottom: 1px dotted gray; " +
	                  		"color: #434343; " +
	                  		"padding: 3px; " +
	                  		"text-align: left; " +
	                  		"font-family: tahoma,verdana;" +
	                  "}" +
	                  " .arrivalTableArrivalTime{ " +
	                  		"width: 10%; " +
	                  		"font-size:14px; " +
	                  		"border-right: 1px dotted gray; " +
	                  		"border-bottom: 1px dotted gray; " +
	                  		"color: #434343; " +
	                  		"padding: 3px; " +
	                  		"align: left; " +
	                  "}" +
	                  " .arrivalTimesInnerTable{" +
	                  		" width: 100%;" +
	                  		" margin:0px;" +
	                  "}" +
	                  " .arrivalTimesTable { " +
	                  		"width: 100% !important;" +
	                  "}" +
	                  " .arrivalTimesScrol{" +
	                  		"background-color: #FFFFFF;" +
	                  "}" +
	                  "</style></head><body>" + table + "</body></html>";
	}// end of generateHTML function
	
	// private method to check whether Internet is connected or not?
	private boolean isNetworkAvailable() {
	    // Returns true only when an active network exists and reports itself connected; a null
	    // active network gives false.
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
		
	// class AsyncTask responsible for reading the arrival board table html of the stop
		class LoadBoard extends AsyncTask<String, String, String> {
			
			/**
			 * Runs on the UI thread before the request, so the dialog is visible for the whole
			 * download.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mDialog = new ProgressDialog(BoardInfoFinalActivity.this);
				mDialog.setMessage(getString(R.string.loading));
				// Non-cancelable, so the dialog stays until onPostExecute or onCancelled dismisses
				// it.
				mDialog.setCancelable(false);
				mDialog.setIndeterminate(true);
				mDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				StringBuilder sb = new StringBuilder();
				try {
					HttpParams httpParams = new BasicHttpParams();
					// Connect and read timeouts use the same ProjectUtils value, so a stalled
					// server ends in an IOException, caught below, instead of blocking the task.
					HttpConnectionParams.setConnectionTimeout(httpParams,
							ProjectUtils.HTTP_REQUEST_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
					HttpClient client = new DefaultHttpClient(httpParams);
					HttpGet request = new HttpGet();
					// Characters that are invalid in a URI make this throw URISyntaxException,
					// which cancels the task.
					request.setURI(new URI(getString(R.string.stops_link) + stopId));
					HttpResponse response = client.execute(request);

					InputStream inputStream = response.getEntity().getContent();

					// The body is decoded as UTF-8 whatever charset the response declares.
					BufferedReader buf = new BufferedReader(new InputStreamReader(
							inputStream, "UTF-8"));

					// For any status other than 200 the body is not read and sb stays empty, so an
					// empty page is built and shown.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String s = null;
						// Reads to the end of the stream; lines are joined without separators.
						while ((s = buf.readLine()) != null) {
							sb.append(s);
						}
					}
					buf.close();
					inputStream.close();
				} catch (URISyntaxException e) {
					e.printStackTrace();
					// After cancel(true) the framework calls onCancelled instead of onPostExecute,
					// which dismisses the dialog and reports the failure.
					this.cancel(true);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					this.cancel(true);
				} catch (IOException e) {
					e.printStackTrace();
					this.cancel(true);
				}
				// Also runs after a caught exception; html is then rebuilt from an empty buffer,
				// but a cancelled task skips onPostExecute, so it is not displayed.
				generateHTML(sb.toString());
				// The result is not used; the page reaches onPostExecute through the html field.
				return null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Called on the UI thread instead of onPostExecute once cancel(true) has run.
				new CallAlert(BoardInfoFinalActivity.this, getString(R.string.could_not_reach_server),
						getString(R.string.close)).info();
				mDialog.dismiss();
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				myWebView = (WebView) findViewById(R.id.boardWebView);
				// A plain WebViewClient keeps link navigation inside this WebView instead of
				// handing it to a browser.
				myWebView.setWebViewClient(new WebViewClient());
				// loadData reads its data as percent-encoded, so the page is encoded first;
				// URLEncoder writes spaces as '+', which loadData would show literally, so they
				// are turned back into spaces, while a real '+' was already encoded as %2B: "a
				// b+c" becomes "a+b%2Bc", then "a b%2Bc".
				myWebView.loadData(URLEncoder.encode(html).replaceAll("\\+", " "),"text/html; charset=UTF-8", null);
				mDialog.dismiss();
			}	
		}// end of reading class
}
