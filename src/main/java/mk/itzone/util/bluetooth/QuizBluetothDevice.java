/*
 * Wraps a BluetoothDevice for the device list. toString gives the device's name followed by a
 * space, so a device with a null name shows as "null ".
 */
package mk.itzone.util.bluetooth;

import android.bluetooth.BluetoothDevice;

public class QuizBluetothDevice {



	boolean isknown = false;

	public BluetoothDevice bluetoothDevice;

	
	public QuizBluetothDevice(BluetoothDevice bluetoothDevicein) {
		this.bluetoothDevice = bluetoothDevicein;
		
	}

	@Override
	public String toString() {
		String ret = bluetoothDevice.getName();

		String boundStatusString = "";
		bluetoothDevice.getBondState();

		ret += (" " + boundStatusString);

		return ret;
	}




}
