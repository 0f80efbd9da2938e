/*
 * Runs one RFCOMM endpoint that can either accept a connection (doInBackground, on the server
 * socket opened in onPreExecute) or dial out (connect). Either way the socket goes to one
 * ManageConnectionAsyncTask. That task polls the socket, splits each incoming line into a command
 * and fields, and dispatches them to bluetoothCommandListener. It also writes whatever line is
 * waiting in DATA_TO_SEND. Senders hand a line over through that volatile field and spin until the
 * connection task clears it: the SYNC variant blocks its caller, and the ASYNC one does the
 * waiting on sendThread. Each new connection cancels the previous task and resets the listener to
 * firstBluetoothCommandListener.
 */
package mk.itzone.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.UUID;

import mk.itzone.quizlib.MultiplayerActivity;
import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

public class BluetoothServerAsyncTask extends AsyncTask<Void, Void, Void> {

    BluetoothAdapter bluetoothAdapter;
    Context ctx;
    /**
     * Static reference to the most recently constructed instance; getInatance returns null until
     * one exists.
     */
    static BluetoothServerAsyncTask inatance;

    /**
     * STATE_SERVER and STATE_CLIENT are values for the state field below. SEND_MESSAGE is the
     * Message.what value the handler acts on.
     */
    static int STATE_SERVER = 0;
    static int STATE_CLIENT = 1;
    static int SEND_MESSAGE = 2;

    /**
     * The single task currently owning a socket; it is replaced, and the old one cancelled, on
     * every new connection.
     */
    ManageConnectionAsyncTask manageConnectionAsyncTask = null;
    /**
     * Becomes STATE_CLIENT only after connect() succeeds; accepting a connection leaves it
     * unchanged.
     */
    int state = STATE_SERVER;
    /**
     * bluetoothCommandListener receives dispatched commands; firstBluetoothCommandListener is
     * restored into it whenever a new connection starts, so each session begins with the same
     * handler.
     */
    BluetoothCommandListener bluetoothCommandListener = null;
    BluetoothCommandListener firstBluetoothCommandListener = null;
    // line waiting to be written by the connection task; reset to null once sent
    volatile String DATA_TO_SEND = null;


    public BluetoothServerAsyncTask(Context ctx, BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.ctx = ctx;
        inatance = this;
    }

    /**
     * Returns only after a running connection task has written the line and cleared DATA_TO_SEND.
     * For example "X" with ["3","5"] becomes "X;3;5", and a null element becomes "null".
     */
    public void sendBluetoothCommandSYNC(Context ctx, String command, ArrayList args) {

        StringBuffer in = new StringBuffer(command);
        if (args != null) {
            int size = args.size();
            for (int i = 0; i < size; i++) {
                in.append(";" + args.get(i));
            }
        }
        Log.i(QuizSettings.APP_NAME, "sendBluetoothCommand " + in);
        // one sender at a time, so no line overwrites another before it is written
        synchronized (this) {
            while (DATA_TO_SEND != null) {
                QuizUtil.sleep(10);
            }
            DATA_TO_SEND = in.toString();
            // Keeps holding the lock until the connection task clears the field, so other senders
            // queue behind this line rather than replacing it.
            while (DATA_TO_SEND != null) {
                QuizUtil.sleep(10);
            }
        }
        Log.i(QuizSettings.APP_NAME, "sendBluetoothCommand sent");
    }

    /**
     * Returns at once. The line is queued on sendThread, whose messages are handled one at a time,
     * so lines sent through this method go out in the order they were queued.
     */
    public void sendBluetoothCommandASYNC(final Context ctx, String command, ArrayList args) {

        StringBuffer in = new StringBuffer(command);
        if (args != null) {
            int size = args.size();
            for (int i = 0; i < size; i++) {
                in.append(";" + args.get(i));
            }
        }
        Message msg = handler.obtainMessage();
        msg.what = SEND_MESSAGE;
        msg.obj = in.toString();
        handler.sendMessage(msg);

    }

    public void startManageConnectionAsyncTask(BluetoothSocket socket) {
        if (manageConnectionAsyncTask != null) {
            // cancel(true) makes the old task's loop stop at its next isCancelled check, after
            // which it closes its own reader, writer and socket.
            manageConnectionAsyncTask.cancel(true);
        }
        manageConnectionAsyncTask = new ManageConnectionAsyncTask(socket);
        // Its own thread: it loops until cancelled, and the sender waiting for it may hold the
        // serial executor.
        manageConnectionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopManageConnectionAsyncTask() {
        if (manageConnectionAsyncTask != null) {
            manageConnectionAsyncTask.cancel(true);
        }
    }

    /**
     * Order matters: the old connection task is stopped and the listener reset before the blocking
     * connect, so no stale task reads from or writes to the new session. The device is also stored
     * in BluetoothConnectionManager.device.
     */
    public void connect(BluetoothDevice device) throws IOException {
        BluetoothConnectionManager.device = device;

        stopManageConnectionAsyncTask();

        setBluetoothCommandListener(firstBluetoothCommandListener);

        Log.i(QuizSettings.APP_NAME, "bluetoothConnect(BluetoothDevice)");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(QuizSettings.BLUETOOTH_UUID));


        Log.i(QuizSettings.APP_NAME, "bluetooth client connecting");
        // Blocks until connected. An IOException here closes the new socket and leaves the previous
        // task stopped and state unchanged.
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        Log.i(QuizSettings.APP_NAME, "bluetooth client connected");
        startManageConnectionAsyncTask(socket);
        // Reached only if connect() did not throw; the new socket is handed over to the connection
        // task from here on.
        state = STATE_CLIENT;




    }

    public static BluetoothServerAsyncTask getInatance() {
        return inatance;
    }

    public void setBluetoothCommandListener(BluetoothCommandListener bluetoothCommandListener) {
        this.bluetoothCommandListener = bluetoothCommandListener;
    }

    public void setFirstBluetoothCommandListener(BluetoothCommandListener bluetoothCommandListener) {
        this.firstBluetoothCommandListener = bluetoothCommandListener;
    }

     // the handler's own thread, so that its wait never holds the thread that constructed this task
     final HandlerThread sendThread = new HandlerThread("BluetoothServerAsyncTask send");
     {
         sendThread.start();
     }

     /**
      * This Handler runs on sendThread, which ends with this task.
      */
     public final Handler handler = new Handler(sendThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {

             // Only SEND_MESSAGE is acted on; every message still reaches super.handleMessage.
             if (msg.what == SEND_MESSAGE) {
                 String in = (String)msg.obj;
                 // Locks the same object as sendBluetoothCommandSYNC, so both paths share the
                 // single DATA_TO_SEND slot without overwriting each other.
                 synchronized (BluetoothServerAsyncTask.this) {
                     while (DATA_TO_SEND != null) {
                         QuizUtil.sleep(10);
                     }
                     DATA_TO_SEND = in;
                     while (DATA_TO_SEND != null) {
                         QuizUtil.sleep(10);
                     }
                 }
                }



            super.handleMessage(msg);
        }
    };

    /**
     * StringTokenizer skips empty tokens, so "X;;5" yields command "X" and args ["5"]. A line that
     * is empty or holds only semicolons makes nextElement throw NoSuchElementException.
     */
    String processLine(String in) {

        Log.i(QuizSettings.APP_NAME,"processLine "+in);
        String ret = null;

        ArrayList<String> args = new ArrayList<String>();

        StringTokenizer stk = new StringTokenizer(in, ";");
        String command = (String) stk.nextElement();

        while (stk.hasMoreElements()) {
            args.add((String) stk.nextElement());
        }
        ret = processCommand(command, args);
        return ret;
    }

    /**
     * Matches the command against the QuizSettings constants and calls the listener method of the
     * same name. This runs on the connection task's thread, not the UI thread. Unknown commands,
     * or a null listener, are ignored, and the result is always null.
     */
    String processCommand(String command, ArrayList<String> args) {

        Log.i(QuizSettings.APP_NAME,"processCommand "+command+" bluetoothCommandListener "+bluetoothCommandListener);

        String ret = null;
        if (command.equals(QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_HANDSHAKE(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_HANDSHAKE_RESP)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_HANDSHAKE_RESP(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_CHOOSING_CATEGORIES)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_CHOOSING_CATEGORIES(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_START)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_SENDING_DATA_START(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_END)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_SENDING_DATA_END(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_SENDING_DATA_ITEM)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_SENDING_DATA_ITEM(command,args);
        }else if (command.equals(QuizSettings.BLUETOOTH_COMMAND_SCORE)) {
            if (bluetoothCommandListener!=null) bluetoothCommandListener.onBLUETOOTH_COMMAND_SCORE(command,args);
        }

        return ret;
    }

    /**
     * An inner class, so it reads and clears the outer DATA_TO_SEND and dispatches through the
     * outer processLine and listener.
     */
    public class ManageConnectionAsyncTask extends AsyncTask<Void, Void, Void> {
        BufferedReader reader = null;
        PrintWriter writer = null;
        BluetoothSocket socket;
        public ManageConnectionAsyncTask(BluetoothSocket socket) {
            this.socket = socket;
        }


        @Override
        protected Void doInBackground(Void... params) {
            Log.i(QuizSettings.APP_NAME, "ManageConnectionAsyncTask doInBackground");


            // Time of the last PING log line; once more than 25 seconds have passed, one log entry
            // is written and the time is reset.
            Calendar last = Calendar.getInstance();

            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                writer = new PrintWriter(socket.getOutputStream(), true);
                Log.i(QuizSettings.APP_NAME, "reader and writer created");
                boolean finished = false;
                // One poll cycle per 40 ms: read at most one line, write at most one pending line,
                // then sleep. A queued line therefore waits up to about one cycle.
                while (!finished && !isCancelled()) {
                    Calendar now = Calendar.getInstance();
                    if (QuizUtil.getDateDiffInSeconds(now, last) > 25) {
                        Log.i(QuizSettings.APP_NAME, "ManageConnectionAsyncTask PING socket:"+socket.toString());
                        last = now;
                    }
                    // ready() keeps the loop from blocking when nothing has arrived. Once some
                    // characters are ready, readLine still waits for the rest of that line.
                    if (reader.ready()) {
                        String data = reader.readLine();
                        processLine(data);
                    }
                    if (DATA_TO_SEND != null) {
                        writer.println(DATA_TO_SEND);
                        writer.flush();
                        Log.i(QuizSettings.APP_NAME, "Send to client :" + DATA_TO_SEND);
                        // Clearing the field is what releases the sender spinning in
                        // sendBluetoothCommandSYNC or the handler.
                        DATA_TO_SEND = null;
                    }
                    QuizUtil.sleep(40);
                }
                Log.i(QuizSettings.APP_NAME, "ManageConnectionAsyncTask doInBackground END");
                // Reached when the task is cancelled; resources are closed in reader, writer,
                // socket order and the fields nulled.
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // closing the socket closes its reader and writer too
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return null;
        }


    }


    /**
     * Opened in onPreExecute; it stays null if listening failed, which keeps the accept loop from
     * running.
     */
    private BluetoothServerSocket serverSocket;


    @Override
    protected Void doInBackground(Void... params) {
        Log.i(QuizSettings.APP_NAME, "BluetoothServerAsyncTask doInBackground");

        boolean finished = false;
        // with no server socket, as when listening failed, there is nothing to accept
        while (!finished && !isCancelled() && serverSocket != null) {

            try {
                Log.i(QuizSettings.APP_NAME, "BluetoothServerAsyncTask waiting for clients...");
                // Blocks until a peer connects. Each accepted socket replaces the current
                // connection, whether it was accepted or dialled out.
                BluetoothSocket socket = serverSocket.accept();

                stopManageConnectionAsyncTask();
                setBluetoothCommandListener(firstBluetoothCommandListener);

                ((MultiplayerActivity) ctx).bluetoothAdapter.cancelDiscovery();

                Log.i(QuizSettings.APP_NAME, "actepted");
                startManageConnectionAsyncTask(socket);
            } catch (IOException e) {
                // An accept failure retries immediately, skipping the 100 ms sleep below.
                continue;
            }


            QuizUtil.sleep(100);
        }

        // Shutdown order: close the listening socket, cancel the connection task, then quit
        // sendThread. Once its looper has quit, messages posted to handler are no longer
        // delivered.
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e(QuizSettings.APP_NAME, "BluetoothServerAsyncTask error " + e.getClass() + " " + e.getMessage());
        }
        if (manageConnectionAsyncTask != null) {
            manageConnectionAsyncTask.cancel(true);
        }
        sendThread.quit();
        Log.i(QuizSettings.APP_NAME, "BluetoothServerAsyncTask doInBackground END");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(QuizSettings.APP_NAME, "BluetoothServerAsyncTask onPostExecute");
    }

    /**
     * Runs on the main thread before doInBackground. If listening fails, serverSocket stays null
     * and doInBackground ends at once.
     */
    @Override
    protected void onPreExecute() {
        Log.i(QuizSettings.APP_NAME, "BluetoothServerAsyncTask onPreExecute");
        BluetoothServerSocket tmp = null;
        try {
            // The service record is named after the app's package; the UUID must equal the one
            // clients pass to createRfcommSocketToServiceRecord.
            tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(ctx.getApplicationContext().getPackageName(), UUID.fromString(QuizSettings.BLUETOOTH_UUID));
            Log.i(QuizSettings.APP_NAME, "listen");
        } catch (IOException e) {
            Log.e(QuizSettings.APP_NAME, "onPreExecute error " + e.getClass() + " " + e.getMessage());
        }
        serverSocket = tmp;
    }
}
