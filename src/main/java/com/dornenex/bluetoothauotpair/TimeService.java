/*
 * Owns the shared BluetoothChatService and turns its handler messages into package-scoped
 * broadcasts for MainActivity. onCreate creates the chat service once in BluetoolUtil.mChatService
 * with mHandler attached, and starts it when its state is 0. mHandler forwards read bytes as hex
 * text, reports state changes and connect outcomes, and writes frames back. It writes a user data
 * frame after state 3 when CURRENT_SCALE is "cf", and a fixed frame when a read message starts
 * with "cf".
 */
package com.dornenex.bluetoothauotpair;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class TimeService extends Service {

	private static final String TAG = "TimeService";

	@Override
	public void onCreate() {
		// 当第一次启动，且bluetoolservice==null时，对BluetoolService进行初始化
		if (BluetoolUtil.mChatService == null) {
			// Because of the null check, later TimeService instances reuse this chat service,
			// which keeps the handler of the instance that created it.
			BluetoolUtil.mChatService = new BluetoothChatService(
					TimeService.this, mHandler);
		}

		// 0: 空闲状态时启动服务
		if (BluetoolUtil.mChatService != null
				&& BluetoolUtil.mChatService.getState() == 0) {
			BluetoolUtil.mChatService.start();
		}
		Log.d(TAG, "\u5f00\ufffd?\ufffd\u5faa\u73af\u626b\ufffd??..");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Builds the body as hex text: three "01" fields, height, age and a final "01". It then writes
	 * "FE" + body + the getBCC result for the body bytes. With height 168 and age 30 the body is
	 * "010101a81e01".
	 */
	private void sendUserDataToDevice() {
		StringBuffer sb = new StringBuffer();
		sb.append("01");
		sb.append("01");
		sb.append("01");
		// 身高
		int height = 168;
		// Values above 15 already give two hex digits; smaller ones give one digit and get a
		// leading zero, so 10 becomes "0a". A value above 255 would give three digits and shift
		// every field after it.
		if (height >15)
			sb.append(Integer.toHexString( height));
		else
			sb.append("0" +  Integer.toHexString( height));
				// 年龄
		int age = 30;
		if ( age >15)
			sb.append(Integer.toHexString( age));
		else
			sb.append("0" +  Integer.toHexString( age));
		sb.append("01");

		if (BluetoolUtil.mChatService != null) {

			Log.e("test", "\u6570\ufffd?\ufffd\uff1a"+sb.toString());
			// The value from getBCC covers only the body bytes, not the "FE" prefix added after
			// it.
			String bcc = StringUtils.getBCC(StringUtils.hexStringToByteArray(sb.toString()));
			String out = "FE" + sb.toString() + bcc;
			Log.e("test", "\u5199\u5165\u6570\ufffd?\ufffd\uff1a"+out);
			byte[] dataArray = StringUtils.hexStringToByteArray(out);
			BluetoolUtil.mChatService.write(dataArray);
		}
		Log.e("test", "=================================================");
	}
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent broadcastIntent=null;
			switch (msg.what) {
			case 2:
				// 读取到数据
				byte[] readBuf = (byte[]) msg.obj;
				// msg.arg1 sets the length, so only that many leading bytes of the buffer are
				// copied and turned into hex text.
				byte[] read = new byte[msg.arg1];
				if (read != null) {
					for (int i = 0; i < read.length; i++) {
						read[i] = readBuf[i];
					}
				}
				String readMessage=StringUtils.bytes2HexString(read);
				// The fixed frame is written first, and the read data is still broadcast to the
				// activity afterwards.
				if(readMessage.startsWith("cf")){
					sendClose2Device();
				}
				broadcastIntent=new Intent("ACTION_READ_DATA");
				broadcastIntent.putExtra("readMessage", readMessage);
				broadcastIntent.setPackage(getPackageName());
				sendBroadcast(broadcastIntent);
				
				Log.e("test", "\u8bfb\ufffd?\ufffd\u5230\u6570\ufffd?\ufffd\uff1a"+readMessage);
				break;
			case 1:
				// 连接状态改变
				switch (msg.arg1) {
				case 3:
					broadcastIntent=new Intent("ACTION_CONNECT_SUCCESS");
					broadcastIntent.setPackage(getPackageName());
					sendBroadcast(broadcastIntent);
					// The user data frame is written only when state 3 is reached and
					// BluetoolUtil.CURRENT_SCALE equals "cf".
					if ("cf".equals(BluetoolUtil.CURRENT_SCALE))
						sendUserDataToDevice();
					break;

				case 2:
					broadcastIntent=new Intent("ACTION_FOUND_DEVICE");
					broadcastIntent.setPackage(getPackageName());
					sendBroadcast(broadcastIntent);
					break;

				// States 0 and 1 both appear in the activity as not found.
				case 1:
				case 0:
					broadcastIntent=new Intent("ACTION_NOT_FOUND_DEVICE");
					broadcastIntent.setPackage(getPackageName());
					sendBroadcast(broadcastIntent);
					break;
				}
				break;
			// A message with what 3 is consumed with no broadcast; what 4 reports success like
			// state 3 but writes no user data.
			case 3:
				break;

			case 4:
				broadcastIntent=new Intent("ACTION_CONNECT_SUCCESS");
				broadcastIntent.setPackage(getPackageName());
				sendBroadcast(broadcastIntent);
				break;

			case 5:
				broadcastIntent=new Intent("ACTION_CONNECT_ERROR");
				broadcastIntent.setPackage(getPackageName());
				sendBroadcast(broadcastIntent);
				break;
			default:
				break;
			}
		}
	};

			 /**
			  * Writes a fixed frame, given as hex text, whenever the chat service exists; the read
			  * path calls it for messages starting with "cf".
			  */
			 private void sendClose2Device() {

				if (BluetoolUtil.mChatService != null) {

					String out = "fd35000000000035" ;

					Log.e("test", "\u5199\u5165\u6570\ufffd?\ufffd\uff1a"+out);
					byte[] dataArray = StringUtils.hexStringToByteArray(out);
					BluetoolUtil.mChatService.write(dataArray);
				}
				Log.e("test", "=================================================");
			}

	/**
	 * Posts the connection status under notification id 0, cancelling that id first when
	 * connected. The flags make it ongoing, auto-cancelling and blue-lit for 5000 ms, and tapping
	 * it fires an empty intent.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(boolean isConnected) {

		NotificationManager notificationManager;
		// 通知栏消息
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = null;
		if (isConnected) {
			notificationManager.cancel(0);
		}
		String connStatus = isConnected ? "\ufffd?\u7259\u8fde\u63a5\ufffd?\u529f" : "\ufffd?\u7259\u672a\u8fde\u63a5";
		// 在上方图标栏显示
		notification = new Notification(
				isConnected ? R.drawable.ic_launcher
						: R.drawable.ic_launcher, connStatus,
				System.currentTimeMillis());
		// 指示灯和常驻通知
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000;
		CharSequence contentTitle = "Healthy Mangement Scale";
		CharSequence contentText = connStatus;
		Intent notificationIntent = new Intent();
		PendingIntent contentItent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentItent);
		notificationManager.notify(0, notification);
	}

}
