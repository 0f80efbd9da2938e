/*
 * Main screen of the quiz app: on creation it fills static QuizSettings fields, loads a banner ad,
 * shows the app name on two title lines and starts a background loop that polls a server for
 * results. The buttons open other activities, with the category chooser told which screen to open
 * next. updateDatabase downloads a sectioned text file through DownloadConfigAsyncTask, rebuilds
 * the tables and inserts categories, then DownloadAsyncTask fetches each quiz image and inserts
 * the quiz records while a progress dialog is shown. DownloadResultsAsyncTask calls
 * downloadAndUpdateResults whenever enough hours have passed since the last success and the last
 * failure. Both flows share the quizRecordDAO field, and each opens and closes it around its own
 * work.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

import mk.itzone.util.CategoryRecordForInsert;
import mk.itzone.util.NetworkStateReceiver;
import mk.itzone.util.QuizDatabaseForInsert;
import mk.itzone.util.QuizRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizRecordForInsert;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity { 
	
	protected AdView adView;
	protected TextView text1;
	protected TextView text2;
	/**
	 * Shared by the results loop and the database rebuild; updateDatabase replaces it with a new
	 * instance before rebuilding.
	 */
	QuizRecordDAO quizRecordDAO;
	/**
	 * Created in DownloadAsyncTask.onPreExecute, advanced from its background loop and dismissed
	 * in onPostExecute.
	 */
	ProgressDialog progressBar;
	
	/**
	 * Set by startUpdateResultsTimer and kept so onDestroy can cancel the polling loop.
	 */
	DownloadResultsAsyncTask downloadResultsAsyncTask;
	
	
	
	/**
	 * Click on start button
	 * @param v
	 */
	public void onStartClick(View v) {
		
		Intent intent = new Intent(this, CategoryChooserActivity.class);
		// Same chooser as onGalleryClick; only the nextActivity extra differs, "QuizActivity" here
		// and "GalleryActivity" there.
		intent.putExtra("nextActivity", "QuizActivity");
		startActivity(intent);
	}
	
	/** Called when leaving the activity */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
		if (downloadResultsAsyncTask != null) {
			// cancel(true) makes isCancelled return true, which ends the polling loop in
			// DownloadResultsAsyncTask at its next check.
			downloadResultsAsyncTask.cancel(true);
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// init must run first: it binds text1 and text2, used below, and sets
		// QuizSettings.UNIQUE_DEVICE_KEY, which the results URL reads.
		init();
		quizRecordDAO = new QuizRecordDAO(this);
		quizRecordDAO.copyInitialDataIFNotExistsOrUpdated();
		// split the app name at the first space into the two title lines
		String appname = getResources().getString(R.string.app_name);
		// Example: for "Quiz Zone" text1 gets "Quiz" and text2 gets " Zone", keeping the space
		// because the second substring starts at the space's index.
		String text1String = appname.substring(0, appname.indexOf(" "));
		String text2String = appname.substring(appname.indexOf(" "), appname.length());
		text1.setText(text1String);
		text2.setText(text2String);
		startUpdateResultsTimer();
	}
	
	protected void init() {
		try {
			// Version and package name are stored in static QuizSettings fields; if the package
			// lookup fails, it only logs and the earlier values remain.
			QuizSettings.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			QuizSettings.APP_PACKAGE_NAME = getPackageName();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			QuizSettings.UNIQUE_DEVICE_KEY = QuizUtil.getUnique_Quiz_key(this);
			// The current default is passed as the fallback, so the stored interval replaces it
			// only when the session holds one; any exception leaves the device key and the
			// interval as they were.
			QuizSettings.RESULTLS_GET_HOURS_INTERVAL = 
					QuizUtil.getSessionIntValue(this, 
							QuizSettings.SESSION_KEY_RESULTLS_GET_HOURS_INTERVAL, 
							QuizSettings.RESULTLS_GET_HOURS_INTERVAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		QuizSettings.QUIZ_ITEM_COLUMN_NAME = getResources().getString(R.string.table_quiz_column_name);	
		adView = (AdView) findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);
		adView.loadAd(new AdRequest.Builder().build());
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
	}
		
	public void onRateItClick(View view){
		 // The market URI opens the store listing for this package; if no activity can handle it,
		 // the exception is swallowed and the click does nothing.
		 Uri uri = Uri.parse("market://details?id=" + getPackageName());
		    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    try {
		        startActivity(goToMarket);
		    } catch (ActivityNotFoundException e) {
		    }

	}
	
	
	public void onGalleryClick(View view){
		Intent intent = new Intent(this, CategoryChooserActivity.class);
		intent.putExtra("nextActivity", "GalleryActivity");
		startActivity(intent);
	}
	
	public void onMultiplayerClick(View view){
	  	Intent intent = new Intent(this, MultiplayerActivity.class);
	  	intent.putExtra("nextActivity", "QuizActivity");
	  	startActivity(intent);
	}
	
	public void onResultsClick(View view){
	  	Intent intent = new Intent(this, ResultsActivity.class);
	  	startActivity(intent);
	}
	
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();    
	    // A network that is still connecting already counts as online; no active network gives
	    // false.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    	Log.i(QuizSettings.APP_NAME, "Network is UP"); 
	        return true;
	    }
	    Log.i(QuizSettings.APP_NAME, "Network is DOWN"); 
	    return false;
	}
	
	/**
	 * Counts attempts over the activity's lifetime. Since the check is "greater than" and the
	 * increment comes after it, DOWNLOAD_RESULTS_FROM_NET_MAX_COUNT + 1 attempts run: with a
	 * maximum of 3, counts 0 to 3 pass and later calls do nothing.
	 */
	int downloadResultsFromNetCount = 0;
	/**
	 * The success timestamp is written only when downloadResultsFromNet returns without throwing;
	 * any exception writes a failure timestamp instead. Both timestamps feed the hour checks in
	 * DownloadResultsAsyncTask, so either outcome restarts the wait.
	 */
	public void downloadAndUpdateResults(String url){
		if (downloadResultsFromNetCount>QuizSettings.DOWNLOAD_RESULTS_FROM_NET_MAX_COUNT){
			
		}else {
			downloadResultsFromNetCount++;
			quizRecordDAO.open();
			try {
				downloadResultsFromNet(
						url);
				QuizUtil.putSessionStringValue(this, 
						QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS, 
						QuizUtil.getStringFromDate(Calendar.getInstance()));
			} catch (Exception e) {
				Log.i(QuizSettings.APP_NAME, "setting fail"); 
				try {
					QuizUtil.putSessionStringValue(this, 
							QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_FAIL, 
							QuizUtil.getStringFromDate(Calendar.getInstance()));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Log.e(QuizSettings.APP_NAME, "Cannot read QuizResult " + e.getClass()+"->"+e.getMessage() );
			}finally{
				// Closed in finally, so the DAO is released after a failed download as well.
				quizRecordDAO.close();
			}
		}
	}
	
	public void startUpdateResultsTimer(){	
		downloadResultsAsyncTask = new DownloadResultsAsyncTask(this);
			try {
				// Every value is URL-encoded as UTF-8; points and seconds default to 0 and
				// last_update to LAST_GET_RESULTS_DEFAULT when the session lacks them. The URL is
				// built once, so every later poll in the loop sends the values read at this
				// moment.
				String url = QuizSettings.WEB_URL_UPDATE_RESULTS + "&quiz_app_id="
						+ URLEncoder.encode(this.getApplicationContext().getPackageName(),"UTF-8") + 
						"&keyvalue=" + URLEncoder.encode(QuizSettings.UNIQUE_DEVICE_KEY,"UTF-8") +
						"&username=" + URLEncoder.encode(
								QuizUtil.getSessionStringValue(this, 
										QuizSettings.SESSION_KEY_USERNAME, 
										""),"UTF-8")+
						"&points=" + URLEncoder.encode(
								String.valueOf(QuizUtil.getSessionIntValue(
										this, 
										QuizSettings.SESSION_KEY_RESULTLS_CURRENT_POINTS, 
										0)),"UTF-8")+
						"&seconds=" + URLEncoder.encode(
								String.valueOf(QuizUtil.getSessionIntValue(
										this, 
										QuizSettings.SESSION_KEY_RESULTLS_CURRENT_SECONDS, 
										0)),"UTF-8")+
						"&last_update=" + URLEncoder.encode(
								QuizUtil.getSessionStringValue(this, 
										QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS, 
										QuizSettings.LAST_GET_RESULTS_DEFAULT),"UTF-8");
				
				// Its own thread: the loop runs until cancelled and would hold the serial executor.
				downloadResultsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} catch (Exception e) {
				// If building the URL fails, the task is never started and no polling happens.
				Log.e(QuizSettings.APP_NAME, "Error downloading results delta " + e.getClass() + " " + e.getMessage());
			}  
	}
	
	/**
	 * Download new version of quiz settings and quiz database
	 * @param ctx
	 */
	public void updateDatabase(Context ctx){
		// Returns without changing anything when offline or when no parsed file is obtained, so
		// the existing tables stay until new data is in hand.
		if (!isOnline()) {
			return;
		}
		DownloadConfigAsyncTask downloadConfigAsyncTask = new DownloadConfigAsyncTask();
		QuizDatabaseForInsert quizDatabaseForInsert = null;
			try {
				// get() waits for the task's result, so this call returns only after the file is
				// fetched and parsed; any failure inside the task yields null.
				quizDatabaseForInsert=downloadConfigAsyncTask.execute(QuizSettings.WEB_URL_UPDATE_ADMIN_DATABASE +
						"&quiz_app_id="+
						URLEncoder.encode(this.getApplicationContext().getPackageName(),"UTF-8")).get();
			} catch (Exception e) {
				Log.e(QuizSettings.APP_NAME, "Error downloading delta " + e.getClass() + " " + e.getMessage());
			}
		if (quizDatabaseForInsert==null){
			return;
		}
		quizRecordDAO = new QuizRecordDAO(this);
		quizRecordDAO.open();
		// Dropping and recreating the tables makes the downloaded data replace the old data
		// entirely; categories are inserted here, quiz records in the background task.
		quizRecordDAO.dropTables();
		quizRecordDAO.createTables();
		for(int i=0;i<quizDatabaseForInsert.getCategoryRecordsForInsert().size();i++){
			
			CategoryRecordForInsert categoryRecordForInsert = 
					quizDatabaseForInsert.getCategoryRecordsForInsert().get(i);			
			quizRecordDAO.createCategoryRecord(categoryRecordForInsert);			
		}

		
		// The list is copied into an array because execute takes varargs of the task's parameter
		// type.
		QuizRecordForInsert[] quiztab = 
				new QuizRecordForInsert[quizDatabaseForInsert.getQuizRecordsForInsert().size()];
		for(int i=0;i<quiztab.length;i++ ){
			quiztab[i] = quizDatabaseForInsert.getQuizRecordsForInsert().get(i);
		}
		DownloadAsyncTask asyncTask = new DownloadAsyncTask(this);
		try {
			// Waiting on get() keeps the DAO open until every quiz record is inserted; it is
			// closed only after the count below.
			asyncTask.execute(quiztab).get();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (ExecutionException e1) {
			e1.printStackTrace();
		}
		List<QuizRecord> quizRecords = quizRecordDAO.getAllQuizRecords();
		Log.i(QuizSettings.APP_NAME, "Got " + quizRecords.size()+" records" );
		quizRecordDAO.close();

	}

	
	  // Downloads and parses the quiz database text file
	  public class DownloadConfigAsyncTask extends AsyncTask<String,Void,QuizDatabaseForInsert> {

	  
		protected QuizDatabaseForInsert doInBackground (String... params) {
			Log.i(QuizSettings.APP_NAME, "doInBackground"); 
			QuizDatabaseForInsert ret = null;
			try {
				// Any exception is logged and null is returned, which updateDatabase treats as
				// nothing to install.
				ret = downloadTextFile(params[0]);
			}catch (Exception e) {
				Log.i(QuizSettings.APP_NAME, "Cannot read Config " + e.getClass()+"->"+e.getMessage() );
			}
			return ret;
		}
	  }
	  
	  // DownloadAsyncTask
	  public class DownloadAsyncTask extends AsyncTask<QuizRecordForInsert,Void,Void> {
			
			/**
			 * Needed to build the ProgressDialog in onPreExecute.
			 */
			Context ctx;
			
			public DownloadAsyncTask(Context ctx) {
				this.ctx = ctx;
			}
			 
			
		protected void onPostExecute(Void result){
			// Sets the bar to full before dismissing, even if some images failed.
			progressBar.setProgress(100);  
	        progressBar.dismiss();
	        super.onPostExecute(result);
		}
		  
		@Override
		protected void onPreExecute() {
			// what to do before background task is started...display
			// progress bar
			super.onPreExecute();
					progressBar = new ProgressDialog(ctx);
					progressBar.setCancelable(true);
					progressBar.setMessage("File downloading ...");
					progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressBar.setProgress(0);
					progressBar.setMax(100);
					progressBar.setProgress(0);
					progressBar.show(); 

		}
		  
		@Override
		protected Void doInBackground(QuizRecordForInsert... quizRecords){
			Log.i(QuizSettings.APP_NAME, "downloading " + quizRecords.length+" files");
			for(int i=0;i<quizRecords.length;i++){
				QuizRecordForInsert quizRecord = quizRecords[i];
				try {
					byte[] bytes = downloadFile(quizRecords[i].getImage_url());
					quizRecord.setImage_data(bytes);
					quizRecordDAO.createQuizRecord(quizRecord);
				} catch (IOException e) {
					Log.e(QuizSettings.APP_NAME, "error downloading file " +e.getClass() + e.getMessage() );
				}
				progressBar.setProgress((i + 1) * 100 / quizRecords.length);
			}
			return null;		
		}  
		  }

	  
		// downloadResultsAsyncTask
		  public class DownloadResultsAsyncTask extends AsyncTask<String,Void,Void> {
				
				Context ctx;
				
				public DownloadResultsAsyncTask(Context ctx) {
					this.ctx = ctx;
				}
			  
			@Override
			protected Void doInBackground(String... url){
				// Polls every 200 ms. Inside doInBackground the status is RUNNING, so in practice
				// only cancellation ends the loop.
				long last_error_interval = 0;
				long last_success_interval = 0;
				while (!isCancelled() && !getStatus().equals(Status.FINISHED)){
					QuizUtil.sleep(200);
					last_error_interval  = QuizUtil.getIntervalFromLastErrorInHours(ctx);
					last_success_interval  = QuizUtil.getIntervalFromLastSuccessInHours(ctx);
					// Both elapsed-hour values must reach RESULTLS_GET_HOURS_INTERVAL, so a recent
					// failure delays the next request as much as a recent success. Example:
					// interval 6, last success 8 hours ago, last error 2 hours ago, no request.
					if (last_error_interval >= QuizSettings.RESULTLS_GET_HOURS_INTERVAL&& 
							last_success_interval >= QuizSettings.RESULTLS_GET_HOURS_INTERVAL){
						// While the shared flag is still null, haveNetworkConnection is called
						// before the flag is read.
						if (NetworkStateReceiver.IS_NETWORK_AVAILABLE == null ) {
							NetworkStateReceiver.haveNetworkConnection(MainActivity.this);
						}
						if (NetworkStateReceiver.IS_NETWORK_AVAILABLE) {
								downloadAndUpdateResults(url[0]);
						}
					}
				}
				Log.i(QuizSettings.APP_NAME, "downloadResultsAsyncTask end");
				return null;		
			}  
			  }

	  
	  /**
	   * Download image by given url
	   * @param urlString
	   * @return
	   * @throws IOException
	   */
	  byte[] downloadFile(String urlString) throws IOException {
		  Log.i(QuizSettings.APP_NAME, "Downloading file " + urlString);
	        
		  // Only an HTTP 200 response yields data; any other code returns null without throwing.
		  // The declared content length is passed on so readBody can require that exact number of
		  // bytes.
		  URL url = new URL(urlString);
	      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          int responseCode = conn.getResponseCode();
	      byte[] buffer = null;
	      	if(responseCode == HttpURLConnection.HTTP_OK) {
	             int contentLength = conn.getContentLength();
	             DataInputStream stream = new DataInputStream(conn.getInputStream());
	             try {
	                 buffer = readBody(stream, contentLength);
	             } finally {
	                 stream.close();
	             }
	          }
	      conn.disconnect();
	      return buffer;
	  }

	  /**
	   * With a known length, reads exactly that many bytes and throws EOFException if the stream
	   * ends early; with -1 (length unknown) it reads to the end of the stream. Example: 10000
	   * expected bytes are read as 8192 and then 1808. A length of 0 returns an empty array
	   * without reading.
	   */
	  private static byte[] readBody(InputStream in, int expectedLength) throws IOException {
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		  byte[] chunk = new byte[8192];
		  long remaining = expectedLength >= 0 ? expectedLength : Long.MAX_VALUE;
		  while (remaining > 0) {
			  // Math.min caps each read at the bytes still expected, so nothing past the declared
			  // length is consumed.
			  int n = in.read(chunk, 0, (int) Math.min(chunk.length, remaining));
			  if (n < 0) {
				  if (expectedLength >= 0) {
					  throw new EOFException();
				  }
				  break;
			  }
			  out.write(chunk, 0, n);
			  remaining -= n;
		  }
		  return out.toByteArray();
	  }
	        
	  /**
	   * Download text file with information phase database update
	   * @param urlString
	   * @return
	 * @throws Exception 
	   */
	  QuizDatabaseForInsert downloadTextFile(String urlString) throws Exception {
		  // The body is line-based: a line exactly equal to CATEGORY or QUIZ switches the section,
		  // and each following line is parsed into that section's record type until the next
		  // marker. Lines before any marker are ignored. Example: CATEGORY, c1, c2, QUIZ, q1 gives
		  // two category records and one quiz record.
		  ArrayList<QuizRecordForInsert> quizRecordsForInsert = new ArrayList<QuizRecordForInsert>();
		  ArrayList<CategoryRecordForInsert> categoryRecordsForInsert = new ArrayList<CategoryRecordForInsert>();
		  boolean categoryPart = false;
		  boolean quizPart = false;
		  QuizDatabaseForInsert quizDatabaseForInsert = new QuizDatabaseForInsert();
		  HttpClient httpClient = new DefaultHttpClient();
		  //add parameters for log in
		  HttpGet httpGet = new HttpGet(urlString);

		   // The false argument makes this a normal Authorization header rather than a proxy one;
		   // the user and password come from QuizSettings.
		   httpGet.addHeader(BasicScheme.authenticate(
					  new UsernamePasswordCredentials(QuizSettings.WEB_USER, QuizSettings.WEB_PASSWORD),
					  "UTF-8", false));
		   HttpResponse httpResponse;
		   httpResponse = httpClient.execute(httpGet);
		  HttpEntity responseEntity = httpResponse.getEntity();
          BufferedReader in = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
          String line = null;
          while ((line = in.readLine()) != null) {
        	  if (line.equals("CATEGORY")) {
        		  categoryPart = true;
        		  quizPart = false;
        		  continue;
        	  }else if (line.equals("QUIZ")) {
        		  categoryPart = false;
        		  quizPart = true;
        		  continue;
        	  } 
        	  if (quizPart) {
        		  QuizRecordForInsert quizRecordForInsert = QuizUtil.lineToQuizRecordForInsert(line);
        		  quizRecordsForInsert.add(quizRecordForInsert);
        	  }else if (categoryPart) {
        		  CategoryRecordForInsert categoryRecordForInsert = QuizUtil.lineToCategoryRecordForInsert(line);
        		  categoryRecordsForInsert.add(categoryRecordForInsert);
        	  }
          }
          in.close();
          
          Log.i(QuizSettings.APP_NAME, "Got " + categoryRecordsForInsert.size()+" caterory records" );
          Log.i(QuizSettings.APP_NAME, "Got " + quizRecordsForInsert.size()+" quiz records" );

          quizDatabaseForInsert.setCategoryRecordsForInsert(categoryRecordsForInsert);
    	  quizDatabaseForInsert.setQuizRecordsForInsert(quizRecordsForInsert);
	     return quizDatabaseForInsert;
	  }
	    
	  /**
	   * Download results and the results refresh interval, store them locally
	   * @param urlString
	   * @return number of results read
	 * @throws Exception 
	   */
	  int downloadResultsFromNet(String urlString) throws Exception {
		  // Same section format, with the markers RESULTS and RESULTS_GET_INTERVAL. Parsing or
		  // network exceptions propagate to downloadAndUpdateResults; rows inserted before the
		  // failure stay stored.
		  int ret = 0;
		  boolean resultsPart = false;
		  boolean results_get_intervalPart = false;
		  
		  HttpClient httpClient = new DefaultHttpClient();
		  //add parameters for log in
		  HttpGet httpGet = new HttpGet(urlString);

		   httpGet.addHeader(BasicScheme.authenticate(
					  new UsernamePasswordCredentials(QuizSettings.WEB_USER, QuizSettings.WEB_PASSWORD),
					  "UTF-8", false));
		   HttpResponse httpResponse;
		   httpResponse = httpClient.execute(httpGet);
		  HttpEntity responseEntity = httpResponse.getEntity();
          BufferedReader in = new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
          String line = null;
          while ((line = in.readLine()) != null) {
        	  if (line.equals("RESULTS")) {
        		  resultsPart = true;
        		  results_get_intervalPart = false;
        		  continue;
        	  }else if (line.equals("RESULTS_GET_INTERVAL")) {
        		  resultsPart = false;
        		  results_get_intervalPart = true;
        		  continue;
        	  } 
        	  if (resultsPart) {
        		  QuizResult result = QuizUtil.lineToQuizResult(
        				  QuizUtil.replaceSubstring(line, ";;", "; ;")
        				  ); 
        		  // Results from other devices are always stored. This device's own result is
        		  // stored, and the session's current points and seconds updated, only when
        		  // isBetterThanCurrentResult returns true. ret counts every result line, stored
        		  // or not.
        		  if(!result.getKey().equals(QuizSettings.UNIQUE_DEVICE_KEY)){
        			  quizRecordDAO.createResultRecord(result);
        		  }else if(result.getKey().equals(QuizSettings.UNIQUE_DEVICE_KEY)	&& 
        				  QuizUtil.isBetterThanCurrentResult(
        						  this, 
        						  result.getPoints(),
        						  result.getSeconds())){ 
        			  quizRecordDAO.createResultRecord(result);
        			  QuizUtil.updateSessionCurrentResult(
        					  this, 
        					  result.getPoints(), 
        					  result.getSeconds());
        		  }
        		  ret += 1;
        	  }else if (results_get_intervalPart) {
        		  // Each interval line persists the value for later launches, where init reads it
        		  // back, and updates the static field the polling loop checks right away. A
        		  // non-numeric line throws NumberFormatException, which downloadAndUpdateResults
        		  // records as a failure.
        		  QuizUtil.putSessionIntValue(
        				  this,
        				  QuizSettings.SESSION_KEY_RESULTLS_GET_HOURS_INTERVAL,
        				  Integer.parseInt(line));
        		  QuizSettings.RESULTLS_GET_HOURS_INTERVAL = Integer.parseInt(line);
        		  }
          }
          in.close();
          Log.i(QuizSettings.APP_NAME, "Got " + ret + " results" );
          

	     return ret;
	  }
	  
}
