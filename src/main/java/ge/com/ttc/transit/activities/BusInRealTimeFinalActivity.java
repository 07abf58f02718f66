/*
 * Shows the live scheme of one route in one direction. The launching Intent carries
 * "routeId-direction" and the route label, which fill the route number and its two end stops. A
 * BusInRealTimeAsyncTask requests realtime_link with routeNumber and forward parameters, joins the
 * response lines and wraps them with generateHtml. The page goes into the html field for
 * onPostExecute to load into a JavaScript-enabled WebView. Both the first load and each refresh
 * first check for a connected network, and any failure cancels the task so onCancelled shows an
 * alert.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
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
import ge.com.ttc.transit.db.enums.ImagesEnum;
import ge.com.ttc.transit.utils.ProjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BusInRealTimeFinalActivity extends Activity{
	
	private WebView myWebView;
	private String html;
	private String routeId;
	/**
	 * Sent as the forward query parameter; BusInRealtimeActivity passes 1 for direction "a" and 0
	 * otherwise.
	 */
	private int direction;
	private ProgressDialog mDialog;
	/**
	 * onCancelled cancels it only when it is non-null; nothing in this class assigns it.
	 */
	private Timer timer;
	private Button refreshButton;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_in_realtime_final_layout);

		Intent intent = getIntent();
		// Expects "route-direction": "37-1" gives routeId "37" and direction 1; the route id must
		// not contain a hyphen, and a non-numeric second part makes Integer.valueOf throw.
		String[] extra = intent.getStringExtra("routeId").split("-");
		String routeName = intent.getStringExtra("route");
		routeId = extra[0];
		direction = Integer.valueOf(extra[1]);
		
		TextView line = (TextView) findViewById(R.id.textRouteNum);
		TextView routeOne = (TextView) findViewById(R.id.textRouteOne);
		TextView routeTwo = (TextView) findViewById(R.id.textRouteTwo);
		refreshButton = (Button) findViewById(R.id.idRefreshBusinRealTimeButton);
		if (isNetworkAvailable()) {
			new BusInRealTimeAsyncTask().execute("");
		} else {
			new CallAlert(this, getString(R.string.no_network),
					getString(R.string.close)).info();
		}
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same connectivity check as the first load, so refresh with no network only shows
				// the alert.
				if (isNetworkAvailable()) {
					new BusInRealTimeAsyncTask().execute("");
				} else {
					new CallAlert(BusInRealTimeFinalActivity.this, getString(R.string.no_network),
							getString(R.string.close)).info();
				}
			}
		});

		line.setText(routeId);
		// The label is the route id, a space and the name, e.g. "37 Central - Airport"; ends[0] is
		// "37 Central", indexOf(' ', 1) finds the space after "37", so routeOne shows "Central"
		// and routeTwo "Airport". A label without " - " makes ends[1] throw.
		String[] ends = routeName.split(" - ");
		routeOne.setText(ends[0].substring(ends[0].indexOf(' ', 1) + 1));
		routeTwo.setText(ends[1]);
	}
	
	// function, which makes html (WebView) from given table
	private void generateHtml(String table) {
		StringBuffer sb = new StringBuffer();

		// The script comes after the body, so the table exists when it runs. It points each img
		// whose src contains empty.png, full.png, footer.png or header.png at the matching
		// ImagesEnum name. It also turns each schemeTableStopName cell into plain text from its
		// title attribute, dropping the onclick and title.
		sb.append("<html><head><style>")
				.append(".schemeTableStopName {").append("color: #434343;")
				.append("cursor: pointer;")
				.append("font-family: tahoma,verdana;").append("font-size: 11px;")
				.append("text-align: left;").append("}")
				.append(".schemeTable {").append("cellspacing: 0px;")
				.append("cellpadding: 0px;").append("} ")
				.append("body{background-color: #E6E6E6}").append("</style></head><body>")
				.append(table)
				.append("</body>")
				.append("<script>")
				.append("var img = document.getElementsByTagName('img');")
				.append(" for (var i=0; i<img.length; i++){")
				.append("if(img[i].getAttribute('src').indexOf('empty.png')"
						+ "!=-1){img[i].setAttribute('src','")
				.append(ImagesEnum.EMPTY.getName())
				.append("');} if(img[i].getAttribute('src').indexOf('full.png')"
						+ "!=-1){img[i].setAttribute('src','")
						.append(ImagesEnum.FULL.getName())
				.append("');} if(img[i].getAttribute('src').indexOf('footer.png')"
						+ "!=-1){img[i].setAttribute('src','")
						.append(ImagesEnum.FOOTER.getName())
				.append("');} if(img[i].getAttribute('src').indexOf('header.png')"
						+ "!=-1){img[i].setAttribute('src','")
						.append(ImagesEnum.HEADER.getName())
						.append("')}}")
				.append("var td = document.getElementsByClassName('schemeTableStopName');")
				.append(" for(var i=0; i<td.length; i++){")
				.append("td[i].removeAttribute('onclick');")
				.append(" td[i].innerText = td[i].getAttribute('title');")
				.append("td[i].removeAttribute('title');")
				.append("}")
				.append("</script></html>");
		System.out.println(sb.toString());

		// Read later by onPostExecute on the UI thread.
		html = sb.toString();

	}
	
	/** Method which performs on click Back pressed **/
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True only with an active network that reports itself connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	

	class BusInRealTimeAsyncTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = new ProgressDialog(BusInRealTimeFinalActivity.this);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.setIndeterminate(true);
			mDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			StringBuilder sb = new StringBuilder();
			try {
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						ProjectUtils.HTTP_REQUEST_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpGet request = new HttpGet();
				// The query is plain concatenation, e.g. "routeNumber=37&forward=1" after the
				// realtime_link prefix.
				request.setURI(new URI(getString(R.string.realtime_link) + "routeNumber=" + routeId + "&forward=" + direction));
				HttpResponse response = client.execute(request);

				InputStream inputStream = response.getEntity().getContent();

				BufferedReader buf = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));

				// Any status other than 200 cancels the task, so onCancelled reports the server as
				// unreachable.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					String s = null;
					// Reads to the end of the stream; lines are concatenated without newlines.
					while ((s = buf.readLine()) != null) {
						sb.append(s);
					}
				} else {
					this.cancel(true);
				}
				buf.close();
				inputStream.close();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				this.cancel(true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				this.cancel(true);
			} catch (IOException e) {
				e.printStackTrace();
				this.cancel(true);
			}
			// Also runs after cancellation; html is rebuilt but not shown, since a cancelled task
			// skips onPostExecute.
			generateHtml(sb.toString());
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			new CallAlert(BusInRealTimeFinalActivity.this,
					getString(R.string.could_not_reach_server),
					getString(R.string.close)).info();
			mDialog.dismiss();
			// timer may be null, so it is checked before cancelling.
			if (timer != null) {
				timer.cancel();
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			myWebView = (WebView) findViewById(R.id.busInRealtimeWebView);
			myWebView.setWebViewClient(new WebViewClient());
			// Needed for the script appended by generateHtml to run.
			myWebView.getSettings().setJavaScriptEnabled(true);
			// Spaces that URLEncoder wrote as '+' are restored so loadData shows them as spaces; a
			// literal '+' stays encoded as %2B.
			myWebView.loadData(
					URLEncoder.encode(html).replaceAll("\\+", " "),
					"text/html; charset=UTF-8", null);

			mDialog.dismiss();
		}
	}

}
