/*
 * Shows scale connection status and received data, and starts or stops the background Bluetooth
 * work. onCreate puts the default adapter into the shared BluetoolUtil.mBluetoothAdapter and asks
 * to enable it. onStart starts TimeService and registers a receiver for the app's own status
 * broadcasts, which TimeService and ScaneBluetoothService send. The two buttons start and stop
 * periodic ScaneBluetoothService runs through PollingUtils. onDestroy and the back key both stop
 * the services; only onDestroy also switches Bluetooth off.
 */
package com.dornenex.bluetoothauotpair;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {
	private static final boolean D = true;
	/**
	 * Kept so that onDestroy and onKeyDown can stop the same TimeService; it stays null until
	 * onStart runs.
	 */
	private Intent serveIntent;// 启动后台TimeService
	/**
	 * Guards registerReceiver in onStart; onDestroy unregisters without checking it, which relies
	 * on onStart having run at least once.
	 */
	private boolean receiverRegistered;
	private static final String TAG = "MainActivity";

	private TextView titleTextView;
	
	private Button stopScanBtn,startScanBtn;
	private EditText chatEditText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initview();
		// Get local Bluetooth adapter
		BluetoolUtil.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The request is made only when an adapter exists and is off; on a device without
		// Bluetooth getDefaultAdapter returns null, so every later adapter step is skipped.
		if (BluetoolUtil.mBluetoothAdapter != null&& !BluetoolUtil.mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 3);
		}
		ensureDiscoverable();
	}
	void initview(){
		titleTextView = findViewById(R.id.title_tv);
		chatEditText=findViewById(R.id.clientChatEditText);
		// The button ids do not match their roles: clientSendMsgBtn stops scanning and fat_btn
		// starts it.
		stopScanBtn=findViewById(R.id.clientSendMsgBtn);
		startScanBtn=findViewById(R.id.fat_btn);
		stopScanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PollingUtils.stopPollingService(MainActivity.this, ScaneBluetoothService.class, ScaneBluetoothService.ACTION);
			}
		});
		startScanBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click asks PollingUtils to start repeated runs of ScaneBluetoothService;
				// each run begins a fresh discovery in its onStart.
				PollingUtils.startPollingService(MainActivity.this, 10, ScaneBluetoothService.class, ScaneBluetoothService.ACTION);
			}
		});
	}
	@Override
	protected void onStart() {
		// 启动后台service
		serveIntent = new Intent(this, TimeService.class);
		// startService runs on every onStart, but TimeService builds and starts the shared chat
		// service only in its onCreate, so repeat calls add nothing there.
		startService(serveIntent);
		
		IntentFilter mFilter;
		mFilter = new IntentFilter();
		mFilter.addAction("ACTION_START_DISCOVERY");
		mFilter.addAction("ACTION_NOT_FOUND_DEVICE");
		mFilter.addAction("ACTION_FOUND_DEVICE");
		mFilter.addAction("ACTION_DATA_TO_GAME");
		mFilter.addAction("ACTION_CONNECT_SUCCESS");
		mFilter.addAction("ACTION_CONNECT_ERROR");
		mFilter.addAction("ACTION_READ_DATA");
		// The receiver is registered on the first start only and unregistered in onDestroy, so
		// coming back to the screen does not deliver each broadcast twice.
		if (!receiverRegistered) {
			registerReceiver(broadcastReceiver, mFilter);
			receiverRegistered = true;
		}
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// setPackage limits the stop request to receivers inside this app.
		Intent stopServiceIntent=new Intent("ACTION_STOP_SERVICE");
		stopServiceIntent.setPackage(getPackageName());
		sendBroadcast(stopServiceIntent);
		
		PollingUtils.stopPollingService(this, ScaneBluetoothService.class, ScaneBluetoothService.ACTION);
		
		if (serveIntent != null)
			stopService(serveIntent);
		if (BluetoolUtil.mBluetoothAdapter != null) {
			// Turns Bluetooth off for the whole device on exit, after scan polling and TimeService
			// have been stopped.
			BluetoolUtil.mBluetoothAdapter.disable();
		}
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back, with a repeat count of 0, is handled here. Unlike
		// onDestroy, it neither broadcasts ACTION_STOP_SERVICE nor disables the adapter before
		// System.exit(0) ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (serveIntent != null)
				stopService(serveIntent);
			PollingUtils.stopPollingService(this, ScaneBluetoothService.class, ScaneBluetoothService.ACTION);
			finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		if (BluetoolUtil.mBluetoothAdapter != null
				&& BluetoolUtil.mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

			// Switches the adapter on directly whenever the scan mode is anything other than
			// SCAN_MODE_CONNECTABLE_DISCOVERABLE, for example when it is only connectable.
			BluetoolUtil.mBluetoothAdapter.enable();
		}
	}
	
	BluetoothDevice device = null;
	/**
	 * Maps each status action to the title text. Device names come from BluetoolUtil.lastDevice,
	 * which ScaneBluetoothService sets just before connecting; while it is null, the found,
	 * connect and data actions leave the title unchanged.
	 */
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("ACTION_START_DISCOVERY".equals(action)){
				titleTextView.setText("Start Scaning..");
			}else if("ACTION_NOT_FOUND_DEVICE".equals(action)){
				titleTextView.setText("No Connected!");
			}else if("ACTION_FOUND_DEVICE".equals(action)){
				if(BluetoolUtil.lastDevice!=null){
					String name = BluetoolUtil.lastDevice.getName();
					titleTextView.setText("Found device:  "+name);
					Log.e("add+name2", "name="+name);
				}
			}else if("ACTION_CONNECT_SUCCESS".equals(action)){
				if(BluetoolUtil.lastDevice!=null){
					String name = BluetoolUtil.lastDevice.getName();
					titleTextView.setText("Connected:  "+name);
					Log.e("add+name2", "name="+name);
					
				}
			}else if("ACTION_DATA_TO_GAME".equals(action)){
				if(BluetoolUtil.lastDevice!=null){
					String name = BluetoolUtil.lastDevice.getName();
					titleTextView.setText("Recived dates from:  "+name);
					Log.e("add+name2", "name="+name);
					
				}
			}else if("ACTION_CONNECT_ERROR".equals(action)){
				if(BluetoolUtil.lastDevice!=null){
					String name = BluetoolUtil.lastDevice.getName();
					titleTextView.setText("Connected failed:  "+name);
					Log.e("add+name2", "name="+name);
					
				}
			}else if("ACTION_READ_DATA".equals(action)){
				// readMessage holds the hex text TimeService built from the bytes it read; each
				// message is appended on its own line, so the field keeps a running log.
				String msg=intent.getStringExtra("readMessage");
				chatEditText.append(msg);
				chatEditText.append("\n");
			}
		}
	};


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
