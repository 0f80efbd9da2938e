/*
 * Callbacks for the seven line commands that BluetoothServerAsyncTask.processCommand recognises.
 * Each one gets the command name and the semicolon-separated fields that followed it, in their
 * order on the line.
 */
package mk.itzone.util.bluetooth;

import java.util.ArrayList;

public interface BluetoothCommandListener {
    void onBLUETOOTH_COMMAND_HANDSHAKE(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_HANDSHAKE_RESP(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_CHOOSING_CATEGORIES(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_SENDING_DATA_START(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_SENDING_DATA_END(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_SENDING_DATA_ITEM(String command,ArrayList<String> args);
    void onBLUETOOTH_COMMAND_SCORE(String command,ArrayList<String> args);
}
