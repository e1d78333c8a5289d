/*
 * Robolectric tests drive BcRdrActivity only through its buttons and fields, checking what it
 * shows, posts and keeps. Each test gets a fresh temp file, a local BarcodeServer on a free port
 * that appends accepted forms to that file, a started activity and a fixed device ID. Scans come
 * back as simulated activity results, and GPS fixes come through the shadowed LocationManager,
 * with the main looper idled so callbacks run. Checks read the file, the latest alert dialog,
 * field text and the number of default preferences.
 */
package at.ralnorex.barcodereader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.BarcodeServer;

@RunWith(RobolectricTestRunner.class)
public class BcRdrActivityTest {

	private ActivityController<BcRdrActivity> controller;
	private BcRdrActivity a;
	private HttpServer server;
	private Path file;
	private String url;

	@Before
	public void setUp() throws Exception {
		file = Files.createTempFile("barcodes", ".txt");
		// Port 0 lets the system pick a free port, so the URL must be built from the port the
		// server actually got.
		server = BarcodeServer.start(0, file);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// setup() runs create, start and resume, so the views exist before any findViewById call.
		controller = Robolectric.buildActivity(BcRdrActivity.class).setup();
		a = controller.get();
		// This ID is what the posted form must carry as imei in sendPostsAllFieldsAndShowsAnswer.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	@After
	public void tearDown() {
		// The failed-send test replaces server with a restarted one, so this stops whichever
		// server is current.
		server.stop(0);
	}

	@Test
	public void startShowsDefaultServerLocked() {
		assertEquals(BcRdrActivity.DEFAULT_SERVER, text(R.id.etServer));
		assertFalse(a.findViewById(R.id.etServer).isEnabled());
		assertEquals(BcRdrActivity.CHANGE, ((Button) a.findViewById(R.id.bChange)).getText().toString());
		assertFalse(a.findViewById(R.id.bSend).isEnabled());
	}

	@Test
	public void scanFillsBarcodeAndCancelEmptiesIt() {
		scan("4711");
		assertEquals("4711", text(R.id.etBarcode));
		assertTrue(a.findViewById(R.id.bSend).isEnabled());
		scan(null);
		assertEquals("", text(R.id.etBarcode));
		assertFalse(a.findViewById(R.id.bSend).isEnabled());
	}

	@Test
	public void sendPostsAllFieldsAndShowsAnswer() throws Exception {
		setServer(url);
		// The fix time is in milliseconds; the posted gps field shows it in seconds, so 1234000
		// becomes 1234.
		fix(48.2, 16.37, 1234000);
		scan("4711");
		a.findViewById(R.id.bSend).performClick();
		List<String> lines = Files.readAllLines(file);
		assertEquals(1, lines.size());
		// localtime, timeOffset and dst depend on the clock and time zone, so they are matched
		// loosely while the fixed fields are matched exactly.
		assertTrue(lines.get(0), lines.get(0).matches("\\{imei=356938035643809, gps=48\\.2\\|16\\.37\\|1234, barcode=4711, localtime=\\d+, action=send, timeOffset=-?\\d+, dst=(true|false)\\}"));
		assertEquals("Barcode 4711 gespeichert.", lastAlert());
		assertEquals("", text(R.id.etBarcode));
		assertFalse(a.findViewById(R.id.bSend).isEnabled());
	}

	@Test
	public void failedSendIsKeptAndPostedAfterNextSuccess() throws Exception {
		setServer(url);
		server.stop(0);
		scan("111");
		a.findViewById(R.id.bSend).performClick();
		assertTrue(lastAlert(), lastAlert().contains("Connection refused"));
		assertEquals(1, queue());
		server = BarcodeServer.start(server.getAddress().getPort(), file);
		scan("222");
		a.findViewById(R.id.bSend).performClick();
		List<String> lines = Files.readAllLines(file);
		assertTrue(lines.get(0).contains("barcode=222"));
		// The new scan 222 is written first, and the kept 111 follows only after that success,
		// which empties the queue.
		assertTrue(lines.get(1).contains("barcode=111"));
		assertEquals(0, queue());
	}

	@Test
	public void refusedScanShowsServerBodyAndIsKept() throws Exception {
		setServer(url);
		scan("333");
		((EditText) a.findViewById(R.id.etBarcode)).setText("");
		a.findViewById(R.id.bSend).performClick();
		assertEquals("Konnte nicht posten.\nKein Barcode.", lastAlert());
		assertEquals(1, queue());
	}

	@Test
	public void changeUnlocksServerAndServerIsKeptAfterDestroy() {
		Button change = (Button) a.findViewById(R.id.bChange);
		change.performClick();
		assertTrue(a.findViewById(R.id.etServer).isEnabled());
		assertEquals(BcRdrActivity.LOCK, change.getText().toString());
		((EditText) a.findViewById(R.id.etServer)).setText(url);
		change.performClick();
		assertFalse(a.findViewById(R.id.etServer).isEnabled());
		assertEquals(BcRdrActivity.CHANGE, change.getText().toString());
		controller.pause().stop().destroy();
		// A new activity must read back the server address saved when the old one was destroyed.
		a = Robolectric.setupActivity(BcRdrActivity.class);
		assertEquals(url, text(R.id.etServer));
	}

	@Test
	public void gpsFollowsNewestFixAndProvider() {
		assertEquals("none", a.getLocation());
		assertEquals("Kein GPS-Standort feststellbar!", lastAlert());
		assertEquals(1, shadowOf(a.lm).getLocationUpdateListeners().size());
		fix(48.2, 16.37, 1234000);
		assertEquals("48.2|16.37|1234", a.getLocation());
		fix(47.07, 15.44, 1300000);
		assertEquals("47.07|15.44|1300", a.getLocation());
		shadowOf(a.lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The provider change reaches the activity only after the main looper runs its pending
		// work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GPS ist deaktiviert.", lastAlert());
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(a.lm).getLocationUpdateListeners().size());
	}

	private String text(int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private void setServer(String address) {
		a.findViewById(R.id.bChange).performClick();
		((EditText) a.findViewById(R.id.etServer)).setText(address);
		a.findViewById(R.id.bChange).performClick();
	}

	// Barcode Scanner's answer: RESULT_OK with SCAN_RESULT, or cancelled when code is null
	private void scan(String code) {
		a.findViewById(R.id.bScan).performClick();
		// Clicking scan must start an activity for result, and this takes that request so its
		// action and request code can be checked.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
		// A null code gives RESULT_CANCELED; the extra is still added but holds no value.
		shadowOf(a).receiveResult(request.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private void fix(double latitude, double longitude, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(time);
		// The elapsed time is the same instant in nanoseconds: 1234000 ms becomes 1234000000000
		// ns, so a later fix time is also newer here.
		l.setElapsedRealtimeNanos(time * 1000000);
		shadowOf(a.lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastAlert() {
		// Reads the newest dialog, so tests call this only after a step that should raise an
		// alert.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// kept scans: the server is saved only on destroy, so every default preference is one
	private int queue() {
		return PreferenceManager.getDefaultSharedPreferences(a).getAll().size();
	}
}
