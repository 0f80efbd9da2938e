/*
 * Shows the quiz records of the categories passed in as "category_ids", one image at a time, with
 * previous and next buttons and swipes. onCreate opens the DAO, loads the matching records and
 * sets max_index to their count. updateView then fetches and decodes the image of the record at
 * actual_index each time the index changes. canGoNext and canGoPrev keep the index inside the list
 * and also decide whether the arrows are shown gray. The DAO stays open for the life of the
 * activity and is closed in onDestroy.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mk.itzone.util.OnSwipeTouchListener;
import mk.itzone.util.QuizRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizSettings;

public class GalleryActivity extends Activity {
	
	private ImageView galleryImageView;
	private ImageView imageNextView;
	private ImageView imagePrevView;
	//----------
	private ViewSwitcher switching;
	private Timer timer;
	//---------
	private TextView topLeftPositionCountView;
	private TextView topLeftQuizNameView;	
	//----------
	protected AdView adView ;
	//----------
	int actual_index = 0;
	/**
	 * Set to the number of loaded records, so the valid indexes run from 0 to max_index-1.
	 */
	int max_index = 0;
	//----------
	List<QuizRecord> quizRecords;
	QuizRecordDAO quizRecordDAO;
	//----------------------------------------------------
	protected void init() 
	{
		adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	    //----------
		galleryImageView = (ImageView) findViewById (R.id.galleryImageView);
		imageNextView = (ImageView) findViewById (R.id.imageNextView);
		imagePrevView = (ImageView) findViewById (R.id.imagePrevView);
		//----------
		topLeftPositionCountView = (TextView) findViewById (R.id.topLeftPositionCountView); 
		topLeftQuizNameView = (TextView) findViewById (R.id.topLeftQuizNameView); 
	}
	//----------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		//----------
		init();
		//------------------------------------------
		int[] category_ids = (int[]) getIntent().getSerializableExtra("category_ids");
		//------------------------------------------
		quizRecordDAO = new QuizRecordDAO(this);
		// Left open after onCreate because updateView reads image data on each navigation step.
		quizRecordDAO.open();
		//------------------------------------------
		quizRecords =  quizRecordDAO.getQuizRecordsByCategoryIds(category_ids);
		//------------------------------------------
		Log.i(QuizSettings.APP_NAME,"Got "+quizRecords.size()+" records");
		//------------------------------------------
		//maximum index
		max_index = quizRecords.size();
		//------------------------------------------
		updateView();
	}
	//----------------------------------------------------
	
	public void onNextClick(View v) {
		if (canGoNext())
		{
			actual_index++;
			updateView();
		}
	}
	//-------------------------------------------------------
	public boolean canGoNext()
	{
		// Example: 5 records give max_index 5, so moving forward is allowed from indexes 0 to 3
		// and stops at 4.
		return actual_index <max_index-1;
	}
	public boolean canGoPrev()
	{
		return actual_index !=0;
	}
	//-------------------------------------------------------
	public void onPrevClick(View v) {
		if (canGoPrev()){
			actual_index--;
			updateView();
		}
	}
	//----------------------------------------------------
	public void updateView ()
	{
		// The listener is set again on every update. A right swipe goes back and a left swipe goes
		// forward, both through the guarded click handlers with a null view.
		galleryImageView.setOnTouchListener(new OnSwipeTouchListener() {
			public void onSwipeRight() {
				onPrevClick(null);
			}
			public void onSwipeLeft() {
				onNextClick(null);
			}
			public void onSwipeBottom() {
	        }
			public void onSwipeTop() {
	        }
	    });
		//----------
		QuizRecord quizRecord = quizRecords.get(actual_index);
		//----------
		byte[] byte_arr = quizRecordDAO.getQuizRecordImageData(quizRecord.getId()); 
		//----------
		Bitmap bitmap = BitmapFactory.decodeByteArray(byte_arr, 0, byte_arr.length);
		galleryImageView.setImageBitmap(bitmap);
		//----------
		topLeftPositionCountView.setText(String.valueOf(actual_index+1) + " / " + String.valueOf(max_index));
		//----------
		topLeftQuizNameView.setText(quizRecord.getName());
		//----------
		if (!canGoNext())
		{
			imageNextView.setImageResource(R.drawable.next_gray);
		}
		else {
			imageNextView.setImageResource(R.drawable.next);	
		}
		if (!canGoPrev())
		{
			imagePrevView.setImageResource(R.drawable.prev_gray);
		}
		else {
			imagePrevView.setImageResource(R.drawable.prev);	
		}
	}
	//----------------------------------------------------
	public void onImageClick(View v) {
	}
	//----------------------------------------------------
	  @Override
	    public void onDestroy(){
	        super.onDestroy();
	        quizRecordDAO.close();
	        if (adView != null) {
				adView.destroy();
			}
	    }
	  //----------------------------------------------------	   
	 private class NextImageTask extends TimerTask {
	        @Override
	        public void run() {
	            // A TimerTask runs on the timer's thread, so the view change is posted to the UI
	            // thread.
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	slideshow();
	                }
	            });
	        }
	 }
	 //--------------------------------------
	 public void slideshow()
	 {
		 // Toggles between the switcher's two children: it moves on when the first child is
		 // displayed and goes back otherwise.
		 if (switching.getDisplayedChild() == 0) {
			 switching.showNext();
		 } 
		 else {
			 switching.showPrevious();
		 }
	 }
}
