/*
 * Lets two devices pair up for a Bluetooth quiz: it lists nearby devices, connects to the chosen
 * one and checks with a handshake that both run the same app and version. On creation it sets up
 * the dialog and device list, then gets the adapter, starts a discovery task and, if Bluetooth is
 * already on, asks for discoverability and starts a server task that calls back into the command
 * methods here. A tap on a row runs a connect task that sends the handshake and polls a volatile
 * field until the reply callback sets it. The answering device opens the quiz as slave when told
 * categories are being chosen.
 */
package mk.itzone.quizlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;
import mk.itzone.util.bluetooth.BluetoothCommandListener;
import mk.itzone.util.bluetooth.BluetoothServerAsyncTask;
import mk.itzone.util.bluetooth.BluetoothStateAdapterReceiver;
import mk.itzone.util.bluetooth.BluetoothStateDeviceBroadcastReceiver;
import mk.itzone.util.bluetooth.QuizBluetothDevice;

public class MultiplayerActivity extends Activity implements  AdapterView.OnItemClickListener, OnCancelListener, BluetoothCommandListener  {
	
	//REQUESTS FOR BLUETOOTH ENABLE AND VISIBILITY
    private static int REQUEST_ENABLE_BT = 1;
    private static int REQUEST_DISCOVERY = 2;

    //handler message codes
    public static int CONNECTING_SHOW_DIALOG = 1;
    public static int CONNECTING_PROBLEM_SHOW_DIALOG = 2;
    public static int CHOOSING_CATEGORIES_SHOW_DIALOG = 3;
    public static int SENDING_DATA_START_SHOW_DIALOG = 4;
    public static int SENDING_DATA_END_SHOW_DIALOG = 5;
    public static int SENDING_DATA_ITEM_SHOW_DIALOG = 6;
    public static int HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME_SHOW_DIALOG = 7;
    public static int HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION_SHOW_DIALOG = 8;

    /**
     * Result codes carried as strings in the handshake reply's second argument: 0 when both match,
     * 1 for a different package name, 2 for a different app version.
     */
    int HANDSHARE_RESPONSE_CODE_OK = 0;
    int HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME = 1;
    int HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION = 2;

    //UI
    ListView listView;
    
    //ADS
    protected AdView adView;
    
    /**
     * Backing list of the adapter; addBluetoothtolist appends to it and onItemClick indexes it by
     * row position.
     */
    ArrayList<QuizBluetothDevice> listItems;
    public ArrayAdapter<QuizBluetothDevice> adapter;
    
    /**
     * Search bar, hidden while a discovery task runs and shown again when one finishes.
     */
    RelativeLayout bottomBluetoothSearch;

    //CONNECTING state
    ProgressDialog dialog;
    /**
     * Each field holds the latest task of its kind so it can be cancelled later.
     */
    BluetoothConnectAsyncTask bluetoothConnectAsyncTask;
    public BluetoothServerAsyncTask bluetoothServerAsyncTask;
    BluetoothStateAsyncTask bluetoothStateAsyncTask;

    //from player2 handshake
    volatile int player2_handshake_response_code=-1;
    
    /**
     * Opens the category chooser in master mode; the connect task calls it after the opponent
     * accepted the handshake and was sent the starting-game command.
     */
    void startCategoryChooserActivity_Bluetooth(){
    	Intent intent = new Intent(MultiplayerActivity.this, CategoryChooserActivity.class);
    	intent.putExtra("mode", QuizSettings.MODE_BLUETOOTH_MASTER);
    	intent.putExtra("nextActivity", "QuizActivity");
    	startActivity(intent);
    }
    
    /**
     * Opens the quiz directly in slave mode, for the device that answered the handshake.
     */
    void startQuizActivity_BluetoothSlave(){
    	Intent intent = new Intent(MultiplayerActivity.this, QuizActivity.class);
    	intent.putExtra("mode", QuizSettings.MODE_BLUETOOTH_SLAVE);
    	intent.putExtra("nextActivity", "QuizActivity");
    	startActivity(intent);
    }

    /**
     * Reuses the single current ProgressDialog, changing only its title and message; it touches
     * views, so it is called from handleMessage on the main thread.
     */
    void showDialog(String title, String message){
		Log.i(QuizSettings.APP_NAME, "showBluetoothGameDialog");
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
    }

    /**
     * Restarts discovery: a running discovery task is cancelled first, and the new one registers
     * its receivers, clears the list and starts discovery again.
     */
    public void onBluetoothSearchClick(View arg0) {
    	if(bluetoothStateAsyncTask!=null)
    		bluetoothStateAsyncTask.cancel(true);
		bluetoothStateAsyncTask = new BluetoothStateAsyncTask(MultiplayerActivity.this);
		bluetoothStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Runs one discovery cycle: receivers are registered and discovery started on the main thread,
     * the background part waits for the adapter to stop discovering, and the search bar comes back
     * afterwards.
     */
    public class BluetoothStateAsyncTask extends AsyncTask<Void, Void, Void> {
    	Context ctx;

    	public BluetoothStateAsyncTask(Context ctx) {
    		this.ctx=ctx;
    	}
    	@Override
    	protected void onPreExecute() {
    		Log.i(QuizSettings.APP_NAME, "BluetoothStateAsyncTask onPreExecute");
    		// Stays hidden until onPostExecute shows it again.
    		bottomBluetoothSearch.setVisibility(RelativeLayout.GONE);
    		Log.i(QuizSettings.APP_NAME, "Register the BroadcastReceiver");
    		// One receiver instance is registered once per filter, so the single
    		// unregisterReceiver call in doInBackground removes it from all of them.
    		mReceiver = new BluetoothStateDeviceBroadcastReceiver(MultiplayerActivity.this);

    		IntentFilter onACL_CONNECTEDFilter =  new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    		IntentFilter onACL_DISCONNECT_REQUESTEDFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    		IntentFilter onACL_DISCONNECTEDFilter =  new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

    		IntentFilter onBOND_STATE_CHANGEDFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    		IntentFilter onCLASS_CHANGEDFilter = new IntentFilter(BluetoothDevice.ACTION_CLASS_CHANGED);
    		IntentFilter onFOUNDFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    		IntentFilter onNAME_CHANGEDFilter = new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED);

    		IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

    		registerReceiver(mReceiver, onACL_CONNECTEDFilter);
    		registerReceiver(mReceiver, onACL_DISCONNECT_REQUESTEDFilter);
    		registerReceiver(mReceiver, onACL_DISCONNECTEDFilter);
    		registerReceiver(mReceiver, onBOND_STATE_CHANGEDFilter);
    		registerReceiver(mReceiver, onCLASS_CHANGEDFilter);
    		registerReceiver(mReceiver, onFOUNDFilter);
    		registerReceiver(mReceiver, onNAME_CHANGEDFilter);
    		registerReceiver(mReceiver, stateFilter);
    		Log.i(QuizSettings.APP_NAME, "BroadcastReceiver registered");
    		// If discovery does not start, isDiscovering is false at the first check and the
    		// background loop ends at once.
    		bluetoothAdapter.startDiscovery();
    		// Each search starts from an empty list, so duplicate filtering in addBluetoothtolist
    		// applies within one search only. Clearing through the adapter tells the list view.
    		adapter.clear();
    	}
    	@Override
    	protected Void doInBackground(Void... params) {
    		Log.i(QuizSettings.APP_NAME, "BluetoothStateAsyncTask doInBackground");
    		Boolean serachingBluetothFlag=true;
    		// wait until discovery finishes or the task is cancelled
    		while(serachingBluetothFlag==true){
    			Boolean result = bluetoothAdapter.isDiscovering();
    			if(this.isCancelled()==true || result==false){
    				break;
    			}
    			try {
    				// cancel(true) interrupts this sleep; the exception is only printed, and the
    				// next pass sees isCancelled and breaks.
    				Thread.sleep(500);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    		Log.i(QuizSettings.APP_NAME, "BluetoothStateAsyncTask doInBackground END");
    		// Reached on both normal end and cancel, so the receivers registered in onPreExecute
    		// are released either way.
    		unregisterReceiver(mReceiver);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		// AsyncTask skips this for a cancelled task, so after a cancel the bar stays hidden
    		// until a later task finishes.
    		bottomBluetoothSearch.setVisibility(RelativeLayout.VISIBLE);
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(QuizSettings.APP_NAME, "destroing");
        // Only the adapter-state receiver is unregistered here; the discovery receivers are
        // released by the discovery task itself once the cancel below ends its loop.
        if(bluetoothStateReceiver!=null)
        	unregisterReceiver(bluetoothStateReceiver);
        if(bluetoothStateAsyncTask!=null){
        	Log.i(QuizSettings.APP_NAME, "bluetoothStateAsyncTask "+bluetoothStateAsyncTask.getStatus());
        	Log.i(QuizSettings.APP_NAME, "canceling bluetoothStateAsyncTask");
        	bluetoothStateAsyncTask.cancel(true);
        }
        if(bluetoothServerAsyncTask!=null){
        	Log.i(QuizSettings.APP_NAME, "bluetoothServerAsyncTask "+bluetoothServerAsyncTask.getStatus());
        	Log.i(QuizSettings.APP_NAME, "canceling bluetoothServerAsyncTask");
        	bluetoothServerAsyncTask.cancel(true);
        }
        if (adView != null) {
            adView.destroy();
        }
        Log.i(QuizSettings.APP_NAME, "destroyed");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the enable request closes the screen.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
        if (requestCode == REQUEST_DISCOVERY) {
            
        }
    }
    ////////////////////BLUETOOTH///////////////////////////
    BluetoothStateDeviceBroadcastReceiver mReceiver = null;
    BluetoothStateAdapterReceiver bluetoothStateReceiver = null;
    public BluetoothAdapter bluetoothAdapter = null;
    public void setBluetothDiscoverable(){
      
    }

    /**
     * A missing adapter ends the activity before any receiver is registered. If Bluetooth is off,
     * the enable request is shown and discovery still starts, but the discoverable request and the
     * server start only when the adapter is already on at this point.
     */
    public void initBluetoth(){
    	Log.i(QuizSettings.APP_NAME, "initBluetoth");
        // Getting the Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check for Bluetooth support in the first place
        if (bluetoothAdapter == null) {
            Toast.makeText(getBaseContext(), "No Bluetooth", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        //state
        Log.i(QuizSettings.APP_NAME, "Register the BroadcastReceiver");
        // Watches adapter on/off changes for the life of the activity; onDestroy unregisters it.
        bluetoothStateReceiver = new BluetoothStateAdapterReceiver(this);
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, stateFilter);

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        //start searching; the search and the server loop on threads of their own, so that the
        //connect task and the quiz can still run on the serial executor
        bluetoothStateAsyncTask = new BluetoothStateAsyncTask(MultiplayerActivity.this);
        bluetoothStateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Make this device discoverable and start the server
        if (bluetoothAdapter.isEnabled()) {
            Intent discoverableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the system to keep this device discoverable for 400 seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 400);
            startActivityForResult(discoverableIntent, REQUEST_DISCOVERY);
            // At most one server task is started per activity; the connect task fetches its server
            // through the static getInatance instead of this field.
            if(bluetoothServerAsyncTask==null){
                bluetoothServerAsyncTask = new BluetoothServerAsyncTask(MultiplayerActivity.this, bluetoothAdapter);
                // Both listener slots point at this activity, so commands received by the server
                // reach the onBLUETOOTH_COMMAND_ methods below.
                bluetoothServerAsyncTask.setBluetoothCommandListener(this);
                bluetoothServerAsyncTask.setFirstBluetoothCommandListener(this);
                bluetoothServerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Only one ProgressDialog exists at a time; the old one is dismissed before being replaced.
     * Cancelling reaches onCancel, which stops a connect attempt that still waits.
     */
    void initDialog_HORIZONTAL(){
    	if(dialog!=null)
    		dialog.dismiss();
    	dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
    }
    
    /**
     * Same setup as the horizontal variant but with an indeterminate spinner; init calls it so a
     * dialog exists before any handler message reaches showDialog.
     */
    void initDialog_SPINNER(){
    	if(dialog!=null)
    		dialog.dismiss();
    	dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
    }
    
    /**
     * Must run before initBluetoth, because the discovery task clears adapter and hides
     * bottomBluetoothSearch, both set up here.
     */
    protected void init() {
        initDialog_SPINNER();
    	adView = (AdView) findViewById(R.id.adView);
    	bottomBluetoothSearch=(RelativeLayout)findViewById(R.id.bottomBluetoothSearch);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        listView = (ListView) findViewById(R.id.mylist);
        listView.setOnItemClickListener(this);
        
        listItems = new ArrayList<QuizBluetothDevice>();
        
        Log.i(QuizSettings.APP_NAME, "listItems  "+listItems);
        // ArrayAdapter shows each device's toString() in text1 of the row layout and uses
        // listItems as its backing list.
        adapter = new ArrayAdapter<QuizBluetothDevice>(this, R.layout.bluetooth_listview_item_row, R.id.text1, listItems);
        Log.i(QuizSettings.APP_NAME, "adapter "+adapter);
        listView.setAdapter(adapter);
    }

    /**
     * Adds a found device unless one with the same address and the same name is already listed;
     * TextUtils.equals treats two null names as equal. For example, a device reported first with a
     * null name and later with a name gets a second row, since only the address matches. The list
     * is changed directly, not through the adapter.
     */
    public void addBluetoothtolist(QuizBluetothDevice quizBluetothDevice ){
        int size = listItems.size();
        // With an empty list the loop below would find no match anyway, so this branch just skips
        // it.
        if(size==0){
            listItems.add(quizBluetothDevice);
        } else {
            for(int i=0; i<size; i++){
            	Log.i(QuizSettings.APP_NAME, "getting fromnlist");
                QuizBluetothDevice quizBluetothDevicefromlist = listItems.get(i);
                if(       quizBluetothDevice.bluetoothDevice.getAddress().equals(quizBluetothDevicefromlist.bluetoothDevice.getAddress())
                        && TextUtils.equals(quizBluetothDevice.bluetoothDevice.getName(), quizBluetothDevicefromlist.bluetoothDevice.getName())){
                	Log.i(QuizSettings.APP_NAME, "device on the list");
                	return;
                }
            }
            listItems.add(quizBluetothDevice);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first because init looks up views, then init before initBluetoth, which uses the
        // adapter and the dialog.
        setContentView(R.layout.activity_multiplayer);
        init();
        initBluetoth();
    }

//////////////////////ON LIST ITEM CLICKED/////////////////////////
    @Override
    public void onItemClick(AdapterView<?> parent, View viev, int position,
                   long id) {
        Log.i(QuizSettings.APP_NAME, "onItemClick");
        // Position indexes listItems directly, since that list backs the adapter.
        QuizBluetothDevice device = listItems.get(position);
        //STARTING GAME
        handler.sendEmptyMessage(CONNECTING_SHOW_DIALOG);
        // A previous attempt is cancelled first; that task checks for cancellation only while
        // waiting for the handshake reply.
        if(bluetoothConnectAsyncTask!=null)
        	bluetoothConnectAsyncTask.cancel(true);
        bluetoothConnectAsyncTask = new BluetoothConnectAsyncTask(MultiplayerActivity.this, device);
        bluetoothConnectAsyncTask.execute();
    }
    
    /**
     * Connects as the initiating player: connect, send the handshake, wait for the reply code,
     * then either report a mismatch or send the starting-game command and open the category
     * chooser.
     */
    public class BluetoothConnectAsyncTask extends AsyncTask<Void, Void, Void> {
    	Context ctx;
    	QuizBluetothDevice device;
    	
    	public BluetoothConnectAsyncTask(Context ctx, QuizBluetothDevice device) {
    		this.device=device;
    		this.ctx=ctx;
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		Log.i(QuizSettings.APP_NAME, "BluetoothConnectAsyncTask doInBackground");
    		// Stopping discovery also makes the discovery task's loop see isDiscovering false and
    		// end.
    		bluetoothAdapter.cancelDiscovery();
			try {
				BluetoothServerAsyncTask bluetoothServerAsyncTask = BluetoothServerAsyncTask.getInatance();
				// Reset to -1, meaning no reply yet, before connecting so a code left from an
				// earlier attempt can't end the wait below; onBLUETOOTH_COMMAND_HANDSHAKE_RESP
				// sets it, and volatile makes that write visible to this loop.
				player2_handshake_response_code = -1;
				bluetoothServerAsyncTask.connect(device.bluetoothDevice);
				
				ArrayList<String> args = new ArrayList<String>();
				// Index 0 is the package name and index 1 the version, the order
				// onBLUETOOTH_COMMAND_HANDSHAKE reads them in.
				args.add(QuizSettings.APP_PACKAGE_NAME);
				args.add(QuizSettings.APP_VERSION);
				bluetoothServerAsyncTask.sendBluetoothCommandSYNC(ctx, QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE, args);
				Log.i(QuizSettings.APP_NAME, "waiting for handshake response ");
				// Polls every 100 ms with no time limit; only a reply or a cancel, from onCancel
				// or a new tap, ends the wait.
				while(player2_handshake_response_code==-1){
					if(this.isCancelled()){
						dialog.dismiss();
						Log.i(QuizSettings.APP_NAME, "connecting canceled");
						return null;
					}
					QuizUtil.sleep(100);
				}
				Log.i(QuizSettings.APP_NAME, "got handshake response ["+player2_handshake_response_code+"]");
				// Codes 1 and 2 each get their own dialog text and stop here; code 0, and any
				// other number, goes on to start the game.
				if(player2_handshake_response_code==HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME){
					handler.sendEmptyMessage(HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME_SHOW_DIALOG);
					return null;
				} else if(player2_handshake_response_code==HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION){
					handler.sendEmptyMessage(HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION_SHOW_DIALOG);
					return null;
				}
				
				//Send starting game to player2
				bluetoothServerAsyncTask.sendBluetoothCommandSYNC(ctx, QuizSettings.BLUETOOTH_COMMAND_STARTING_GAME, null);
				dialog.dismiss();
				//START QUIZ
				startCategoryChooserActivity_Bluetooth();			
			} catch (IOException e) {
				// An IOException from connect or either send lands here; the handler switches the
				// dialog text to a communication problem.
				Log.e(QuizSettings.APP_NAME, "onItemClick error "+e.getClass()+" "+e.getMessage());
				handler.sendEmptyMessage(CONNECTING_PROBLEM_SHOW_DIALOG);
			}
    		Log.i(QuizSettings.APP_NAME, "BluetoothConnectAsyncTask doInBackground END");
    		return null;
    	}
    }

    @Override
	public void onCancel(DialogInterface dialog) {
    	Log.i(QuizSettings.APP_NAME, "dialog canceled");
    	if(bluetoothConnectAsyncTask!=null)
    		bluetoothConnectAsyncTask.cancel(true);
	}

	/**
	 * Created with the activity, so it handles messages on the main thread; background tasks post
	 * codes here instead of touching the dialog.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each branch keeps the same title and only changes the message; a code with no branch
			// gets only the base call.
			if (msg.what == CONNECTING_SHOW_DIALOG) {
				showDialog("In progress", "Connecting to opponent");
			} else if (msg.what == CONNECTING_PROBLEM_SHOW_DIALOG){
				showDialog("In progress", "Communication problem");
			} else if(msg.what == HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME_SHOW_DIALOG){
				showDialog("In progress", "Wrong Application");
			} else if(msg.what == HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION_SHOW_DIALOG){
				showDialog("In progress", "App version should be the same");
			} else if (msg.what == CHOOSING_CATEGORIES_SHOW_DIALOG){
				showDialog("In progress", "Opponent is choosing categories");
			}
			super.handleMessage(msg);
		}
	};
    
	/////////////////BLUETOOTH COMMANDS INTERFACE/////////////////////
	@Override
	public void onBLUETOOTH_COMMAND_HANDSHAKE(String command,ArrayList<String> args) {
		// Answering side of the handshake: expects the package name at index 0 and the version at
		// index 1. The package is checked first, so a device that differs in both gets code 1. The
		// reply puts this app's package name first and the code second, e.g. same package but
		// another version gives the code "2", which the initiator shows as the version dialog.
		Log.i(QuizSettings.APP_NAME, "onBLUETOOTH_COMMAND_HANDSHAKE");
		String player2_packageName = args.get(0);
		String player2_appVersion = args.get(1);
		
		ArrayList<String> argsresp = new ArrayList<String>();
		argsresp.add(QuizSettings.APP_PACKAGE_NAME);
		if(player2_packageName.equals(QuizSettings.APP_PACKAGE_NAME)==false){
   			argsresp.add(String.valueOf(HANDSHARE_RESPONSE_CODE_WRONG_PACKAGE_NAME));
   			bluetoothServerAsyncTask.sendBluetoothCommandASYNC(MultiplayerActivity.this, QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE_RESP, argsresp);
		} else if(player2_appVersion.equals(QuizSettings.APP_VERSION)==false){
   			argsresp.add(String.valueOf(HANDSHARE_RESPONSE_CODE_WRONG_APP_VERSION));
   			bluetoothServerAsyncTask.sendBluetoothCommandASYNC(MultiplayerActivity.this, QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE_RESP, argsresp);
		} else {
   			argsresp.add(String.valueOf(HANDSHARE_RESPONSE_CODE_OK));
   			bluetoothServerAsyncTask.sendBluetoothCommandASYNC(MultiplayerActivity.this, QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE_RESP, argsresp);
   			Log.i(QuizSettings.APP_NAME, "onBLUETOOTH_COMMAND_HANDSHAKE END");
		}
	}

	@Override
	public void onBLUETOOTH_COMMAND_CHOOSING_CATEGORIES(String command, ArrayList<String> args) {
		// On this command the device opens the quiz as slave.
		Log.i(QuizSettings.APP_NAME, "startQuizActivity_BluetoothSlave start");
		startQuizActivity_BluetoothSlave();
		Log.i(QuizSettings.APP_NAME, "startQuizActivity_BluetoothSlave END");
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_START(String command,ArrayList<String> args) {
		
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_END(String command, ArrayList<String> args) {
		
	}

	@Override
	public void onBLUETOOTH_COMMAND_SENDING_DATA_ITEM(String command, ArrayList<String> args) {
		
	}

	@Override
	public void onBLUETOOTH_COMMAND_SCORE(String command, ArrayList<String> args) {
	}

	@Override
	public void onBLUETOOTH_COMMAND_HANDSHAKE_RESP(String command,	ArrayList<String> args) {
		// Initiator side: parses the code at index 1 and stores it, which ends the connect task's
		// wait; a non-numeric code throws NumberFormatException here instead.
		Log.i(QuizSettings.APP_NAME, "onBLUETOOTH_COMMAND_HANDSHAKE_RESP");
		String player2_packageName = args.get(0);
		player2_handshake_response_code = Integer.parseInt(args.get(1));
	}
}
