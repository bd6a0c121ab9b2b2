/*
 * Drives the app through Robolectric the way Android would, then checks what the screen, the
 * alarm, the Bluetooth adapter and the scale's socket show. Most tests call startApp first, which
 * makes the screen and builds the TimeService from the intent the screen asked Android to start.
 * pollOnce then fires the scan alarm, and found broadcasts a discovered device to the registered
 * receivers. The chat service connects and reads on its own threads and reports through a handler,
 * so tests poll with waitUntil, which keeps running the main looper until the expected state or
 * title appears.
 */
package com.dornenex.bluetoothauotpair;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.InputStream;
import java.security.Permission;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Runs the app's jobs as Android joins its parts: the screen, the services it starts, the polling
 * alarm and the scan. Robolectric's Bluetooth shadows play the adapter and the scale.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The only name the scan is expected to connect to; a null name and any other name are
	 * ignored.
	 */
	private static final String SCALE = "Electronic Scale";

	private Application app;
	private BluetoothAdapter adapter;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Robolectric keeps the app's static fields from one test to the next.
		BluetoolUtil.mChatService = null;
		// pollingScanConnectsOnlyTheScale asserts that this is still null until the scale is
		// found.
		BluetoolUtil.lastDevice = null;
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Starts the screen, then the TimeService that it asks Android for. */
	private void startApp() {
		// Robolectric only records startService calls, so the test builds the started service
		// itself from the recorded intent.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TimeService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(TimeService.class, service).create().startCommand(0, 1);
		shadowOf(getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Taps fat_btn and lets its alarm go off once: Android starts the scan service. */
	private ScaneBluetoothService pollOnce() throws Exception {
		activity.findViewById(R.id.fat_btn).performClick();
		// Sending the alarm's PendingIntent records a started service intent, as Android would
		// when the alarm goes off.
		alarms().peekNextScheduledAlarm().operation.send();
		Intent scan = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(ScaneBluetoothService.class, scan).create().startCommand(0, 1).get();
	}

	private BluetoothDevice device(String name) {
		// Every call uses the same hardware address, so only the name tells the devices of one
		// test apart.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		return device;
	}

	private void found(BluetoothDevice device) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Runs the receivers on the main looper so that the assertions after each found see their
		// effect.
		shadowOf(getMainLooper()).idle();
	}

	/** The socket that the chat service opens to the device (Robolectric hands out one). */
	private ShadowBluetoothSocket socketTo(BluetoothDevice device) throws Exception {
		// The UUID does not matter: the test relies on the shadow device returning the same socket
		// for any UUID, so this is the socket the chat service will connect.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		return shadowOf(socket);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.title_tv)).getText().toString();
	}

	private String chat() {
		return ((TextView) activity.findViewById(R.id.clientChatEditText)).getText().toString();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Tries at most 500 times, 10 ms apart, so it waits about 5 seconds; each pass delivers
		// the handler messages posted so far.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		// Fails the test if the condition never came true.
		assertTrue(done.call());
		// Handles what a background thread posted before the condition came true.
		shadowOf(getMainLooper()).idle();
	}

	private static String sent(InputStream sink) throws Exception {
		// Reads everything written so far, so each call returns only the bytes written since the
		// last call, or an empty string.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return StringUtils.bytes2HexString(b);
	}

	/** Starts the app, lets the scan find the scale and waits until the link is up. */
	private ShadowBluetoothSocket connectScale() throws Exception {
		startApp();
		pollOnce();
		BluetoothDevice scale = device(SCALE);
		ShadowBluetoothSocket socket = socketTo(scale);
		found(scale);
		// State 3 is connected.
		waitUntil(() -> BluetoolUtil.mChatService.getState() == 3);
		return socket;
	}

	@Test
	public void startTurnsBluetoothOnAndListens() {
		// With the adapter off, the screen is expected to ask Android to enable it, and the
		// adapter ends up on.
		shadowOf(adapter).setEnabled(false);
		startApp();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(adapter.isEnabled());
		// State 1 is listening.
		assertEquals(1, BluetoolUtil.mChatService.getState());
		assertEquals("No Connected!", title());
	}

	@Test
	public void scanButtonsScheduleAndCancelThePolling() {
		startApp();
		activity.findViewById(R.id.fat_btn).performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// 10000 ms is the interval that PollingUtils sets for 10 seconds.
		assertEquals(10000, alarm.interval);
		Intent scan = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ScaneBluetoothService.class.getName(), scan.getComponent().getClassName());
		assertEquals(ScaneBluetoothService.ACTION, scan.getAction());
		activity.findViewById(R.id.clientSendMsgBtn).performClick();
		// The second button cancels the same alarm, because PollingUtils builds an equal
		// PendingIntent for the same service and action.
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void pollingScanConnectsOnlyTheScale() throws Exception {
		startApp();
		ScaneBluetoothService scan = pollOnce();
		assertTrue(adapter.isDiscovering());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		shadowOf(getMainLooper()).idle();
		assertEquals("Start Scaning..", title());

		// Unnamed and wrongly named devices leave lastDevice unset, keep discovery running and
		// keep the scan service going.
		found(device(null));
		found(device("Other Scale"));
		assertNull(BluetoolUtil.lastDevice);
		assertTrue(adapter.isDiscovering());
		assertFalse(shadowOf(scan).isStoppedBySelf());

		BluetoothDevice scale = device(SCALE);
		// Finding the scale records it, cancels discovery, stops the scan service and brings the
		// link up.
		found(scale);
		assertSame(scale, BluetoolUtil.lastDevice);
		assertFalse(adapter.isDiscovering());
		assertTrue(shadowOf(scan).isStoppedBySelf());
		waitUntil(() -> BluetoolUtil.mChatService.getState() == 3);

		scan = pollOnce();
		// A second scan that finishes without finding anything also stops the service.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(scan).isStoppedBySelf());
	}

	@Test
	public void titleFollowsTheLink() throws Exception {
		startApp();
		pollOnce();
		BluetoothDevice scale = device(SCALE);
		ShadowBluetoothSocket socket = socketTo(scale);
		// Holds socket.connect on the chat service's connect thread, so the title can be read
		// while the link is still connecting.
		socket.blockConnect();
		found(scale);
		assertEquals("Found device:  " + SCALE, title());
		// Letting the connect finish sends the device name (what 4) and state 3, which set the
		// connected title.
		socket.unblockConnect();
		waitUntil(() -> title().equals("Connected:  " + SCALE));

		// The scale goes away: the link is reported lost and the service listens again.
		socket.getInputStreamFeeder().close();
		waitUntil(() -> title().equals("Connected failed:  " + SCALE));
		// failed calls start, so the service listens again.
		assertEquals(1, BluetoolUtil.mChatService.getState());
	}

	@Test
	public void failedConnectShowsInTitleAndListensAgain() throws Exception {
		startApp();
		pollOnce();
		BluetoothDevice scale = device(SCALE);
		// The scale does not answer: Robolectric's socket fails to connect once closed.
		scale.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		found(scale);
		waitUntil(() -> title().equals("Connected failed:  " + SCALE));
		assertEquals(1, BluetoolUtil.mChatService.getState());
	}

	@Test
	public void connectingWritesTheUserDataFrame() throws Exception {
		ShadowBluetoothSocket socket = connectScale();
		// connectScale returns once the state is 3, by which time the frame is expected to have
		// been written; the expected hex is lower case because bytes2HexString writes it so.
		assertEquals("fe010101a81e01b6", sent(socket.getOutputStreamSink()));
	}

	@Test
	public void scaleBytesShowAsHexAndCfIsAnswered() throws Exception {
		ShadowBluetoothSocket socket = connectScale();
		// The user leaves the screen and comes back: each message still shows once.
		controller.pause().stop().start().resume();
		InputStream sink = socket.getOutputStreamSink();
		// Drops the frame written on connect, so the checks below see only the answers to the
		// scale's bytes.
		sent(sink);
		socket.getInputStreamFeeder().write(new byte[] {0x12, (byte) 0xAB});
		waitUntil(() -> chat().equals("12ab\n"));
		// Bytes that do not start with the scale's frame type get no answer.
		assertEquals("", sent(sink));
		socket.getInputStreamFeeder().write(new byte[] {(byte) 0xCF, 0x01});
		waitUntil(() -> chat().equals("12ab\ncf01\n"));
		// A frame that starts with CF, the value of CURRENT_SCALE, is answered.
		assertEquals("fd35000000000035", sent(sink));
	}

	@Test
	public void closingTheScreenStopsEverything() {
		startApp();
		activity.findViewById(R.id.fat_btn).performClick();
		// Destroying the screen is expected to cancel the alarm, stop TimeService, turn the
		// adapter off and unregister the receiver for ACTION_READ_DATA.
		controller.pause().stop().destroy();
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(TimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(adapter.isEnabled());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("ACTION_READ_DATA")).isEmpty());
	}

	@Test
	public void backKeyStopsBothAndEndsTheApp() {
		startApp();
		activity.findViewById(R.id.fat_btn).performClick();
		// The app ends its process with System.exit: catch that instead of ending the test run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The message carries the status, so the test can check that the app exits with 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored even when the test fails, so later tests and the runner can exit normally.
			System.setSecurityManager(null);
		}
		// The screen is finishing, and both the alarm and TimeService were stopped before the
		// exit.
		assertTrue(activity.isFinishing());
		assertNull(alarms().peekNextScheduledAlarm());
		assertEquals(TimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
