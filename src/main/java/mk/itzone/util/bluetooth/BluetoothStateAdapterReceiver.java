/*
 * Reacts to Bluetooth adapter state broadcasts. When the state becomes STATE_ON it calls
 * initBluetoth on the activity passed to the constructor, and other states are only logged.
 */
package mk.itzone.util.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mk.itzone.quizlib.MultiplayerActivity;
import mk.itzone.util.QuizSettings;

public class BluetoothStateAdapterReceiver extends BroadcastReceiver {
    Context ctx;

    public BluetoothStateAdapterReceiver(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String stateText = null;
        // ERROR is the default when the extra is absent; it matches no case, so stateText stays
        // null and the log shows "null".
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                stateText = "Bluetooth on";
                ((MultiplayerActivity)ctx).initBluetoth();
                break;
            case BluetoothAdapter.STATE_OFF:
                stateText = "Bluetooth off";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                stateText = "Turning Bluetooth on...";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateText = "Turning Bluetooth off...";
                break;
        }
        Log.i(QuizSettings.APP_NAME, "BluetoothStateReceiver onReceive " + stateText);


    }
}
