/*
 * Runs one round of a quiz in which each question shows an image and four names, either alone or
 * as one side of a two-device Bluetooth game. onCreate calls init, which loads and shuffles the
 * questions (or, on the slave, prepares to receive them over Bluetooth), then starts
 * QuizAsyncTask. That task's background thread posts each question to the main-thread handler and
 * runs QuizTimerAsyncTask's countdown on that same thread until the countdown ends or
 * onAnwserClick, on the UI thread, stops it. The threads share the quiz_* counters, the parallel
 * quizRecords/anwserTabs arrays and the can_start_threads gate, which must be true before any
 * question is shown. At the end a finish dialog shows the score, exchanges scores in Bluetooth
 * mode and can save a new high score.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import mk.itzone.util.AnwserTab;
import mk.itzone.util.AnwserTabRecord;
import mk.itzone.util.QuizRecord;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizResult;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;
import mk.itzone.util.bluetooth.BluetoothCommandListener;
import mk.itzone.util.bluetooth.BluetoothServerAsyncTask;

public class QuizActivity extends Activity implements DialogInterface.OnCancelListener,BluetoothCommandListener
{
	/**********************************************************
     *  MAIN VARS
     **********************************************************/
    
	static int BLUETOOTH_COMMAND_SENDING_DATA_START_SHOW_DIALOG = 9;
	/**
	 * These static codes continue after the instance codes 0 to 8, so every what value that
	 * handler tests is distinct.
	 */
	static int BLUETOOTH_COMMAND_SENDING_DATA_ITEM_SHOW_DIALOG = 10;
	
	/**
	 * Looked up and loaded in init and destroyed in onDestroy.
	 */
	protected AdView adView;
	
	/**
	 * Set only in the two Bluetooth modes, from the shared getInatance() instance; stays null in
	 * single-player mode.
	 */
	BluetoothServerAsyncTask bluetoothServerAsyncTask;
	
	/**
	 * Gate polled by QuizAsyncTask before the first question. Three places set it: init in
	 * single-player mode, the master's wait loop after sending all data, and
	 * onBLUETOOTH_COMMAND_SENDING_DATA_END on the slave. It is volatile because it is written and
	 * read on different threads.
	 */
	volatile boolean can_start_threads = false;
	
	QuizAsyncTask quizAsyncTask = null;
	/**
	 * Despite the name this is a plain object whose run() blocks the calling thread; it must exist
	 * before QuizAsyncTask starts, which init ensures.
	 */
	QuizTimerAsyncTask quizTimerAsyncTask = null;
		
	/**
	 * Opened in init and kept open so that generateTabs, the image lookups and the slave's record
	 * lookups can use it.
	 */
	QuizRecordDAO quizRecordDAO;
	
	/**
	 * quizRecords and anwserTabs always have the same length; index i of each belongs to question
	 * i+1.
	 */
	QuizRecord[] quizRecords;
	AnwserTab[] anwserTabs;
	
	/**
	 * The one progress dialog in use; initDialog_* dismisses the previous one before replacing it.
	 */
	ProgressDialog dialog;
	
	TextView timerTextView;
	ImageView imageDataView;
	
	TextView anwserTopLeftTextView;
	TextView anwserTopRightTextView;
	TextView anwserBottomLeftTextView;
	TextView anwserBottomRightTextView;
	
	TextView topRightDataIndexValueView;
	TextView topRightPointsValueView;
	TextView middleRightPercentValueView;
	
	/**
	 * Stays null until the finish dialog is built, which is why UPDATE_BLUETOTH_SCORE checks it.
	 */
	Dialog customFinishDialog;
	
	
	//FOR BLUETOOTH GAME MODE
	String mode = "";
	
	/**
	 * ARGB with alpha 00, fully transparent; Color.parseColor accepts both this and the six-digit
	 * RGB form below.
	 */
	String poins_background_color_transparent = "#00FFFFFF";
	String poins_background_color_red = "#FF0000";
	String poins_background_color_green = "#00FF00";
	
	/*********************************************************
	 * QUIZ PROGRESS
	 ********************************************************/
	int quiz_count = 0;
	/**
	 * 1-based index of the question on screen; it is 0 before the first question.
	 */
	int quiz_index = 0;
	int quiz_percent = 0;
	/**
	 * Count of correct answers; onAnwserClick adds at most one per question.
	 */
	int quiz_points = 0;
	/**
	 * Total round time in seconds, set only when the round ends.
	 */
	int quiz_seconds = 0;
	
	/**
	 * The points field is not volatile, but onBLUETOOTH_COMMAND_SCORE writes it before the
	 * volatile seconds field. Any thread that sees the new seconds value therefore also sees the
	 * points.
	 */
	int quiz_points_from_bluetooth = 0;
	volatile int quiz_seconds_from_bluetooth = 0;
	
	/*********************************************************
     *        just codes
     * 
     ********************************************************/    
	int DOWNLOADED_CONFIG = 0;
	/**
	 * Handled only by QuizAsyncTask's own handler, where it cancels that task.
	 */
	int QUIZ_ANWSER_CLICKED = 1;
	int DOWNLOADED_BLOB=2;
	int TIMER_CHANGED = 3;
	int TIMER_START = 4;
	int CHANGE_ENTIRE_ANWSER_TAB = 5;
	int UPDATE_POINT_COLOR = 6;
	int SHOW_FINISH_DIALOG = 7;
	int UPDATE_BLUETOTH_SCORE = 8;
	/*********************************************************
	 * END JUST CODES
	 ********************************************************/
	
	final Handler handler = new Handler() {
        // The handler is created while the activity is constructed on the main thread, so these
        // branches run on the UI thread; background threads reach the views only by posting here.
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == TIMER_CHANGED)
        	{
        		// msg.obj is the number of ticks left, posted by the timer.
        		timerTextView.setText(String.valueOf(msg.obj) + "s");
        	}
        	else if(msg.what == QuizActivity.BLUETOOTH_COMMAND_SENDING_DATA_ITEM_SHOW_DIALOG)
        	{
        		// msg.obj is the progress value computed in onBLUETOOTH_COMMAND_SENDING_DATA_ITEM.
        		dialog.setProgress((Integer)msg.obj);
        	}
        	else if(msg.what == BLUETOOTH_COMMAND_SENDING_DATA_START_SHOW_DIALOG)
        	{
        		// Posted by onBLUETOOTH_COMMAND_SENDING_DATA_START after it allocated quizRecords,
        		// so the bar's maximum equals the announced question count.
        		initDialog_HORIZONTAL();
        		showDialog("In progress","Opponent is sending data");
        		dialog.setMax(quizRecords.length);
        		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		Log.i(QuizSettings.APP_NAME,"dialog.setMax(quizRecords.length); " + quizRecords.length);
        	}
        	else if(msg.what == TIMER_START)
        	{
        		
        	}
        	else if(msg.what == SHOW_FINISH_DIALOG)
        	{
        		// Posted from the quiz thread, because the finish dialog must be built on the UI
        		// thread.
        		showFinishDialog();
        	}
        	else if(msg.what == UPDATE_POINT_COLOR)
        	{
        		String color = (String)msg.obj;
        		// msg.obj is one of the poins_background_color_* strings.
        		topRightPointsValueView.setBackgroundColor(Color.parseColor(color));
        	}
        	else if(msg.what == UPDATE_BLUETOTH_SCORE)
        	{
        		if(customFinishDialog != null)
        		{
        			// Fills the opponent's score; sent only after QuizWaitForScoreAsyncTask has
        			// seen a non-zero opponent time.
        			TextView bluetoothScorePointsView = (TextView)customFinishDialog.findViewById(R.id.bluetoothScorePointsView);
        			TextView bluetoothScoreTimeView = (TextView)customFinishDialog.findViewById(R.id.bluetoothScoreTimeView);
        			bluetoothScorePointsView.setText(String.valueOf(quiz_points_from_bluetooth));
                    bluetoothScoreTimeView.setText(QuizUtil.getStringTimeFromSeconds(quiz_seconds_from_bluetooth));
        		}
        	}
        	else if(msg.what == CHANGE_ENTIRE_ANWSER_TAB)
        	{
        		// Percent is correct answers over questions already answered, which is
        		// quiz_index-1. With quiz_index 5 and 3 points it is 3*100/4 = 75; integer
        		// division truncates, so 2 of 3 gives 66. The first question skips the division
        		// because no answer exists yet.
        		if(quiz_index == 1){quiz_percent = 0;}
        		else{quiz_percent = (quiz_points * 100)/(quiz_index-1);}
        		// quiz_index is 1-based, so the tab for question n sits at n-1.
        		AnwserTab actualAnwserTab = anwserTabs[quiz_index - 1];
        		// The image shown is the one stored for the correct record of this tab.
        		byte[] bb = quizRecordDAO.getQuizRecordImageData(actualAnwserTab.getId_correct_record());
                Bitmap bitmap = BitmapFactory.decodeByteArray(bb, 0, bb.length);
                imageDataView.setImageBitmap(bitmap);
                topRightDataIndexValueView.setText(String.valueOf(quiz_index) + " / " + String.valueOf(quiz_count));
                topRightPointsValueView.setText(String.valueOf(quiz_points));
                middleRightPercentValueView.setText(String.valueOf(quiz_percent) + "%");
                // Each of the four slots goes to the text view whose AnwserTab position constant
                // equals i, so the order of the constants does not matter.
                for(int i=0;i<4;i++)
                {
                	AnwserTabRecord anwserTabRecord = actualAnwserTab.getAnwserTabRecord(i);
                	if(i==AnwserTab.TOP_LEFT)
                	{
                		anwserTopLeftTextView.setText(anwserTabRecord.getQuizRecord().getName());
                	}
                	else if(i==AnwserTab.TOP_RIGHT)
                	{
                		anwserTopRightTextView.setText(anwserTabRecord.getQuizRecord().getName());
                	}
                	else if(i==AnwserTab.BOTTOM_LEFT)
                	{
                		anwserBottomLeftTextView.setText(anwserTabRecord.getQuizRecord().getName());
                	}
                	else if(i==AnwserTab.BOTTOM_RIGHT)
                	{
                		anwserBottomRightTextView.setText(anwserTabRecord.getQuizRecord().getName());
                	}
                }
        	}
        	super.handleMessage(msg);
        }
    };
    
    /**
     * Only the custom finish dialog is in use; showFinishDialogOLD is not called from here.
     */
    void showFinishDialog()
    {
    	showFinishDialogOLD_CUSTOM();
    }
    
    void showFinishDialogOLD()
    {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("Click yes to exit!")
				.setCancelable(false)
				.setPositiveButton("ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						QuizActivity.this.finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    
    void updatePointsColor(String color)
    {
    	// Posting to the handler lets the timer and answer code, on any thread, change the
    	// background of the points view.
    	Message msg = handler.obtainMessage();
    	msg.what = UPDATE_POINT_COLOR;
    	msg.obj = color;
    	handler.sendMessage(msg);
    }
    
    /**
     * Saves the round only if QuizUtil reports it better than the stored result. The finally block
     * closes the DAO on every path, including when no high score was found; onDestroy closes it
     * again later.
     */
    void updateQuizResults()
    {
    	Log.i(QuizSettings.APP_NAME,"updateQuizResults");
    	try
    	{
			if(QuizUtil.isBetterThanCurrentResult(QuizActivity.this,quiz_points,quiz_seconds))
			{
				Log.i(QuizSettings.APP_NAME,"highscore!!!");
				quizRecordDAO.open();
				// The ids are -1, and the date is the current time converted by QuizUtil.
				quizRecordDAO.createResultRecord(new QuizResult(-1,-1,QuizSettings.UNIQUE_DEVICE_KEY,QuizSettings.USERNAME,quiz_points,quiz_seconds,QuizUtil.getStringFromDate(Calendar.getInstance())));
				
				QuizUtil.updateSessionCurrentResult(QuizActivity.this,quiz_points,quiz_seconds);
			}
		} 
    	catch (Exception e) {Log.e(QuizSettings.APP_NAME,"result not saved " + e.getClass() + " " + e.getMessage());}
		finally{quizRecordDAO.close();}
    }
    
    /*****************************************************************
     * 
     * THREAD ASYNC TASK
     * 
     ****************************************************************/
    void showFinishDialogSendMessage()
    {
    	// Called on the quiz thread; the dialog itself is built in the handler.
    	handler.sendEmptyMessage(SHOW_FINISH_DIALOG);
    }
    
    void startTimer()
    {
    	// Runs the countdown on the caller's thread and returns only when it stops.
    	quizTimerAsyncTask.run();
    }
    
    void updateDataAndAnwserTab(QuizRecord quizRecord,QuizRecord[] allQuizRecords)
    {
    	// Both arguments are ignored; the handler reads quiz_index and anwserTabs when it runs.
    	handler.sendEmptyMessage(CHANGE_ENTIRE_ANWSER_TAB);
    }
    
    

	/**
	 * Scans the public fields of cls for one whose static value is an Integer equal to the view's
	 * id and returns that field's name, or "" when none matches. get(null) throws for a public
	 * non-static field, and that exception propagates.
	 */
	public static String getIDName(View v, Class<?> cls) throws Exception {
	    Integer id = v.getId();
	    Field[] fields = cls.getFields();
	    for (int i = 0; i < fields.length; i++){
	        Object val = fields[i].get(null);
	        if (val != null && val instanceof Integer
	            && ((Integer)val).intValue() == id.intValue())
	        {
	            return fields[i].getName();
	        }
	    }
	    return "";
	}
    
    
    /**
     * Reuses whichever dialog initDialog_* last created, so one of them must run first.
     */
    void showDialog(String t,String m)
    {
    	Log.i(QuizSettings.APP_NAME,"showBluetoothGameDialog");
    	dialog.setTitle(t);
        dialog.setMessage(m);
    	dialog.show();
    }
    
    public void onAnwserClick(View v)
    {
    	// only a question whose timer runs takes an answer, and only its first one
    	if(!quizTimerAsyncTask.is_timer_started)
    	{
    		return;
    	}
    	// Clearing the flag makes the timer loop on the quiz thread exit within about 50 ms with
    	// ticks left, so no red timeout colour is set and the next question follows.
    	quizTimerAsyncTask.is_timer_started = false;
    	AnwserTab actualAnwserTab = anwserTabs[quiz_index - 1];
    	
    	// && binds tighter than ||, so each line pairs one view id with its own slot. A click
    	// scores only when the tapped view's slot holds the correct record.
    	if(v.getId() == R.id.anwserTopLeftView && actualAnwserTab.getAnwserTabRecord(AnwserTab.TOP_LEFT).isCorrect() ||
    		v.getId() == R.id.anwserTopRightView && actualAnwserTab.getAnwserTabRecord(AnwserTab.TOP_RIGHT).isCorrect() ||	
    		v.getId() == R.id.anwserBottomLeftView && actualAnwserTab.getAnwserTabRecord(AnwserTab.BOTTOM_LEFT).isCorrect() ||	
    		v.getId() == R.id.anwserBottomRightView && actualAnwserTab.getAnwserTabRecord(AnwserTab.BOTTOM_RIGHT).isCorrect())
    	{
    		updatePointsColor(poins_background_color_green);
    		quiz_points++;
    	}
    	else
    	{
    		updatePointsColor(poins_background_color_red);
    	}
    }
    
    void generateTabs()
    {
    	// The category_ids extra must be present: if it is missing, category_ids.length throws.
    	int[] category_ids = (int[]) getIntent().getSerializableExtra("category_ids");
    	Log.i(QuizSettings.APP_NAME,"received " + String.valueOf(category_ids.length) + " records");
    	List<QuizRecord> quizRecordsList = quizRecordDAO.getQuizRecordsByCategoryIds(category_ids);
    	Log.i(QuizSettings.APP_NAME,"Got " + quizRecordsList.size() + " records");
		int ind = 0;
		int size = quizRecordsList.size();
		quizRecords = new QuizRecord[size];
		anwserTabs = new AnwserTab[size];
		for(QuizRecord quizRecord : quizRecordsList)
		{
			quizRecords[ind] = quizRecord;
			ind++;
		}
		
		// Arrays.asList is backed by quizRecords, so the shuffle reorders quizRecords itself.
		quizRecordsList = Arrays.asList(quizRecords);
		Collections.shuffle(quizRecordsList);
		quizRecordsList.toArray(quizRecords);
		for(int i=0;i<size;i++)
		{
			// Each tab is built from one record plus the whole shuffled array, and tab i matches
			// record i.
			AnwserTab anwserTab = QuizUtil.getAnwserTab(quizRecords[i],quizRecords);
			anwserTabs[i] = anwserTab;
		}
    }
    
    void initDialog_HORIZONTAL()
    {
    	// Dismissing the old dialog first keeps at most one progress dialog on screen.
    	if(dialog != null){dialog.dismiss();}
    	dialog = new ProgressDialog(QuizActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling only closes the dialog, because onCancel does nothing.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(QuizActivity.this);
    }
    
    void initDialog_SPINNER()
    {
    	if(dialog != null){dialog.dismiss();}
    	dialog = new ProgressDialog(QuizActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(QuizActivity.this);
    }
    
    /*****************************************************************
     * 
     * PUBLIC STUFF
     * 
     * 
     ****************************************************************/
    
        
    protected void init()
    {
    	
    	// A null mode means single player; otherwise it must equal one of the two QuizSettings
    	// Bluetooth mode values.
    	mode = (String) getIntent().getSerializableExtra("mode");
    	Log.i(QuizSettings.APP_NAME,"mode=" + mode);
    	
    	quizTimerAsyncTask = new QuizTimerAsyncTask();
    	
    	
    	// Creates a dialog so that dismiss() on the quiz thread has an object even in
    	// single-player mode, where nothing shows it.
    	initDialog_SPINNER();
        
    	quizRecordDAO = new QuizRecordDAO(this);
    	quizRecordDAO.open();
    	
    	if(mode == null)
    	{
    		// In single-player mode the questions are ready at once, so the gate opens
    		// immediately.
    		generateTabs();
    		can_start_threads = true;
    	}
        
        if(mode != null && mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER))
        {
        	// The master builds the questions itself and then tells the slave how many to expect;
        	// the items are sent later from QuizAsyncTask's wait loop.
        	initDialog_HORIZONTAL();
        	showDialog("In progress","Sending data to slave");
        	
        	generateTabs();
        	
        	ArrayList<String> args = new ArrayList<String>();
        	
        	// The only argument is the question count; the slave sizes its arrays from it.
        	args.add(String.valueOf(quizRecords.length));
        	
        	bluetoothServerAsyncTask = BluetoothServerAsyncTask.getInatance();
        	bluetoothServerAsyncTask.sendBluetoothCommandSYNC(QuizActivity.this,QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_START,args);
        	bluetoothServerAsyncTask.setBluetoothCommandListener(QuizActivity.this);
        }
        else if(mode != null && mode.equals(QuizSettings.MODE_BLUETOOTH_SLAVE))
        {
        	// The slave builds nothing here. Its arrays come from the master's DATA_START and
        	// DATA_ITEM commands, and DATA_END opens the gate.
        	bluetoothServerAsyncTask = BluetoothServerAsyncTask.getInatance();
        	bluetoothServerAsyncTask.setBluetoothCommandListener(QuizActivity.this);
        	showDialog("In progress","Opponent is choosing categories");
        }
        
        adView = (AdView)findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder()
	                                         .build();
	    adView.loadAd(adRequest);
        
        // Messages from the quiz task are handled on the UI thread only after onCreate returns,
        // and by then these view fields are set.
        timerTextView = (TextView) findViewById(R.id.timerTextView);
        imageDataView = (ImageView) findViewById(R.id.imageDataView);
        anwserTopLeftTextView = (TextView) findViewById(R.id.anwserTopLeftTextView);
        anwserTopRightTextView = (TextView) findViewById(R.id.anwserTopRightTextView);
        anwserBottomLeftTextView = (TextView) findViewById(R.id.anwserBottomLeftTextView);
        anwserBottomRightTextView = (TextView) findViewById(R.id.anwserBottomRightTextView);
        topRightDataIndexValueView = (TextView) findViewById(R.id.topRightDataIndexValueView);
        topRightPointsValueView = (TextView) findViewById(R.id.topRightPointsValueView);
        middleRightPercentValueView = (TextView) findViewById(R.id.middleRightPercentValueView);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        init();
    	// A new QuizAsyncTask is created here, and execute() is called once for each onCreate.
    	if(quizAsyncTask==null)
        {
        	quizAsyncTask = new QuizAsyncTask(this);
        }
    	quizAsyncTask.execute();
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Closes the DAO opened in init.
		quizRecordDAO.close();
		
		if(adView!=null)
        {
            adView.destroy();
        }
		
		if(quizAsyncTask != null)
		{
			// cancel(true) interrupts the quiz thread. The timer's sleep then breaks its loop
			// without a red timeout colour, the question loop stops on isCancelled, and the
			// end-of-round block is skipped.
			quizAsyncTask.cancel(true);
		}
		if(bluetoothServerAsyncTask != null)
		{
			// Stops Bluetooth callbacks from reaching this finished activity.
			bluetoothServerAsyncTask.setBluetoothCommandListener(null);
		}
	}

	/*******************************************************************************************
	 * 
	 * ASYNC TASK
	 * 
	 *******************************************************************************************/
    public class QuizAsyncTask extends AsyncTask<Void, Void, Void> 
    {
    	/**
    	 * Used only as the context for sending the final score.
    	 */
    	Context ctx;
    	public QuizAsyncTask(Context inctx) 
    	{
            ctx = inctx;
        }
    	
    	/**
    	 * Created in the constructor, which onCreate calls on the main thread, so this handler
    	 * runs there.
    	 */
    	final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
            	if(msg.what == QUIZ_ANWSER_CLICKED)
            	{
            		cancel(true);
            		Log.i(QuizSettings.APP_NAME,"QuizAsyncTask handler " + msg.obj);
            	}
            	super.handleMessage(msg);
            }
        };
    	
        protected Void doInBackground(Void... voids) 
        {
        	int id=0;
        	// The counters restart on every execute, and the opponent's score restarts too, so the
        	// wait for it is valid only for this round.
        	quiz_index = 0;
        	quiz_points = 0;
        	quiz_percent = 0;
        	quiz_points_from_bluetooth = 0;
        	quiz_seconds_from_bluetooth = 0;
        	// The start time is taken before waiting for the gate, so time spent sending or
        	// receiving Bluetooth data counts in quiz_seconds.
        	Calendar cal_start = Calendar.getInstance();
        	
        	// Polls every 50 ms until the gate opens or the task is cancelled.
        	while(id==0 && !isCancelled() && !can_start_threads)
        	{
        		
        		// On the master this thread sends every item, blocking until done, and then opens
        		// the gate itself.
        		if(mode!= null && mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER) && !can_start_threads)
        		{
        			sendAllQuizRecordsDataToBluetooth();
        			can_start_threads=true;
        		}
        		QuizUtil.sleep(50);
        	}
        	
        	// Closes the sending, receiving or spinner dialog before the first question.
        	dialog.dismiss();
        	Log.i(QuizSettings.APP_NAME,"slideshow "+quizRecords.length);
        	
        	quiz_count = quizRecords.length;
       	 	for(int i=0;i<quizRecords.length && !isCancelled();i++)
       	 	{
       	 		quiz_index = (i+1);
       	 		final QuizRecord quizRecord = quizRecords[i];
       	 		
       	 		// Posts the question to the UI thread; the timer below then runs on this thread.
       	 		updateDataAndAnwserTab(quizRecord,quizRecords);
       	 		
       	 		// Blocks about ten seconds or until an answer clears the timer flag.
       	 		startTimer();
       	 		
       	 		// WAIT UNTIL THE TIMER IS STOPPED BEFORE THE NEXT QUESTION
       	 		
       	 		while(true)
       	 		{
	       	 		try {
	    					// run() clears is_timer_started before returning, so this poll
	    					// normally finds it false at once.
	    					while(quizTimerAsyncTask == null || quizTimerAsyncTask.is_timer_started)
	    					{
	    						Thread.sleep(100);
	    					}
	    					break;
	    				} 
	       	 		catch (InterruptedException e) {e.printStackTrace();}
       	 		}
       	 	}//END FOR
       	 	
       	 	// While doInBackground runs the status is RUNNING, so in practice this test depends
       	 	// only on the task not being cancelled.
       	 	if(!this.getStatus().equals(Status.FINISHED) && !isCancelled())
    	 	{
       	 		Calendar cal_end = Calendar.getInstance();
       	 		// Example: a start at 10:00:00 and an end at 10:01:05 give 65 seconds, as computed
       	 		// by QuizUtil.
       	 		quiz_seconds = (int) QuizUtil.getDateDiffInSeconds(cal_start, cal_end);
    	 		showFinishDialogSendMessage();
    	 		
    	 		Log.i(QuizSettings.APP_NAME,"MODE " + mode);
    	 		// Both Bluetooth sides send their points and seconds; the peer stores them in
    	 		// onBLUETOOTH_COMMAND_SCORE.
    	 		if(mode!= null && (mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER) || mode.equals(QuizSettings.MODE_BLUETOOTH_SLAVE)))
        		{
    	 			ArrayList<String> args = new ArrayList<String>();
        			args.add(String.valueOf(quiz_points));
        			args.add(String.valueOf(quiz_seconds));
        			Log.i(QuizSettings.APP_NAME,"sending score");
        			bluetoothServerAsyncTask.sendBluetoothCommandSYNC(ctx,QuizSettings.BLUETOOTH_COMMAND_SCORE,args);
        			Log.i(QuizSettings.APP_NAME,"score send");
        		}
    	 	}
       	 	
       	 	return null;
       }
    }
    
	public class QuizTimerAsyncTask 
	{
		/**
		 * Length of the countdown in second ticks.
		 */
		int max_index = 10;
		/**
		 * Set true only by run(), and cleared by run() itself or by onAnwserClick on the UI
		 * thread; volatile because both threads use it.
		 */
		volatile boolean is_timer_started = false;
		
		public void run() 
		{
			// Sets the flag through the outer field, which is this same object when startTimer
			// calls run().
			quizTimerAsyncTask.is_timer_started = true;
			int index = max_index;
			Calendar cal = Calendar.getInstance();
			// Reference time for the one-time reset of the points colour below.
			long first_millis = Calendar.getInstance().getTimeInMillis();
	    	int last_second = cal.get(Calendar.SECOND);
	    	int actual_second = cal.get(Calendar.SECOND);
	    	
	    	boolean points_fired = true;
	    	while(index>0 && is_timer_started)
	    	{
	    		int current_second = Calendar.getInstance().get(Calendar.SECOND);
	    		long diff = Calendar.getInstance().getTimeInMillis() - first_millis;
	    		// About one second after a question starts, the green or red background left by
	    		// the previous answer is cleared, once per question.
	    		if(points_fired && diff >= 1000)//1 second to fire color
	    		{
	    			updatePointsColor(poins_background_color_transparent);
	    			points_fired = false;
	    		}
	    		
	    		// A tick happens whenever the wall-clock second changes, not after a full second
	    		// of run time. A start at x.95 s gives its first tick about 50 ms later, so the
	    		// ten ticks take between nine and ten seconds.
	    		if(current_second != last_second)
        		{
	    			Message msg = handler.obtainMessage();
	    			index--;
	    			msg.what = TIMER_CHANGED;
                    // Posts the ticks left, so the display runs from 9 down to 0.
                    msg.obj = new Integer(index);
                    handler.sendMessage(msg);
	    		}
	    		last_second=current_second;
	    		
	    		try {
					Thread.sleep(50);
				} 
	    		catch (InterruptedException e) {break;}
	    	}
	    	is_timer_started = false;
	    	// index reaches 0 only when all ticks ran out. A click or an interrupt leaves it above
	    	// 0.
	    	if(index==0)
	    	{
	    		// TIME IS OVER, NO ANSWER GIVEN
	    		updatePointsColor(poins_background_color_red);
	    	}
		}
	}
    /*******************************************************************************************
	 * 
	 * EVENT BACK PRESSED
	 * 
	 *******************************************************************************************/
    @Override
    public void onBackPressed()
    {
    	// Finishing runs onDestroy, which cancels the quiz task.
    	finish();
    }
    
    @Override
    public void onCancel(DialogInterface d)
    {
    }
    
    /*******************************************************************************************
	 * 
	 * FINSIH DIALOG MSG
	 * 
	 *******************************************************************************************/ 
    public class QuizWaitForScoreAsyncTask extends AsyncTask<Void, Void, Void> 
    {
    	@Override
        protected Void doInBackground(Void... params) 
        {
    		Log.i(QuizSettings.APP_NAME,"QuizWaitForScoreAsyncTask doInBackground");
    		int waiting = 0;
    		// Polls every 500 ms until the opponent's time arrives or the activity is finishing. A
    		// time of 0 looks the same as no score yet, so in that case the wait lasts until the
    		// activity finishes.
    		while(waiting==0 && quiz_seconds_from_bluetooth==0 && !isFinishing())
    		{
    			QuizUtil.sleep(500);
    		}
    		// Closes the "Waiting for opponent" spinner started by the finish dialog.
    		dialog.dismiss();
    		Log.i(QuizSettings.APP_NAME,"QuizWaitForScoreAsyncTask end");
    		// The score views can only be filled on the UI thread, so the task posts to the
    		// handler.
    		handler.sendEmptyMessage(UPDATE_BLUETOTH_SCORE);
    		return null;
        }
    }
    
    /*******************************************************************************************
	 * 
	 * FINSIH DIALOG OLD CUSTOM
	 * 
	 *******************************************************************************************/
    
    EditText editTextAfterFinish;
    
    void showFinishDialogOLD_CUSTOM()
    {
    	// Built on the UI thread through SHOW_FINISH_DIALOG, once for each round that ends without
    	// being cancelled.
    	customFinishDialog = new Dialog(this);
    	
    	// OPTIONAL, to hide the default title
    	customFinishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	customFinishDialog.setContentView(R.layout.custom_dialog);
    	
    	TextView mineScorePointsView = (TextView)customFinishDialog.findViewById(R.id.mineScorePointsView);
        TextView mineScoreTimeView = (TextView)customFinishDialog.findViewById(R.id.mineScoreTimeView);
        
        mineScorePointsView.setText(String.valueOf(quiz_points));
        mineScoreTimeView.setText(QuizUtil.getStringTimeFromSeconds(quiz_seconds));
        boolean isBetterThanCurrentResult=false;
        try 
        {
			// If the check throws, the flag stays false and the dialog shows the no-new-high-score
			// layout.
			isBetterThanCurrentResult = QuizUtil.isBetterThanCurrentResult(this,quiz_points,quiz_seconds);
		} 
        catch (Exception e1) {e1.printStackTrace();}
        
        
        TextView text = (TextView)customFinishDialog.findViewById(R.id.text);
        TextView highScoreMessage = (TextView)customFinishDialog.findViewById(R.id.highscoremessage);
        
        editTextAfterFinish = (EditText)customFinishDialog.findViewById(R.id.Edit);
        
        // The name field is pre-filled with the saved username, or with the name QuizUtil takes
        // from the system when none is saved.
        String user = QuizSettings.USERNAME;
        if(user == null)
        {
        	user = QuizUtil.getSystemUsername(this);
        }
        editTextAfterFinish.setText(user);
        Log.i(QuizSettings.APP_NAME,"user "+ user);
        if(isBetterThanCurrentResult == false)
        {
        	// NO NEW RECORD
        	editTextAfterFinish.setVisibility(View.GONE);
        	text.setVisibility(View.GONE);
        	highScoreMessage.setText(getResources().getString(R.string.ResultsActivity_no_new_high_score));
        }
        else
        {
        	// NEW RECORD
        	editTextAfterFinish.setVisibility(View.VISIBLE);
        	text.setVisibility(View.VISIBLE);
        	highScoreMessage.setText(getResources().getString(R.string.ResultsActivity_new_high_score));
        }
        
        ImageView imageNextView = (ImageView)customFinishDialog.findViewById(R.id.imageNextView);
        
        // Back closes the dialog and the whole activity without saving the result.
        customFinishDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
            	Log.i(QuizSettings.APP_NAME,"onKey");
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                	customFinishDialog.dismiss();
                	QuizActivity.this.finish();
                	return false;
                }
                // other keys go on to the name field
                return false;
            }
        });
        
        imageNextView.setOnClickListener(new View.OnClickListener() {
			  @Override public void onClick(View v) 
			  {
				  // Whatever name is in the field is stored in memory and in the session before
				  // updateQuizResults runs, so a saved result carries that name.
				  String username = editTextAfterFinish.getText().toString();
				  try {
					QuizSettings.USERNAME = username;
					QuizUtil.putSessionStringValue(QuizActivity.this, QuizSettings.SESSION_KEY_USERNAME, username);
				} catch (Exception e) {
					e.printStackTrace();
				}
				  
				  // updateQuizResults checks the score again and saves it only if it is still
				  // better.
				  updateQuizResults();
				  customFinishDialog.dismiss();
				  QuizActivity.this.finish();
			  } 
		});
        
        customFinishDialog.getWindow().getAttributes().height=WindowManager.LayoutParams.WRAP_CONTENT;
        customFinishDialog.show();
        customFinishDialog.getWindow().getAttributes().height=WindowManager.LayoutParams.WRAP_CONTENT;
        
        // Outside Bluetooth mode there is no opponent, so the opponent score area is hidden.
        if(mode == null || (!mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER) && !mode.equals(QuizSettings.MODE_BLUETOOTH_SLAVE)))
        {
        	RelativeLayout bluetoothScoreView = (RelativeLayout)customFinishDialog.findViewById(R.id.bluetoothScoreView);
            bluetoothScoreView.setVisibility(View.GONE);
        }
        

    	// In Bluetooth mode a spinner covers the dialog until QuizWaitForScoreAsyncTask sees the
    	// opponent's score.
    	if(mode!= null && (mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER) || mode.equals(QuizSettings.MODE_BLUETOOTH_SLAVE)))
		{
    		initDialog_SPINNER();
        	showDialog("In progress","Waiting for opponent");
        	QuizWaitForScoreAsyncTask quizWaitForScoreAsyncTask = new QuizWaitForScoreAsyncTask();
        	quizWaitForScoreAsyncTask.execute();
		}
    }
    
    /*******************************************************************************************
	 * 
	 * BLUETOOTH TRANSFER DATA
	 * 
	 *******************************************************************************************/
    void sendAllQuizRecordsDataToBluetooth()
    {
    	Log.i(QuizSettings.APP_NAME,"sendAllDataToBluetooth");
    	// Progress runs over 0..length: records fill the first half and tabs the second. With 10
    	// questions, record 9 shows 4 and tab 9 shows 5+4 = 9.
    	dialog.setMax(quizRecords.length);
    	for(int i=0; i<quizRecords.length; i++)
    	{
    		QuizRecord quizRecord = quizRecords[i];
    		
    		ArrayList<String> args = new ArrayList<String>();
    		
    		// Record item layout: the type name, the position, then the record id; the slave looks
    		// the id up in its own DAO.
    		args.add("QuizRecord");
    		args.add(String.valueOf(i));
    		args.add(String.valueOf(quizRecord.getId()));
    		
    		// Every record is sent before any tab, so the slave's quizRecords is filled by the
    		// time tabs are rebuilt against it.
    		bluetoothServerAsyncTask.sendBluetoothCommandSYNC(QuizActivity.this,QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_ITEM,args);
    		dialog.setProgress(i/2);
    	}
    	
    	for(int i=0;i<anwserTabs.length;i++)
    	{
    		AnwserTab anwserTab = anwserTabs[i];
    		
    		ArrayList<String> args = new ArrayList<String>();
    		
    		// Tab item layout: the type name, the position, then for each of the four slots in
    		// order its record id and correctness flag, giving ten strings in all.
    		args.add("AnwserTab");
    		args.add(String.valueOf(i));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(0).getQuizRecord().getId()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(0).isCorrect()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(1).getQuizRecord().getId()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(1).isCorrect()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(2).getQuizRecord().getId()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(2).isCorrect()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(3).getQuizRecord().getId()));
    		args.add(String.valueOf(anwserTab.getAnwserTabRecord(3).isCorrect()));
    		
    		bluetoothServerAsyncTask.sendBluetoothCommandSYNC(QuizActivity.this,QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_ITEM,args);
    		dialog.setProgress(quizRecords.length/2 + i/2);
    	}
    	
    	// DATA_END opens the slave's gate through onBLUETOOTH_COMMAND_SENDING_DATA_END.
    	bluetoothServerAsyncTask.sendBluetoothCommandSYNC(QuizActivity.this,QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_END,null);
    }
    
    /*******************************************************************************************
	 * 
	 * BLUETOOTH COMMAND RESIEVE
	 * 
	 *******************************************************************************************/
	@Override
	public void onBLUETOOTH_COMMAND_HANDSHAKE(String command,ArrayList<String> args) 
	{
		// NOTHING TO DO HERE
	}

	@Override
	public void onBLUETOOTH_COMMAND_CHOOSING_CATEGORIES(String command,ArrayList<String> args) 
	{
		// NOTHING TO DO HERE
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_START(String command,ArrayList<String> args) 
	{
		// args[0] is the question count sent by the master's init; a negative count leaves the
		// arrays unchanged.
		final int size = Integer.parseInt(args.get(0));
		Log.i(QuizSettings.APP_NAME,"onBLUETOOTH_COMMAND_SENDING_DATA_START size " + size);
		if(size < 0)
		{
			return;
		}
		// Both arrays are replaced at the announced size, and later DATA_ITEM commands fill them
		// by position.
		quizRecords = new QuizRecord[size];
		anwserTabs = new AnwserTab[size];
		handler.sendEmptyMessage(BLUETOOTH_COMMAND_SENDING_DATA_START_SHOW_DIALOG);
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_END(String command,ArrayList<String> args) 
	{
		// Closes the receiving progress dialog and opens the gate, so the slave's quiz thread
		// starts the questions.
		dialog.dismiss();//JUST ON SLAVE
		can_start_threads=true;// BOTH HERE
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_ITEM(String command,ArrayList<String> args) 
	{
		Message msg = handler.obtainMessage();
		// Every accepted item posts one progress update to the handler; an item rejected by the
		// range checks posts nothing.
		msg.what = BLUETOOTH_COMMAND_SENDING_DATA_ITEM_SHOW_DIALOG;//SEND THIS MESSAGE TO PROGRESS HANDLER
		
		String object = args.get(0);
		int index = Integer.parseInt(args.get(1));
		// The progress values match the master's: record i maps to i/2, and tab i maps to length/2
		// + i/2.
		if(object.equals("QuizRecord"))//DO THINGS ON SLAVE
		{
			// Items with a position outside the announced size, or arriving before DATA_START, are
			// dropped.
			if(quizRecords == null || index < 0 || index >= quizRecords.length)
			{
				return;
			}
			msg.obj = new Integer(index/2);
			int id = Integer.parseInt(args.get(2));
			QuizRecord quizRecord = quizRecordDAO.getQuizRecord(id);
			quizRecords[index] = quizRecord;
		}
		else if(object.equals("AnwserTab"))//DO THINGS ON SLAVE
		{
			if(quizRecords == null || anwserTabs == null || index < 0 || index >= anwserTabs.length)
			{
				return;
			}
			msg.obj = new Integer(quizRecords.length/2 + index/2);
			// Keeps -1 when no slot is flagged correct; if several are flagged, the last one wins.
			long id_correct_record = -1;
			AnwserTabRecord[] anwserTabRecords = new AnwserTabRecord[4];
			boolean is_correct = Boolean.parseBoolean(args.get(3));
			
			if(is_correct)
			{
				id_correct_record = Integer.parseInt(args.get(2));
			}
			
			// Slot k takes its id from args[2+2k] and its flag from args[3+2k], and each slot is
			// built against the received quizRecords.
			anwserTabRecords[0] = QuizUtil.getAnwserTabRecord(Integer.parseInt(args.get(2)),is_correct,quizRecords);
			
			is_correct = Boolean.parseBoolean(args.get(5));
			if(is_correct)
			{
				id_correct_record = Integer.parseInt(args.get(4));
			}	
			anwserTabRecords[1] = QuizUtil.getAnwserTabRecord(Integer.parseInt(args.get(4)),is_correct,quizRecords);
			
			is_correct = Boolean.parseBoolean(args.get(7));
			if(is_correct)
			{
				id_correct_record = Integer.parseInt(args.get(6));
			}	
			anwserTabRecords[2] = QuizUtil.getAnwserTabRecord(Integer.parseInt(args.get(6)),is_correct,quizRecords);
			
			is_correct = Boolean.parseBoolean(args.get(9));
			if(is_correct)
			{
				id_correct_record = Integer.parseInt(args.get(8));
			}	
			anwserTabRecords[3] = QuizUtil.getAnwserTabRecord(Integer.parseInt(args.get(8)),is_correct,quizRecords);
			
			// The tab is stored at its sent position, so the slave's question order matches the
			// master's.
			AnwserTab anwserTab = new AnwserTab(anwserTabRecords,id_correct_record,false);
			anwserTabs[index] = anwserTab;
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onBLUETOOTH_COMMAND_HANDSHAKE_RESP(String command, ArrayList<String> args) 
	{
		// NOTHING TO DO HERE
	}

	@Override
	public void onBLUETOOTH_COMMAND_SCORE(String command, ArrayList<String> args) 
	{
		Log.i(QuizSettings.APP_NAME,"SCORE!!!!!!!!");
		// Written on the Bluetooth callback thread; QuizWaitForScoreAsyncTask waits for the
		// seconds value to become non-zero.
		quiz_points_from_bluetooth = Integer.parseInt(args.get(0));
		quiz_seconds_from_bluetooth = Integer.parseInt(args.get(1));
	}
}
