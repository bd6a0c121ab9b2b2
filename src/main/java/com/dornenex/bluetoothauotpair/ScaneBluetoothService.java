/*
 * Runs one Bluetooth discovery per start and connects to a device named "Electronic Scale".
 * onCreate registers mReceiver for found, started and finished events; onStart clears the found
 * set and calls doDiscovery. The receiver relays discovery start to the activity as
 * ACTION_START_DISCOVERY. It hands a matching device to the shared BluetoolUtil.mChatService and
 * records it as lastDevice. The service stops itself on that match or when discovery finishes, and
 * onDestroy cancels discovery and unregisters the receiver.
 */
package com.dornenex.bluetoothauotpair;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class ScaneBluetoothService extends Service {
	/**
	 * MainActivity passes this to PollingUtils both when starting and when stopping the periodic
	 * runs.
	 */
	public static String ACTION="ScaneBluetoothService";
	// Debugging
	private static String TAG = "ScaneBluetoothService";
	// Member fields
	private BluetoothAdapter mBtAdapter;
	/**
	 * Static, so it outlives each service instance; it is true from startDiscovery until a match
	 * or the finished event.
	 */
	public static boolean discovering=false;
	
	@Override
	public void onCreate() {
		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		// Register for broadcasts when discovery has started and finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		// The same receiver is registered under two filters; the single unregisterReceiver in
		// onDestroy removes both.
		registerReceiver(mReceiver, filter);
		
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e(TAG, "\u5f00\u59cb\u5faa\u73af\u626b\ufffd??\ufffd?\u52a1... ");
		// Clearing here means the set holds only matches from the current discovery.
		devices.clear();
		Log.e(TAG, "\u52a8\u626b\ufffd??\ufffd?\u52a1... ");
		doDiscovery();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Make sure we're not doing discovery anymore
		super.onDestroy();
		if (mBtAdapter != null) {
			// Discovery is adapter-wide, so it is cancelled here rather than left running after
			// the service is gone.
			mBtAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
		stopSelf();
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (devices.size() > 0) {
			devices.clear();
		}
		// If we're already discovering, stop it
		if (mBtAdapter != null) {
			// A discovery that is already running is cancelled first, so each service start begins
			// a new one.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
				discovering = false;
			}
			discovering = true;
			// Request discover from BluetoothAdapter
			mBtAdapter.startDiscovery();
		}
	}

	Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
	// The BroadcastReceiver that listens for discovered devices and
	// connects to the scale once it is found
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Intent broadcastIntent=new Intent("ACTION_START_DISCOVERY");
				broadcastIntent.setPackage(context.getPackageName());
				sendBroadcast(broadcastIntent);
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// When discovery finds a device
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name=device.getName();
				Log.e("test", "ACTION_FOUND!"+device.getName());
				if (device != null) {
					// Matching is by the exact advertised name; a device reported without a name
					// is passed over.
					if(name!=null && "Electronic Scale".equals(device.getName())){
						Log.e(TAG, "连接未绑定设备 ："+device.getName());
						devices.add(device);
						// Without a chat service, for example before TimeService has been created,
						// the match is only stored in devices, and discovery goes on until the
						// finished event.
						if (BluetoolUtil.mChatService != null) {
							BluetoolUtil.mChatService.connect(device, true);
							BluetoolUtil.lastDevice = device;
							// Discovery is cancelled once the connect has been handed off;
							// stopSelf then ends this service while the connection is left to
							// BluetoolUtil.mChatService.
							mBtAdapter.cancelDiscovery();
							discovering = false;
							Log.e(TAG, "\u626b\ufffd??\u5b8c\ufffd?\uff1a" + devices.size());
							stopSelf();
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The finished event stops the service whether or not a match was found.
				discovering = false;
				Log.e(TAG, "\u626b\ufffd??\u5b8c\ufffd?\uff1a" + devices.size());
				stopSelf();
			}
		}
	};

	/**
	 * Works through the given paired devices in the background. For each one named "Electronic
	 * Scale", it calls connect if the chat service state is not 3 and connectTest returns true,
	 * then stops at the first such connect. Every path returns "over", and the progress and result
	 * callbacks do nothing.
	 */
	class ProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {
		private Set<BluetoothDevice> pairedDevices;

		public ProgressBarAsyncTask(Set<BluetoothDevice> pairedDevices) {
			this.pairedDevices = pairedDevices;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			if (pairedDevices != null && pairedDevices.size() > 0) {
				// 搜寻设备
				for (BluetoothDevice bluetoothDevice : pairedDevices) {
					if (bluetoothDevice.getName().equals("Electronic Scale")) {
						// 3: 已连接状态
						if (BluetoolUtil.mChatService != null&& BluetoolUtil.mChatService.getState() != 3) {
							Log.e("test","连接........."+bluetoothDevice.getName()+"_"+bluetoothDevice.getAddress());
							if(BluetoolUtil.mChatService.connectTest(bluetoothDevice)){
								try{
									BluetoolUtil.mChatService.connect(bluetoothDevice,true);
									return "over";
								}catch (Exception e){
									return "over";
								}
							}
						}
					}
				}
				return "over";
			} else {
				return "over";
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

}
