/*
 * Routes device broadcasts to the rest of the app. A found device is wrapped and appended to the
 * activity's list, and the list adapter is refreshed. An ACL-connected device is stored in
 * BluetoothConnectionManager, which releases a connect() that is polling for it. Disconnections
 * are received but do nothing.
 */
package mk.itzone.util.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mk.itzone.quizlib.MultiplayerActivity;
import mk.itzone.util.QuizSettings;

public class BluetoothStateDeviceBroadcastReceiver extends BroadcastReceiver {
    MultiplayerActivity multiplayerActivity = null;

    public BluetoothStateDeviceBroadcastReceiver(Context ctx) {
        // The context must be a MultiplayerActivity, or this cast throws ClassCastException at
        // construction.
        this.multiplayerActivity = (MultiplayerActivity) (ctx);
    }


    public void onACTION_ACL_CONNECTED(Context context, Intent intent) {
        BluetoothDevice device = intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Writes the volatile device field that BluetoothConnectionManager.connect() polls every
        // 100 ms.
        BluetoothConnectionManager.setDevice(device);
        Log.i(QuizSettings.APP_NAME, "BluetoothDevice.onACTION_ACL_CONNECTED " + device.getName() + " " + device.getAddress());
    }

    public void onACTION_ACL_DISCONNECTED(Context context, Intent intent) {
    }

    public void onACTION_FOUND(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.i(QuizSettings.APP_NAME, "BluetoothDevice.ACTION_FOUND device " + device.getName() + "->" + device.getAddress());
        QuizBluetothDevice quizBluetothDevice = new QuizBluetothDevice(device);
        multiplayerActivity.addBluetoothtolist(quizBluetothDevice);
        Log.i(QuizSettings.APP_NAME, "quizBluetothDevice " + quizBluetothDevice);
        Log.i(QuizSettings.APP_NAME, "receive adapter " + multiplayerActivity.adapter);
        // The adapter is refreshed only if it exists; the device is still added to the list either
        // way.
        if (multiplayerActivity.adapter != null) {
            multiplayerActivity.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Each check is independent, and one action string can equal at most one of the three
        // constants.
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            onACTION_FOUND(context, intent);
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            onACTION_ACL_CONNECTED(context, intent);
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            onACTION_ACL_DISCONNECTED(context, intent);
        }

    }
}
