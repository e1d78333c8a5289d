/*
 * Lets the user scan a barcode through the ZXing intent integrator, then posts it with the device
 * ID, a GPS fix and local time fields to the URL in the server field. GPS tracking starts in
 * onCreate and feeds the loc field through a listener, which send reads via getLocation. A scan
 * result fills the barcode field and enables the send button, and sending disables it again. The
 * server URL and any failed posts share the default shared preferences, where Sender queues
 * failures and replays them after the next successful post.
 */
package at.ralnorex.barcodereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BcRdrActivity extends Activity {

	public static final String	DEFAULT_SERVER	= "http://barcodes.example/";
	public static final String	SERVER_KEY		= "server";
	/**
	 * Minimum interval in milliseconds and distance in metres passed to requestLocationUpdates, so
	 * nearly every fix is delivered.
	 */
	private static final long	MINIMUM_TIME_BETWEEN_UPDATES	= 1;
	private static final long	MINIMUM_DISTANCE_CHANGE_FOR_UPDATES		= 1;
	public static final String	CHANGE	= "Ändern";
	public static final String	LOCK	= "Sperren";
	protected LocationManager	lm;
	/**
	 * Latest fix, written by the listener or filled lazily from the last known GPS location; null
	 * until either supplies one.
	 */
	protected Location			loc;
	/**
	 * Holds the server URL under SERVER_KEY and, via Sender, each unsent post under its seconds
	 * timestamp.
	 */
	protected SharedPreferences	pref;
	private LocationListener	gpsListener	= new MyLocationListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Konfig
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// GPS
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		refreshGps();

		// GUI
		setContentView(R.layout.main);
		// config looks up etServer, so it must run after setContentView has inflated the layout.
		config();
		setButtonListeners();
	}

	@Override
	public void onDestroy() {
		// save changes
		SharedPreferences.Editor e = pref.edit();
		// Persists whatever the server field holds at teardown, so an edited URL is used on the
		// next start.
		e.putString(SERVER_KEY, getTextFromEditTextById(R.id.etServer));
		e.commit();
		// Unregistering stops the listener from writing loc or showing alerts on this destroyed
		// activity.
		lm.removeUpdates(gpsListener);

		super.onDestroy();
	}

	private void config() {
		((EditText) findViewById(R.id.etServer)).setText(pref.getString(SERVER_KEY, DEFAULT_SERVER));

	}

	private void setButtonListeners() {
		// Send
		Button bSend = (Button) findViewById(R.id.bSend);
		bSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
				// Disabled even when the post fails; only a successful scan re-enables it in
				// onActivityResult.
				bSend.setEnabled(false);
			}
		});

		// Scan
		Button bScan = (Button) findViewById(R.id.bScan);
		bScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scan();
			}
		});

		// Ändern
		Button bCha = (Button) findViewById(R.id.bChange);
		bCha.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText serverTf = (EditText) findViewById(R.id.etServer);
				// The button label doubles as the lock state: while it reads CHANGE the field is
				// locked, so a click unlocks it and relabels it LOCK, and any other label locks
				// it.
				if (CHANGE.contentEquals(bCha.getText())) {
					serverTf.setEnabled(true);
					bCha.setText(LOCK);
				} else {
					serverTf.setEnabled(false);
					bCha.setText(CHANGE);
				}
			}
		});
	}

	// button listeners
	/**
	 * scannt barcode und postet das im etBarcode text feld
	 */
	protected void scan() {
		// The scanned text arrives later in onActivityResult, not here.
		IntentIntegrator.initiateScan(this);
	}

	/**
	 * sendet: imei, gps, barcode, local-timestamp
	 */
	protected void send() {
		// Seconds since the epoch, also used as the queue key if the post fails; for example 1500
		// ms gives 1.
		String time = Long.toString(System.currentTimeMillis()/1000);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("imei", getImei()));
		nameValuePairs.add(new BasicNameValuePair("gps", getLocation()));
		nameValuePairs.add(new BasicNameValuePair("barcode", getTextFromEditTextById(R.id.etBarcode)));
		nameValuePairs.add(new BasicNameValuePair("localtime", time));
		nameValuePairs.add(new BasicNameValuePair("action", "send"));
		nameValuePairs.add(new BasicNameValuePair("timeOffset", Long.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()/1000)/1000)));
		nameValuePairs.add(new BasicNameValuePair("dst", Boolean.toString(TimeZone.getDefault().inDaylightTime(new Date(System.currentTimeMillis())))));

		Sender s = new Sender(this);

		String url = getTextFromEditTextById(R.id.etServer);
		try
		{
			// On success the queued posts are retried against the same URL and the barcode field
			// is cleared; any exception, including a non-200 reply, skips those steps, shows its
			// message and queues these pairs instead.
			String response = s.sendParams(url, nameValuePairs);
			s.doLaterList(url);
			((EditText)findViewById(R.id.etBarcode)).setText("");
			alert(response);
		}
		catch (Exception e) {
			alert(e.getMessage());
			s.addToLaterList(nameValuePairs, time);
		}
	}


	// utility...
	/**
	 * wenn loc null ist wird refresh gps ausgeführt
	 *
	 * @return derzeitige location latitude|longitude|time(sec)
	 */
	public String getLocation() {
		String location;
		// Falls back to the provider's last known fix when the listener has not delivered one yet.
		if (loc == null)
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null) {
			// Formats as latitude|longitude|seconds; for example 48.2, 16.37 and a fix time of
			// 5000 ms give 48.2|16.37|5.
			location = new StringBuilder().append(loc.getLatitude()).append("|").append(loc.getLongitude()).append("|").append(loc.getTime() / 1000).toString();
		} else {
			// Without any fix, tracking is requested again and the literal none is sent, so the
			// post still goes out.
			refreshGps();
			location = "none";
			alert("Kein GPS-Standort feststellbar!");
		}
		return location;
	}

	public void refreshGps() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, gpsListener);
	}

	/**
	 * @return international mobile equipment identity
	 */
	public String getImei() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public void alert(String message) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.show();
	}

	private String getTextFromEditTextById(int id) {
		EditText et = (EditText) findViewById(id);
		return et.getText().toString();
	}


	// ~~Scanner~~
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		EditText etb = (EditText) findViewById(R.id.etBarcode);
		Button bSend = (Button) findViewById(R.id.bSend);
		// A cancelled scan, a foreign request code or a null parse result all end in default,
		// which clears the barcode and disables sending; the break sits inside the if, so only a
		// parsed result skips default.
		switch (requestCode) {
		case IntentIntegrator.REQUEST_CODE:
			if (resultCode != RESULT_CANCELED) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (scanResult != null) {
				    String upc = scanResult.getContents();
				    etb.setText(upc);
				    bSend.setEnabled(true);
				    break;
				}
			}
		default:
			etb.setText("");
			bSend.setEnabled(false);
		}
	}

	// ~~Class MyLocationListener~~
	private class MyLocationListener implements LocationListener {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {
			// Shown each time the GPS provider is switched off while updates are registered.
			alert("GPS ist deaktiviert.");
		}
		@Override
		public void onLocationChanged(Location location) {
			// Only the newest fix is kept; getLocation reads it on the next send.
			loc = location;
		}
	}
}
