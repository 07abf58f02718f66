/*
 * Lets the user check a server for a newer transit database and, if there is one, download it as a
 * zip archive and unpack it into the app's files directory. A click on the download button checks
 * the network and starts CheckForNewVersion. That task's onPostExecute starts DownloadFileFromURL,
 * whose onPostExecute starts Unzipper, so each step runs only after the previous one succeeds. The
 * tasks share state through the activity's fields: the version flag and number, the byte counters,
 * the dialogs, the notification builder and allowBack, which blocks the back key while the
 * download runs. A second button switches the interface language, stores the choice in
 * InternalDatabase and applies it to the app's resources.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.compression.MyMultipleFileZip;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.db.InternalDatabase;
import ge.com.ttc.transit.db.enums.DatabaseEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class DatabaseDownloader extends Activity {

	ImageView my_image;

	/**
	 * Horizontal progress dialog built by onCreateDialog for progress_bar_type and moved by the
	 * download task's onProgressUpdate.
	 */
	private ProgressDialog pDialog;
	/**
	 * Indeterminate spinner used by both CheckForNewVersion and Unzipper; each onPreExecute
	 * replaces it, so it holds whichever of the two ran last.
	 */
	private ProgressDialog mDialog;

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for
	 * this value.
	 */
	public static final int progress_bar_type = 0;

    private static String file_url;
    private static String check_url;
    /**
     * Local name of the downloaded archive; Unzipper rebuilds the same path from ZIP_NAME, so the
     * two must match.
     */
    private String fileName = DatabaseEnum.ZIP_NAME.getName();
    /**
     * Set to true by CheckForNewVersion when the server reports a higher version, then read in its
     * onPostExecute to decide whether to download.
     */
    private boolean new_version = false;
    /**
     * Bytes read so far, written on the download thread and read on the UI thread by
     * onProgressUpdate for the notification text.
     */
    private long total;
    /**
     * Content length from the server, or -1 when URLConnection does not know it; progress falls
     * back to 0% then.
     */
    private long lenghtOfFile;
    /**
     * Server version, appended to file_url to name the archive to fetch.
     */
    private int databaseVersion;
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    private Button button, changeLanguageButton;
    private DatabaseHelper db;
    private InternalDatabase intDb;
    
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    
    /**
     * False while the download runs, so onBackPressed does nothing until onPostExecute or
     * onCancelled sets it back.
     */
    private boolean allowBack = true;
    
    /**
     * Either "default" or "ge"; static, so it keeps the last choice while the process lives.
     */
    private static String locale = "default";
     
	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.download_layout);
            button = (Button) findViewById(R.id.download_button);
            intDb = new InternalDatabase(getApplicationContext());
            try {
            	// On first run no language is stored yet, so the current value is saved; later
            	// runs load the stored one.
            	String lan = intDb.getLanguage();
            	if(lan == null) {
            		intDb.insertLanguage(locale);	
            	} else {
            		locale = lan;
            	}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            
            
            
            // notfication
            mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification's content intent wraps an empty Intent.
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getActivity(
            		getBaseContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
            // The builder is kept in a field because DownloadFileFromURL changes its progress and
            // text and reposts it under notification id 0.
            this.mBuilder = new NotificationCompat.Builder(this);
            this.mBuilder
            .setContentTitle(getString(R.string.progress_dialog_message_prefix_downloading))
            .setContentText(getString(R.string.progress_dialog_title_downloading))
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pIntent);
            // end notification
            
            file_url = DatabaseEnum.DB_DOWNLOAD.getName();
            
            button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                    	// A fresh DatabaseHelper on each click; CheckForNewVersion reads the local
                    	// version from it on its background thread.
                    	db = new DatabaseHelper(getApplicationContext());
                    	
						try {
							
                    		check_url = DatabaseEnum.DB_CHECK.getName();
                            // Without an active connection no task starts and only an alert is
                            // shown.
                            if(isNetworkAvailable()) {
                            	new CheckForNewVersion().execute(check_url);
                            } else {
                                String message = getString(R.string.no_network);
                                new CallAlert(DatabaseDownloader.this,
                                    message, getString(R.string.close)).info();
                            }						
						} catch (Throwable e) {
							e.getMessage();
							
							// The catch repeats the same network check and either starts the
							// version check or shows the alert.
							if(isNetworkAvailable()) {
								new CheckForNewVersion().execute(check_url);
                            } else {
                                String message = getString(R.string.no_network);
                                new CallAlert(DatabaseDownloader.this,
                                        message, getString(R.string.close)).info();
                            }				
						}
                    }
            });
            
            changeLanguageButton = (Button) findViewById(R.id.idChangeLanguageButton);
            changeLanguageButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	// Toggles between the two values, so each click flips the language.
                	if(locale.equals("default")){
                		locale = "ge";
                	} else {
                		locale = "default";
                	}
            		try {
						// Saves the choice first, then changes the locale of the application
						// resources so later getString calls use it.
						intDb.insertLanguage(locale);
						Resources res = getApplicationContext().getResources();
                        // Change locale settings in the app.
                        DisplayMetrics dm = res.getDisplayMetrics();
                        Configuration conf = res.getConfiguration();
                        conf.locale = new Locale(locale);
                        res.updateConfiguration(conf, dm);
                        // Only the two button labels are reloaded here; other text on screen keeps
                        // the old language.
                        refresh();						
            		} catch (Exception e) {
						e.printStackTrace();
					}
                }
        });
    }
	
	/**
     * Showing Dialog
     * */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The maximum of 100 matches the percentage strings the download task publishes.
        case progress_bar_type: // we set this to 0
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.progress_dialog_message_prefix_downloading));
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The user cannot dismiss it; only the download task's onPostExecute or onCancelled
            // closes it.
            pDialog.setCancelable(false);
            pDialog.show();
            return pDialog;
        default:
            return null;
        }
    }

    @Override
    public void onBackPressed(){
    	// Back is ignored during a download; otherwise it opens TableActivity and finishes this
    	// activity.
    	if(allowBack){
	        Intent intent = new Intent(this, TableActivity.class);
	        finish();
	        startActivity(intent);
    	} 
   }
    
	private void refresh() {
		changeLanguageButton.setText(getString(R.string.select_language_button));
        button.setText(getString(R.string.download));
	}
	
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        if (networkInfo != null && networkInfo.isConnected()) return true;
        else return false;
    }
    
    /**
     * Check for new version of database
     * */
    class CheckForNewVersion extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is visible while the
            // server is asked.
            super.onPreExecute();
            mDialog = new ProgressDialog(DatabaseDownloader.this);
            mDialog.setMessage(getString(R.string.checking_for_new_version));
            mDialog.setCancelable(false);
            mDialog.setIndeterminate(true);
            mDialog.show();
        }

        /**
         * Reading the latest database version in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            // The whole response is joined without line breaks, so a body of "12" and a newline
            // becomes "12".
            try {
                String value = "";
            	URL url = new URL(f_url[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            	String str;
            	
            	while ((str = in.readLine()) != null) {
            		value += str;
            	}
            	in.close();
            	
            	// Stays -1 when the local version cannot be read, so any non-negative server
            	// version counts as newer.
            	int version = -1;
            	try {
					version = db.getCurrentDatabaseVersion();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            	// Server "12" with local 10 sets new_version and databaseVersion 12; an equal or
            	// lower value leaves the flag unset, and onPostExecute reports the database is up
            	// to date.
            	if(value.length() > 0 && Integer.valueOf(value) > version){
            		if(Integer.valueOf(value) > version){
            			new_version = true;
	            		databaseVersion = Integer.valueOf(value);
            		}
            	} else if (value.length() == 0) {
            		// An empty reply cancels the task, so onCancelled shows the
            		// could-not-reach-server alert instead of onPostExecute.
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
            
        	// The result is unused; the outcome travels through new_version and databaseVersion.
        	return null;
       }

        /**
         * After completing background task **
         * */
       @Override
       protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mDialog.dismiss();
            // start downloading the new database
            if(new_version) {
            	// The application context is handed over so the download task can resolve the
            	// files directory.
            	new DownloadFileFromURL(getApplicationContext()).execute(file_url + databaseVersion + ".zip");
            	
            } else {
            	String message = getString(R.string.database_up_to_date);
                new CallAlert(DatabaseDownloader.this,
                        message, getString(R.string.close)).info();
            }
       }
       @SuppressLint("ShowToast")
	@Override
	protected void onCancelled(String s) {
		   // Runs instead of onPostExecute after cancel(true) in doInBackground.
		   mDialog.dismiss();
		   String message = getString(R.string.could_not_reach_server);
           new CallAlert(DatabaseDownloader.this,
                   message, getString(R.string.close)).info();
 	   }
       
    }
    
    /*Downloads the database archive and shows the progress in a notification*/
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

    	/**
    	 * Used only to locate the files directory for the archive path.
    	 */
    	private Context context;
    	
    	/**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog calls onCreateDialog with this id, which builds the progress dialog.
            showDialog(progress_bar_type);
            
            /*NOTIFICATION*/
    		mBuilder.setProgress(100, 0, false);
			// Every update uses id 0, so each notify replaces the previous notification instead of
			// adding one.
			mNotifyManager.notify(0, mBuilder.build());
			/*END NOTIFICATION*/
			
			allowBack = false;
        }
    	
		public DownloadFileFromURL(Context ctx){
    		this.context = ctx;
    	}
    
    	/**
         * Downloading file in background thread
         * */
       @Override
       protected String doInBackground(String... f_url) {
    	   File file = null;
    	   try {
	           URL url = new URL(f_url[0]);
	           URLConnection conection = url.openConnection();
	           // Turns off caches so the archive is fetched from the server.
	           conection.setUseCaches(false);
	           
	           // getting file length
	           lenghtOfFile = conection.getContentLength();
	
	           // Path is files directory + DB_ZIP_LOCATION + fileName, the same path Unzipper
	           // opens and then deletes.
	           file = new File(context.getFilesDir() + DatabaseEnum.DB_ZIP_LOCATION.getName() + fileName);
	           InputStream input = new BufferedInputStream(conection.getInputStream(),
	            	DOWNLOAD_BUFFER_SIZE);
	           // Creates any missing folders; an existing archive is truncated when
	           // FileOutputStream opens it.
	           file.getParentFile().mkdirs();
	           if(!file.exists())
	           		file.createNewFile();
	           FileOutputStream fileStream = new FileOutputStream(file);
	           BufferedOutputStream output = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);
	           
	           // read buffer
	           byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
	
	           total = 0;
	           int count;
	
	           // Reads until end of stream or until the task is cancelled.
	           while (!isCancelled() && (count = input.read(data)) != -1) {
	            	// The percentage is computed in long, so large files do not overflow: total
	            	// 50000 of 200000 bytes gives 25; an unknown length of -1 gives 0.
	            	total += count;
	            	// publishing the progress....
	            	// After this onProgressUpdate will be called
	            	publishProgress(""+(lenghtOfFile > 0 ? (int)((total*100)/lenghtOfFile) : 0));
	            	// writing data to file
	            	output.write(data, 0, count);
	            	// Waits 5 ms after each chunk of up to 4096 bytes.
	            	Thread.sleep(5);
	           }
	
	           // flushing output
	           output.flush();
	
	           // closing streams
	           fileStream.close();
	           output.close();
	           input.close();
    	} 
    	catch (Exception e) {
               // Any failure logs and cancels, so onCancelled runs instead of onPostExecute and
               // Unzipper is never started.
               Log.e("Error: ", e.getMessage());
               cancel(true);
        }
    	// A cancelled download removes the partly written archive.
    	if(isCancelled() && file.exists())
     		file.delete();
    	
       return null;
       }

       /**
        * After a failed download, on the UI thread
        * */
       @Override
       protected void onCancelled(String s) {
               // Mirrors onPostExecute: closes the dialog, re-enables back and turns the
               // notification into an error without a progress bar.
               dismissDialog(progress_bar_type);
               allowBack = true;
               
               // setProgress(0, 0, false) removes the bar from the notification.
               mBuilder.setContentText(getString(R.string.error_message_general)).setProgress(0, 0, false);
   			   mNotifyManager.notify(0, mBuilder.build());
               
               
        	   String message = getString(R.string.could_not_reach_server);
               new CallAlert(DatabaseDownloader.this,
            		   message, getString(R.string.close)).info();
       }

       /**
        * Updating progress bar
        * */
       @Override
       protected void onProgressUpdate(String... progress) {
           // setting progress percentage
           pDialog.setProgress(Integer.parseInt(progress[0]));
           
           // The same percentage drives the dialog and the notification; the text shows kilobytes,
           // so 51200 of 204800 bytes reads "50/200".
           mBuilder.setProgress(100, Integer.valueOf(progress[0]), false);
           mBuilder.setContentText(getString(R.string.progress_dialog_title_downloading) + " " + total/1024 + "/" + lenghtOfFile/1024);
           mNotifyManager.notify(0, mBuilder.build());
      }

       /**
        * After completing background task
        * Dismiss the progress dialog
        * **/
       @Override
       protected void onPostExecute(String file_url) {
            // dismiss the dialog 
            // after the file was downloaded
            dismissDialog(progress_bar_type);
            // Back is allowed again before unpacking starts.
            allowBack = true;
	           /*NOTIFICATION*/
	           mBuilder.setContentText(getString(R.string.user_message_download_complete)).setProgress(0, 0, false);
	   		   mNotifyManager.notify(0, mBuilder.build());
	   		/*END NOTIFICATION*/
	            new Unzipper(getApplicationContext()).execute("");
       }
    }
    
    /**
     * Unpacks the downloaded archive into the data folder, deletes the archive and tells the user
     * the update is complete.
     */
    class Unzipper extends AsyncTask<String, String, String> {

    	private Context context;
    	
		public Unzipper(Context applicationContext) {
			this.context = applicationContext;
		}
		
		/**
         * Before starting background thread
         * Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(DatabaseDownloader.this);
            mDialog.setMessage(getString(R.string.unzippingFiles));
            mDialog.setCancelable(false);
            mDialog.setIndeterminate(true);
            mDialog.show();
        }
        
		@Override
		protected String doInBackground(String... params) {
			
			// The target folder is files directory + DATA_FILES_LOCATION, the same folder
			// InfoWithWebviewActivity loads its HTML pages from.
			MyMultipleFileZip zp = new MyMultipleFileZip(
					context.getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName());
			
			try {				
				zp.unzipFile(context.getFilesDir() + 
						DatabaseEnum.DB_ZIP_LOCATION.getName() + DatabaseEnum.ZIP_NAME.getName());
				
				// The archive is deleted only after unzipFile returns normally; on an exception it
				// stays and the task is cancelled.
				File f = new File(getApplicationContext().getFilesDir() + 
						DatabaseEnum.DB_ZIP_LOCATION.getName() + DatabaseEnum.ZIP_NAME.getName());
				f.delete();
				
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled(String res) {
			// Cancelled path: closes the spinner and shows the general error alert.
			mDialog.dismiss();
			new CallAlert(DatabaseDownloader.this,
					getString(R.string.error_message_general), getString(R.string.close)).info();
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String res){
            super.onPostExecute(res);
            mDialog.dismiss();
            AlertDialog.Builder alertDialogBuilder;
            try {
            	// The themed constructor is missing on older platforms; NoSuchMethodError there
            	// falls back to the plain builder.
            	alertDialogBuilder = new AlertDialog.Builder(DatabaseDownloader.this,R.style.CustomDialogTheme);
            } catch (NoSuchMethodError e) {
            	Log.e("API", "Older SDK, using old Builder");
            	alertDialogBuilder = new AlertDialog.Builder(DatabaseDownloader.this);
            }
    		       alertDialogBuilder
    				.setMessage(getString(R.string.user_message_download_complete))
    				.setCancelable(true);
          
    		       alertDialogBuilder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    					// Pressing OK closes the dialog and finishes this activity.
    					finish();
    				}
    			});
                  AlertDialog alertDialog = alertDialogBuilder.create();
                  // show it
                  alertDialog.show();
    	}           
       }
}
