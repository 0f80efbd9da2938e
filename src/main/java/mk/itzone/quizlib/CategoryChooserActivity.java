/*
 * Lets the user choose which quiz categories to include before opening either the quiz screen or
 * the gallery screen. onCreate runs init, which reads the "mode" and "nextActivity" intent extras
 * and finds the views, and then updateActivityView. That method loads the categories through the
 * DAO, turns each one into a checked Child and shows them in an expandable list. The checked state
 * held in the adapter's first group is the shared state that canGoNext, update_Counters, the
 * select and deselect handlers and onNextClick all read or change. onNextClick passes the checked
 * categories' global ids and the mode on to the chosen activity.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import mk.itzone.util.CategoryRecord;
import mk.itzone.util.Child;
import mk.itzone.util.QuizRecordDAO;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.bluetooth.BluetoothServerAsyncTask;
import mk.itzone.util.listadapters.ExpandableListAdapter;

public class CategoryChooserActivity extends Activity implements  ExpandableListView.OnGroupClickListener  {
	
	/**
	 * Built by updateExtendedView, so it stays null until that runs; the checked flags of its
	 * first group's children are the user's current selection.
	 */
	ExpandableListAdapter adapter = null;
	public ImageView imageNextView = null;
	public TextView topLeftCategoryCountView = null;
	public TextView topLeftQuizCountView = null;
	ArrayList<CategoryRecord> categoryRecords = null;
	ArrayList<Child> childs = null;
	/**
	 * Name of the screen to open next, taken from the intent; canGoNext and onNextClick compare it
	 * with "QuizActivity" and "GalleryActivity".
	 */
	String nextActivity ;
	protected AdView adView;
	/**
	 * Taken from the intent and passed on unchanged to the next activity; when it equals
	 * QuizSettings.MODE_BLUETOOTH_MASTER, init also sends a Bluetooth command.
	 */
	String mode = "";
	QuizRecordDAO quizRecordDAO;
	//-------------------------------------------------------------
	protected void init()
	{	
		mode = (String) getIntent().getSerializableExtra("mode");
		Log.i(QuizSettings.APP_NAME,"mode="+mode);
		//---------------------------------------------------------
	   	nextActivity = (String) getIntent().getSerializableExtra("nextActivity");
	   	Log.i(QuizSettings.APP_NAME,"nextActivity="+nextActivity);
	    //--------------------------------------------------------------
	   	if (mode!=null && mode.equals(QuizSettings.MODE_BLUETOOTH_MASTER)){
	    	// In Bluetooth master mode, the shared server task sends the choosing-categories
	    	// command with no payload before the views are looked up.
	    	BluetoothServerAsyncTask bluetoothServerAsyncTask = BluetoothServerAsyncTask.getInatance();
	    	bluetoothServerAsyncTask.sendBluetoothCommandSYNC(this, QuizSettings.BLUETOOTH_COMMAND_CHOOSING_CATEGORIES, null);
	   	}
	   	//--------------------------------------------------------------
	   	imageNextView = (ImageView)findViewById(R.id.imageNextView);
	   	topLeftCategoryCountView = (TextView)findViewById(R.id.topLeftCategoryCountView);
	   	topLeftQuizCountView = (TextView)findViewById(R.id.topLeftQuizCountView);
	   	//-------------------------------------------------------------
	    adView = (AdView) findViewById(R.id.adView);
	    adView.setVisibility(View.VISIBLE);
	    adView.loadAd(new AdRequest.Builder().build());
	}
	//-------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_chooser);
		//------------------------------------------
	    init();
	    //------------------------------------------
	    updateActivityView();
	}
	//-------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}
	//-------------------------------------------------------------
	public void updateActivityView()
	{	
	    //--------------------------------------------------------------
	   	quizRecordDAO = new QuizRecordDAO(this);
	   	// The DAO is open only for this one read; the category list then stays in memory.
	   	quizRecordDAO.open();
	   	categoryRecords = (ArrayList<CategoryRecord>) quizRecordDAO.getAllCategoryRecords();
	   	quizRecordDAO.close();
	   	//--------------------------------------------------------------
	   	childs = new ArrayList<Child>();
	   	//--------------------------------------------------------------
	   	String choosedString = getResources().getString(R.string.CategoryChooserActivity_choosed);
	   	for (int i=0;i<categoryRecords.size();i++){
	   		CategoryRecord categoryRecord = categoryRecords.get(i);
	   		Child child = new Child();
	   		// Every category starts checked, so the whole set is selected when the screen opens.
	   		child.setChecked(true);
	   		//---------------------------------------
	   		child.setName(categoryRecord.getName());
	   		child.setGroup(categoryRecord.getGroup());
	   		child.setId(categoryRecord.getId());
	   		// onNextClick later sends the global id, not the local id, to the next activity.
	   		child.setGlobal_id(categoryRecord.getGlobal_id());
	   		//----------------------------------------
	   		//number of quizes in given category
	   		child.setQuiz_count(categoryRecord.getQuiz_count());
	   		//----------------------------------------
	   		childs.add(child);
	   	}
	    //--------------------------------------------------------------
	   	updateExtendedView(childs);
	   	//--------------------------------------------------------------
	   	update_Counters();
	}
	//-------------------------------------------------------------
	void updateExtendedView(ArrayList<Child> childs) 
	{
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView); 
		//----------
		adapter = new ExpandableListAdapter(this, new ArrayList<>(),new ArrayList<>());
		listView.setAdapter(adapter);
	    //----------
		for (int i=0;i<categoryRecords.size();i++){
			adapter.addItem(childs.get(i));
		}
	    //----------
		int count = adapter.getGroupCount();
		// Expands every group the adapter created so that all categories are visible; i runs from
		// 1 to count, so the expanded group indexes are 0 to count-1.
		for (int i = 1; i <= count; i++)
			listView.expandGroup(i - 1);
		//---------------------------------------
	}
	//-------------------------------------------------------------
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		// Returning false leaves group clicks to the list's default handling.
		return false;
	}
	//------------------------------------------------------------
	public boolean canGoNext()
	{
		// Only the first group's children are read here, as in changeAllCheckboxes,
		// update_Counters and onNextClick.
		int size = adapter.children.get(0).size();
		int size_checked = 0;
		int quiz_count = 0;
		for (int i=0;i<size;i++){
			if (adapter.children.get(0).get(i).isChecked())
			{
				size_checked++;
				quiz_count +=adapter.children.get(0).get(i).getQuiz_count();
			}
		}
		//Quiz needs at least 4 questions, Gallery at least one
		boolean ret = true;
		// Example: checked categories holding 3 quizzes in total allow GalleryActivity but not
		// QuizActivity, and a total of 0 blocks both.
		if (
			    (quiz_count <4 && nextActivity.equals("QuizActivity"))
				||  
				(quiz_count == 0)
		   )
			{
				ret = false;
			}
		return ret;
	}
	//-------------------------------------------------------------
	public void changeAllCheckboxes(boolean newstate) 
	{
		// Changes only the model. Callers must then call notifyDataSetChanged and update_Counters
		// so that the list and the counters show the change.
		int size = adapter.children.get(0).size();
		for (int i=0;i<size;i++){
			adapter.children.get(0).get(i).setChecked(newstate);
		}
	}
	//-------------------------------------------------------------
	public void onDeselectAllClick(View v) 
	{
		changeAllCheckboxes(false);
		//----------
		adapter.notifyDataSetChanged();
		//----------
		update_Counters();
	}
	//-------------------------------------------------------------
	public void onSelectAllClick(View v) 
	{
		changeAllCheckboxes(true);
		//----------
		adapter.notifyDataSetChanged();
		//----------
		update_Counters();
	}
	//-------------------------------------------------------------
	public void onNextClick(View v) 
	{
		// intent stays null if nextActivity names neither screen.
		Intent intent = null;
		if (nextActivity.equals("QuizActivity"))
		{
			intent = new Intent(this, QuizActivity.class);
		}
		else if (nextActivity.equals("GalleryActivity"))
		{
			intent = new Intent(this, GalleryActivity.class);
		}
		//--------------------------------------------------------------
		if (canGoNext())
		{
			//--------------------------------------------------------------
			int size_checked = 0;
			// Uses two passes: the first counts the checked items to size the array, and the
			// second fills it in list order. Example: items with global ids 5, 7 and 9, with only
			// 5 and 9 checked, give category_ids {5, 9}.
			int size = adapter.children.get(0).size();
			for (int i=0;i<size;i++){
				if (adapter.children.get(0).get(i).isChecked())
				{size_checked++; }
			}
			int[] category_ids = new int[size_checked];
			//--------------------------------------------------------------
			int tabid = 0;
			for (int i=0;i<size;i++){
				if (adapter.children.get(0).get(i).isChecked())
				{
					category_ids[tabid++] = adapter.children.get(0).get(i).getGlobal_id(); 
				}
			}
			//--------------------------------------------------------------
			intent.putExtra("category_ids", category_ids);
			//--------------------------------------------------------------
		    intent.putExtra("mode",mode);
			//--------------------------------------------------------------
		    startActivity(intent);
			// finish() removes the chooser, so going back from the next screen skips it.
			finish();
		}
		else {
			Toast.makeText(this, "select category (more than 4 questions)", Toast.LENGTH_LONG).show();
		}
	}
	//-------------------------------------------------------------
	public void update_Counters()
	{
		// Recomputes both totals from the adapter on each call rather than tracking them step by
		// step.
		int size = adapter.children.get(0).size();
		int size_checked = 0;
		int quiz_count = 0;
		for (int i=0;i<size;i++){
			if (adapter.children.get(0).get(i).isChecked())
			{
				size_checked++;
				quiz_count += adapter.children.get(0).get(i).getQuiz_count();
			}
		}
		//----------
		topLeftCategoryCountView.setText(String.valueOf(size_checked));
		topLeftQuizCountView.setText(String.valueOf(quiz_count));
		//----------
		if (!canGoNext())
		{
			// The gray arrow shows that canGoNext currently fails; onNextClick checks canGoNext
			// again on its own.
			imageNextView.setImageResource(R.drawable.next_gray);
		}
		else {
			imageNextView.setImageResource(R.drawable.next);
		}
	}
}
