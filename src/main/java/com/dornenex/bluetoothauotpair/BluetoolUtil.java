package com.dornenex.bluetoothauotpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * State shared by the screen and the services: the local adapter, the last scale connected to and
 * the chat service that owns the link.
 */
public class BluetoolUtil {
	/**
	 * Static, so the adapter, last scale and chat service outlive any one screen or service that
	 * sets them.
	 */
	public static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothDevice lastDevice;
	public static BluetoothChatService mChatService;
	// Frame type of the scale this app looks for; TimeService writes the user data only to it.
	public static String CURRENT_SCALE = "cf";
}
