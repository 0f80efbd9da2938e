/*
 * Client side of an RFCOMM link, kept entirely in static fields, so one connection exists per
 * process. connect() waits for a device to be set, closes any earlier socket and opens a new one
 * to the shared service UUID. sendBluetoothCommand then joins a command and its arguments with
 * semicolons, writes them as one line and blocks until one reply line comes back. A connect call
 * must come before any send, since sending uses mmSocket directly.
 */
package mk.itzone.util.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.UUID;

import mk.itzone.util.QuizSettings;
import mk.itzone.util.QuizUtil;

public class BluetoothConnectionManager {

    static BluetoothSocket mmSocket;
    // set by a broadcast on another thread while connect() waits for it
    static volatile BluetoothDevice device;
    // kept for the whole connection, so a line that it reads ahead answers the next command
    static BufferedReader reader;

    public static void connect() throws IOException {

        // wait until a device has been set (e.g. by an ACL_CONNECTED broadcast)
        while (device == null) {
            QuizUtil.sleep(100);
        }
        Log.i(QuizSettings.APP_NAME, "bluetooth connect " + device.getName() + " " + device.getAddress());

        // Closes any earlier socket and drops its reader before a new socket replaces it; a reader
        // left over would still read from the old stream.
        disconnect();
        mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(QuizSettings.BLUETOOTH_UUID));


        Log.i(QuizSettings.APP_NAME, "bluetooth client connecting");
        mmSocket.connect();
        Log.i(QuizSettings.APP_NAME, "bluetooth client connected");

    }

    public static void setDevice(BluetoothDevice device){
        BluetoothConnectionManager.device = device;
    }

    /**
     * Same steps as connect() but with the device given directly, so there is no waiting; it also
     * becomes the stored device.
     */
    public static void connect(BluetoothDevice device) throws IOException {
        BluetoothConnectionManager.device = device;
        Log.i(QuizSettings.APP_NAME, "bluetoothConnect(BluetoothDevice)");
        disconnect();
        mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(QuizSettings.BLUETOOTH_UUID));


        Log.i(QuizSettings.APP_NAME, "bluetooth client connecting");
        mmSocket.connect();
        Log.i(QuizSettings.APP_NAME, "bluetooth client connected");
    }

    /**
     * Closes the socket, if one was ever created, and drops its reader. A close failure is only
     * printed.
     */
    public static void disconnect() {
        Log.i(QuizSettings.APP_NAME, "bluetooth Disconnect");
        reader = null;
        try {
            if (mmSocket != null) {
                mmSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds "command;arg1;arg2…" by string concatenation, so a null element becomes the text
     * "null"; for example "X" with ["3","5"] is sent as "X;3;5". Returns the peer's reply line.
     */
    public static String sendBluetoothCommand(final Context ctx, String command, ArrayList args) throws IOException {

        StringBuffer in = new StringBuffer(command);
        if (args != null) {
            int size = args.size();
            for (int i = 0; i < size; i++) {
                in.append(";" + args.get(i));
            }
        }
        String ret = sendBluetoothDataToSocket(in.toString());
        return ret;
    }


    private static String sendBluetoothDataToSocket(String in) throws IOException {

        // Created lazily and reused until disconnect() clears it; a new reader per call could lose
        // bytes the previous one had buffered.
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(mmSocket.getInputStream()));
        }
        // A fresh auto-flushing writer over the same output stream on every call; the line is
        // flushed before the blocking read below.
        PrintWriter writer = new PrintWriter(mmSocket.getOutputStream(), true);

        writer.println(in);
        writer.flush();
        // Blocks until the peer sends a full line, and returns null once the stream has ended.
        String ret = reader.readLine();
        return ret;


    }


}
