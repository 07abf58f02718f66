/*
 * Shows an info page in a WebView with JavaScript on, preferring an HTML file unpacked into the
 * app's data folder and falling back to the copy bundled in assets. The localization string picks
 * the English or the other page. Scripts in the page reach JavaScriptInterface under the name
 * "handler" to dial a number, open a link, open Facebook, write an email or open the schedule
 * screen. Links followed inside the page are caught by the WebViewClient and passed to open().
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.enums.DatabaseEnum;

import java.io.File;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class InfoWithWebviewActivity extends Activity {

	private WebView webView;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_with_webview);
		
		webView = (WebView) findViewById(R.id.idInfoWebView);
		// JavaScript must be on for the page's scripts to call the handler object.
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A followed link opens in the browser, so only the info page itself reaches the handler.
                new JavaScriptInterface(InfoWithWebviewActivity.this).open(url);
                // Returning true stops the WebView from loading the URL itself.
                return true;
            }
        });
		// Page scripts call these methods by this name, for example handler.call with a number.
		webView.addJavascriptInterface(new JavaScriptInterface(this), "handler");
		
		
		// "eng" selects info-en.html; any other value selects info.html.
		if(this.getString(R.string.localization).equals("eng")){
			File file = new File(this.getApplicationContext().getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName() + "info-en.html");
	    	// A downloaded copy in the data folder takes precedence over the asset bundled with
	    	// the app.
	    	if(file.exists()){
	    		this.webView.loadUrl("file:///"+this.getApplicationContext().getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName() + "info-en.html");
	    	} else {
	    		this.webView.loadUrl("file:///android_asset/info-en.html"); 
	    	}
		} else {
			File file = new File(this.getApplicationContext().getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName() + "info.html");
	    	if(file.exists()){
	    		this.webView.loadUrl("file:///"+this.getApplicationContext().getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName() + "info.html");
	    	} else {
	    		this.webView.loadUrl("file:///android_asset/info.html"); 
	    	}		
		}
	     		
	}
    
    // Only methods marked @JavascriptInterface can be called from the page.
    public class JavaScriptInterface
    {
        private Activity activity;

        public JavaScriptInterface(Activity activity) 
        {
            this.activity = activity;
        }

        @JavascriptInterface
        public void call(String number)
        {
            try 
            {
                // ACTION_CALL dials at once instead of opening the dialer; a missing handling
                // activity is only logged.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + number));
                startActivity(callIntent);
            } 
            catch (ActivityNotFoundException activityException) 
            {
                 Log.e("Calling a Phone Number", "Call failed", activityException);
            }
        }
        
        @JavascriptInterface
        public void open(String url)
        {
        	String link = url;
        	if(!url.startsWith("http://") && !url.startsWith("https://")){
        		link = "http://"+url;
        	}
        	
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		    // A chooser lets the user pick which app opens the link.
		    startActivity(Intent.createChooser(browserIntent, getString(R.string.choose_action_using)));
        }
        
        @JavascriptInterface
        public void openFb(String url)
        {
        	Intent facebookIntent;
        	try {
        	    // getPackageInfo throws when the Facebook app is not installed, so the catch opens
        	    // the given url instead.
        	    InfoWithWebviewActivity.this.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
        	    String facebookUrl = "fb://page/100000000000000"; // fb://profile for facebook, fb://page for fanpage
        	    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        	} catch (Exception e) {
        	    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	}

        	startActivity(Intent.createChooser(facebookIntent, getString(R.string.choose_action_using)));
        }
        
        @JavascriptInterface
        public void sendEmail(String mail)
        {
        	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mail});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // The message/rfc822 type limits the chooser to mail apps; subject and body start
            // empty.
            emailIntent.setType("message/rfc822");
            InfoWithWebviewActivity.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_client)));
        }
        
        @JavascriptInterface
        public void loadTimetableActivity()
        {
        	// Opens ScheduleActivity on top, leaving this page on the back stack.
        	Intent intent = new Intent(InfoWithWebviewActivity.this, ScheduleActivity.class);
        	InfoWithWebviewActivity.this.startActivity(intent);
        }
    }
}
