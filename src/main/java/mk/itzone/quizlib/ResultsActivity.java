/*
 * Shows the player's stored records: when results were last fetched, the points and time records,
 * and a list of all saved quiz results. onCreate looks up the views and loads an ad in init, then
 * fills them in updateActivityView; the Next button closes the screen.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;
import mk.itzone.util.listadapters.ResultListAdapter;

public class ResultsActivity extends Activity {
	//ADS
	protected AdView adView;
	QuizRecordDAO quizRecordDAO; 
	ArrayList<QuizResult> arrayListItems = null; 
	ResultListAdapter adapter = null;
	TextView topLeftLastSyncTextView;
	TextView topLeftResultsPointsView;
	TextView topLeftResultsTimeView;
	
	public void onNextClick(View v) {
		finish();
	}
	
	/**
	 * A missing or default last-fetch value, or an error reading it, shows "--". Points and time
	 * share one try, so a failure reading points leaves the time unset too. The database is open
	 * only for the read and is closed before the adapter is built.
	 */
	public void updateActivityView(){
		String last_get_results = "--";
		try {
			last_get_results = QuizUtil.getSessionStringValue(ResultsActivity.this, QuizSettings.SESSION_KEY_RESULTLS_GET_LAST_SUCCESS, QuizSettings.LAST_GET_RESULTS_DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(last_get_results.equals(QuizSettings.LAST_GET_RESULTS_DEFAULT))
			last_get_results = "--";
		topLeftLastSyncTextView.setText(last_get_results);	
		
		try {
			topLeftResultsPointsView.setText(String.valueOf(QuizUtil.getCurrentPointsRecord(ResultsActivity.this)));
			String time = QuizUtil.getStringTimeFromSeconds(QuizUtil.getCurrentSecondsRecord(this));
			topLeftResultsTimeView.setText(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		quizRecordDAO = new QuizRecordDAO(ResultsActivity.this);
		quizRecordDAO.open();
		arrayListItems = quizRecordDAO.getAllQuizResults(); 
		quizRecordDAO.close();
		ListView listView = (ListView) findViewById(R.id.listView);
		adapter = new ResultListAdapter(this, arrayListItems); 
		listView.setAdapter(adapter);
	}
	
	protected void init() {
		topLeftLastSyncTextView = (TextView) findViewById(R.id.topLeftLastSyncTextView);
		topLeftResultsPointsView = (TextView) findViewById(R.id.topLeftResultsPointsView);
		topLeftResultsTimeView = (TextView) findViewById(R.id.topLeftResultsTimeView);
		adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);
		init();
		updateActivityView();
	}

	
}
