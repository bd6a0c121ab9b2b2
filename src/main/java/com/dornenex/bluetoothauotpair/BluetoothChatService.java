package com.dornenex.bluetoothauotpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The link to the scale over RFCOMM: listens for an incoming connection, connects to a device off
 * the main thread and, while connected, reads from and writes to it. The handler gets each state
 * change as what 1 (arg1 the state), each read as what 2 (arg1 the count, obj the buffer), each
 * write as what 3, the connected device's name as what 4 and a failed or lost link as what 5.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BluetoothChatService";
	// Serial port profile
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	// 0: none, 1: listening, 2: connecting, 3: connected
	private int mState = 0;
	private AcceptThread mAcceptThread;
	// The socket being connected or connected, and its output once connected
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/** Drops any link and listens for an incoming connection. */
	public synchronized void start() {
		closeSocket();
		// Only one accept thread at a time: a listen already waiting is kept. With no adapter,
		// only the state changes.
		if (mAcceptThread == null && mAdapter != null) {
			try {
				mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
				mAcceptThread.start();
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
		}
		// State 1 is set even when listening could not start.
		setState(1);
	}

	/** Connects to the device off the main thread, over a secure or an insecure socket. */
	public synchronized void connect(final BluetoothDevice device, boolean secure) {
		// Closing first means a thread still using the old socket finds it replaced, so failed()
		// stays quiet for it.
		closeSocket();
		try {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			Log.e(TAG, "socket create failed", e);
			// mSocket is null after closeSocket, so failed(null) matches and the service listens
			// again.
			failed(null);
			return;
		}
		// The thread keeps its own socket, so it is ignored in failed() once a later connect or
		// start replaces mSocket.
		final BluetoothSocket socket = mSocket;
		new Thread() {
			@Override
			public void run() {
				try {
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					failed(socket);
					return;
				}
				connected(socket, device);
			}
		}.start();
		// connected() needs this lock, so a fast connect still cannot set 3 before this sets 2.
		setState(2);
	}

	private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device) {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		// A socket from accept replaces whatever connect had opened.
		if (socket != mSocket) {
			closeSocket();
			mSocket = socket;
		}
		final InputStream in;
		try {
			in = socket.getInputStream();
			mOutStream = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "streams failed", e);
			failed(socket);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int bytes;
					while ((bytes = in.read(buffer)) >= 0) {
						mHandler.obtainMessage(2, bytes, -1, buffer).sendToTarget();
						// The handler reads the buffer later, so each read gets a new one.
						buffer = new byte[1024];
					}
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
				}
				// Reached on end of stream (read gives -1) and on an error alike; it is ignored if
				// the socket was already replaced.
				failed(socket);
			}
		}.start();
		mHandler.obtainMessage(4, device.getName()).sendToTarget();
		setState(3);
	}

	/** Reports a failed or lost link and listens again, unless the socket was dropped on purpose. */
	private synchronized void failed(BluetoothSocket socket) {
		if (socket != mSocket)
			return;
		start();
		mHandler.obtainMessage(5).sendToTarget();
	}

	/**
	 * Not synchronized itself; every caller already holds the lock.
	 */
	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			mSocket = null;
			mOutStream = null;
		}
	}

	/** Sends the bytes to the connected device. */
	public void write(byte[] out) {
		OutputStream stream;
		// Only the stream is taken under the lock; the write runs outside it, so a slow write does
		// not hold up state changes.
		synchronized (this) {
			if (mState != 3)
				return;
			stream = mOutStream;
		}
		try {
			stream.write(out);
			mHandler.obtainMessage(3, -1, -1, out).sendToTarget();
		} catch (IOException e) {
			// A failed write is only logged; the state stays 3.
			Log.e(TAG, "write failed", e);
		}
	}

	/** Whether a socket to the device connects; it is closed again and the state is left alone. */
	public boolean connectTest(BluetoothDevice device) {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
			socket.connect();
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mServerSocket = serverSocket;
		}

		@Override
		public void run() {
			try {
				BluetoothSocket socket = mServerSocket.accept();
				// One connection per listen: connected() clears mAcceptThread, so start() can make
				// a new one.
				connected(socket, socket.getRemoteDevice());
			} catch (IOException e) {
				Log.d(TAG, "accept ended", e);
			}
		}

		void cancel() {
			// Closing ends a waiting accept; the interrupt ends one that does not watch the close.
			interrupt();
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
