/*
 * Finds devices on the local network through JmDNS or a typed IP address, logs in to the chosen
 * one and returns its details to the caller as the activity result. Discovery runs on a background
 * thread whose callback adds devices to the list, and a list click, the manual form or the pairing
 * callback calls tryLogin. On success tryLogin saves the device, sets the result, sends a
 * verification key and finishes. A server error instead switches to pairing instructions,
 * registers this client over JmDNS and retries the login. The pairing and manualPairing flags and
 * the backup fields let the back key step from pairing to the manual form or device list and then
 * out, and a purchase made when the device limit is reached is passed back with the result.
 */
package com.sylarix.cidertv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;
import com.sylarix.cidertv.App;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.adapters.DeviceRecyclerAdapter;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.utils.JmdnsHelper;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.jmdns.ServiceInfo;

public class ScanActivity extends AppCompatActivity {

	private AppsFlyerLib mAppsFlyerLib = AppsFlyerLib.getInstance();
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Event names that logAnalytics sends to every analytics backend at once.
	 */
	private static final String ANALYTICS_SCAN_OPENED_EVENT = "Scan";
	private static final String ANALYTICS_SCAN_ATV_FOUND = "Found_Apple_TV";
	private static final String ANALYTICS_SCAN_ATV_PAIRED = "Pairing_success";
	private static final String ANALYTICS_SCAN_STARTED_PAIRING = "Pairing_start";
	private static final String ANALYTICS_SCAN_PAIRING_CANCELED = "Pairing_cancelled";

	private RecyclerView             mRecyclerView;
	private DeviceRecyclerAdapter    mAdapter;
	/**
	 * Devices held by the list adapter when the list layout is replaced by the pairing or manual
	 * screen; backBehaviour re-adds them and then sets this back to null.
	 */
	private List<Device>             mDevicesBackup;

	/**
	 * The helper is created on jmdnsThread rather than in startJmdns itself, so it stays null
	 * until that thread has run; stopJmdns nulls both fields, which lets the pairing path restart
	 * discovery.
	 */
	JmdnsHelper jmdnsHelper;
	Thread jmdnsThread;

	/**
	 * Screen state: pairing is true while the pairing instructions are shown, and manualPairing
	 * while the user came through the manual IP form; backBehaviour reads both to choose where
	 * back goes.
	 */
	private boolean pairing = false;
	private boolean manualPairing = false;
	/**
	 * Manual form input saved when a manual login gets a server error, so initManual can refill
	 * the IP and radio choice on return; null and -1 mean nothing is saved.
	 */
	private String  manualIpBackup = null;
	private int     manualRadioBackup = -1;

	private static String TAG = "ScanActivity";
	/**
	 * Reference to this activity for use inside lambdas and inner classes.
	 */
	private ScanActivity mScanActivity = this;
	private VolleyConnector volleyConnector = VolleyConnector.getInstance();

	private App mApp;

	/**
	 * Request code that onActivityResult matches to recognise the purchase screen's result.
	 */
	private static final int INAPP_PURCHASE_ACTIVITY_REQUEST_CODE = 2222;
	public static final String RESULT_PURCHASE_ACTION_RESULT = "com.sylarix.cidertv.ScanActivity.PURCHASE_ACTION_RESULT";

	public static final String LAUNCH_MANUAL_PAIRING = "com.sylarix.cidertv.ScanActivity.LAUNCH_MANUAL_PAIRING";

	String mShortGUID;
	private String mGUID;
	/**
	 * Set only by a purchased-slot or subscribed result, and passed back to the caller in both the
	 * login-success and the back-out result intents.
	 */
	private String mPurchaseActionResult;
	/**
	 * Starts from the LIMIT_REACHED extra; while true, picking a device opens the purchase screen
	 * instead of logging in.
	 */
	private boolean mIsLimitReached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mApp and mFirebaseAnalytics must be set before logAnalytics below, because logAnalytics
		// reads the tracker from mApp. FirebaseAnalytics needs the attached context.
		mApp = (App) getApplicationContext();
		mApp.setCurrentActivity(mScanActivity);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		logAnalytics(ANALYTICS_SCAN_OPENED_EVENT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mShortGUID = intent.getStringExtra("com.sylarix.cidertv.SHORT_GUID");
		mGUID = intent.getStringExtra("com.sylarix.cidertv.GUID");
		mIsLimitReached = intent.getBooleanExtra("com.sylarix.cidertv.LIMIT_REACHED", false);

		initRecycler();

		// Both fields are still null on a fresh activity, so discovery starts once per creation.
		if (jmdnsThread == null || jmdnsHelper == null) {
			startJmdns();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tells the application object whether this activity is in the foreground.
		mApp.setActivityResumed(true);
	}

	@Override
	protected void onPause() {
		mApp.setActivityResumed(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops discovery and interrupts its thread when the activity is destroyed.
		stopJmdns();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the purchased-slot or subscribed actions count; any other result, including a null
		// intent or action, leaves the limit in place.
		if (requestCode == INAPP_PURCHASE_ACTIVITY_REQUEST_CODE) {
			if (data != null && data.getAction() != null &&
					(data.getAction().equals(InAppPurchasesActivity.RESULT_PURCHASED_SLOT) ||
							data.getAction().equals(InAppPurchasesActivity.RESULT_SUBSCRIBED))) {

				mPurchaseActionResult = data.getAction();
				mIsLimitReached = false;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	final void startJmdns() {
		// The helper is built and started on this new thread, not the caller's, so jmdnsHelper is
		// set only once the thread runs.
		jmdnsThread = new Thread(() -> {
				jmdnsHelper = new JmdnsHelper(mScanActivity, mShortGUID, new ScanJmdnsCallback());
				jmdnsHelper.start(0);
		});
		jmdnsThread.start();
	}

	public void stopJmdns() {
		// Stopping runs on an AsyncTask background thread; the helper is stopped before its thread
		// is interrupted, and both fields are nulled so a later null check sees discovery as
		// stopped.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (jmdnsHelper != null) {
					jmdnsHelper.stop();
					jmdnsHelper = null;
				}

				if (jmdnsThread != null) {
					jmdnsThread.interrupt();
					jmdnsThread = null;
				}
				return null;
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar's up arrow follows the same back logic as the back key.
		if (id == android.R.id.home)
			return backBehaviour();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, since backBehaviour returns true; it steps between screens
		// before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return backBehaviour();

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Points the shared VolleyConnector at the device and logs in; on success the device is saved,
	 * returned as the activity result and verified, while a server error starts or continues
	 * pairing. It is called from list clicks, the manual form, the pairing callback and its own
	 * error handler.
	 */
	public void tryLogin(final Device device) {
		volleyConnector.setHost(device.getIp());
		volleyConnector.setPort(device.getPort());
		// A type of exactly "AppleTV" maps to 3 and any other type to 4; the success handler uses
		// 3 to decide whether to gunzip the response.
		volleyConnector.setDevType(device.getType().equals("AppleTV") ? 3 : 4);
		volleyConnector.setShortGUID(mShortGUID);
		volleyConnector.login(inputStream -> {
			InputStream inputStreamFromServer = inputStream;

			//save this device
			SQLDBHelper db = new SQLDBHelper(mScanActivity);
			// The device is stored and the result set before the response is read, so a failed
			// verification still returns the device and finishes.
			db.insertDevice(device);
			db.close();

			Intent returnIntent = new Intent();

			if (mPurchaseActionResult != null) {
				returnIntent.putExtra(RESULT_PURCHASE_ACTION_RESULT, mPurchaseActionResult);
			}
			returnIntent.putExtra("DeviceName", device.getName());
			returnIntent.putExtra("DeviceAddress", device.getIp());
			returnIntent.putExtra("DeviceId", device.getId());
			returnIntent.putExtra("DevicePort", device.getPort());
			returnIntent.putExtra("DeviceType", device.getType());
			mScanActivity.setResult(Activity.RESULT_OK, returnIntent);

			//verification is here
			try {
				// Only type-3 responses are unwrapped with gzip; type 4 is read raw.
				if (volleyConnector.getDevType() == 3)
					inputStreamFromServer = new GZIPInputStream(inputStream);

				StringBuilder responseString = new StringBuilder();

				// Each byte becomes two lowercase hex digits, so byte 10 gives "a", padded to
				// "0a", and a 6-byte response gives a 12-character string.
				for (int c = inputStreamFromServer.read(); c > -1; c = inputStreamFromServer.read()) {
					String hex = Integer.toHexString(c);
					if (hex.length() < 2)
						hex = "0" + hex;

					responseString.append(hex);
				}

				// the session id is the last four bytes of the response
				String str = responseString.toString();
				// The last four bytes are read big-endian: bytes 00 00 01 2c give "0000012c",
				// which is 300. Ids from 80 00 00 00 up become negative ints.
				int sessionId = (int) Long.parseLong(str.substring(str.length() - 8), 16);
				// An id of -1, from bytes ff ff ff ff, skips sending the verification key.
				if (sessionId != -1) {
					//send verification
					volleyConnector.setPromptId(0);
					volleyConnector.setSessionId(sessionId);
					volleyConnector.keyTopMenu();
				}

			} catch (IOException | IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			mScanActivity.finish();
		}, (VolleyError error) -> {
			// Only a Volley ServerError starts pairing; every other error is handled as a failed
			// connection.
			if (error.getClass().getCanonicalName().equals("com.android.volley.ServerError")) {
				RelativeLayout rl = mScanActivity.findViewById(R.id.loading);

				// if not manual pairing, backup the current recycler content
				if (!manualPairing) {
					mDevicesBackup = mAdapter.getDevices();
				} else {
					// In manual mode the typed IP and the radio button matching the device type
					// are saved instead, for initManual to restore.
					manualIpBackup = device.getIp();

					if (device.getType().equals("AppleTV"))
						manualRadioBackup = R.id.radioButtonATV3;
					else
						manualRadioBackup = R.id.radioButtonATV4;
				}
				logAnalytics(ANALYTICS_SCAN_STARTED_PAIRING);

				// The first server error swaps in the pairing layout and sets pairing; any later
				// server error while pairing re-runs tryLogin with the same device, so the login
				// repeats until the device stops answering with a server error.
				runOnUiThread(() -> {
					if (!pairing) {
						rl.setVisibility(View.GONE);

						setContentView(R.layout.activity_scan_pairing);

						TextView textView1 = findViewById(R.id.info1);
						TextView textView2 = findViewById(R.id.info2);

						if (device.getType().equals("AppleTV")) {
							findViewById(R.id.pairing_4).setVisibility(View.GONE);
							textView1.setText(getText(R.string.pairing_instructions_1));
							// The instruction text is HTML with a client name built from the phone
							// model, shown in bold quotes.
							textView2.setText(Html.fromHtml(String.format(getString(R.string.pairing_instructions_2),
									"<b>&#8220;CiderTV - " + Build.MODEL + "&#8221;</b>",
									"<b>&#8220;Done&#8221;</b>")));
						} else {
							findViewById(R.id.pairing_3).setVisibility(View.GONE);
							textView1.setText(getText(R.string.pairing_instructions_atv_4_1));
							textView2.setText(Html.fromHtml(String.format(getString(R.string.pairing_instructions_atv_4_2),
									"<b>&#8220;CiderTV - " + Build.MODEL + "&#8221;</b>",
									"<b>&#8220;Done&#8221;</b>")));
						}

						pairing = true;
					} else
						tryLogin(device);
				});

				// Registration runs off the UI thread; if discovery was stopped it is restarted
				// and joined first, and an interrupt during that wait skips registration.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						if (jmdnsHelper == null || jmdnsThread == null) {
							startJmdns();
							// The helper is created on that thread, so wait for it.
							try {
								jmdnsThread.join();
							} catch (InterruptedException e) {
								return null;
							}
						}

						// Advertises the short GUID through the helper while the pairing screen is
						// shown.
						jmdnsHelper.register(mShortGUID);
						return null;
					}
				}.execute();

			} else {
				// For other errors the loading overlay is hidden if the current layout has one,
				// and only manual attempts show a toast naming the IP.
				runOnUiThread(() -> {
					RelativeLayout rl = mScanActivity.findViewById(R.id.loading);

					if (rl != null)
						rl.setVisibility(View.GONE);

					if (manualPairing)
						Toast.makeText(mScanActivity, String.format(getString(R.string.no_connect), device.getIp()), Toast.LENGTH_LONG).show();
				});
			}
		});
	}

	/**
	 * Shows the manual IP form on the UI thread, wires the Done key and the connect button to the
	 * same check, and refills input saved by a failed manual login.
	 */
	private void initManual() {
		runOnUiThread(() -> {
			// The event is logged only when the form is opened from the list, not when returning
			// to it from pairing.
			if (!pairing)
				mFirebaseAnalytics.logEvent("Opened_Manual_IP_Pairing", null);

			manualPairing = true;

			mDevicesBackup = mAdapter.getDevices();
			setContentView(R.layout.activity_scan_manual);
			ManualConnectListener bcl = new ManualConnectListener();

			EditText ipInput = findViewById(R.id.ip_input);

			ipInput.setOnEditorActionListener((v, actionId, event) -> {
				// Returning the check's result tells the editor whether the Done action was
				// handled.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					return bcl.checkAndConnect();

				return false;
			});

			Log.d(TAG, manualIpBackup + " " + manualRadioBackup);

			// restore the backed up input
			if (manualIpBackup != null) {
				ipInput.setText(manualIpBackup);
				manualIpBackup = null;
			}

			// Resource ids are positive, so -1 means no saved choice; both backups are cleared
			// after use so they fill the form only once.
			if (manualRadioBackup > 0) {
				((RadioButton) findViewById(manualRadioBackup)).setChecked(true);
				manualRadioBackup = -1;
			}

			Button manualButton = findViewById(R.id.connect_button);
			manualButton.setOnClickListener(bcl);
		});
	}

	private class ManualConnectListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			checkAndConnect();
		}

		/**
		 * Validates the typed address step by step, showing a toast and returning false at the
		 * first failure; on success it either opens the purchase screen or starts a login, and
		 * returns true.
		 */
		public boolean checkAndConnect() {
			EditText ipInput = findViewById(R.id.ip_input);

			if (ipInput != null && ipInput.getText() != null) {
				final String ip = ipInput.getText().toString();

				if (!Pattern.matches("[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}", ip)) {
					mScanActivity.runOnUiThread(() -> Toast.makeText(mScanActivity, getString(R.string.ip_pattern_mismatch), Toast.LENGTH_LONG).show());
					return false;
				}

				String[] segments = ip.split("[.]");
				for (String seg : segments) {
					// Each group has at most three digits, so parsing cannot fail and only values
					// over 255 need rejecting.
					int segment = Integer.valueOf(seg);
					if (segment > 255) {
						mScanActivity.runOnUiThread(() -> Toast.makeText(mScanActivity, getString(R.string.wrong_ip), Toast.LENGTH_LONG).show());
						return false;
					}
				}

				SQLDBHelper db = new SQLDBHelper(mScanActivity);
				// An address already stored in the database is refused.
				Device device = db.getDeviceByHostAddress(ip);
				if (device != null) {
					mScanActivity.runOnUiThread(() -> Toast.makeText(mScanActivity, getString(R.string.same_ip), Toast.LENGTH_LONG).show());
					return false;
				}

				RadioGroup radioGroup = findViewById(R.id.radio_group);
				Log.d(TAG, "Checked Button is : " + radioGroup.getCheckedRadioButtonId());
				if (radioGroup.getCheckedRadioButtonId() < 0) {
					mScanActivity.runOnUiThread(() -> Toast.makeText(mScanActivity, getString(R.string.atv_type_not_checked), Toast.LENGTH_LONG).show());
					return false;
				}

				// The radio choice sets the type string, and tryLogin later maps "AppleTV" to 3
				// and "AppleTV5,3" to 4.
				String stringType = radioGroup.getCheckedRadioButtonId() == R.id.radioButtonATV3 ? "AppleTV" : "AppleTV5,3";

				// Hides the soft keyboard from whichever view has focus before connecting.
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				if (mIsLimitReached) {
					Intent intent = new Intent(mScanActivity, InAppPurchasesActivity.class);
					intent.putExtra("com.sylarix.cidertv.GUID", mGUID);
					startActivityForResult(intent, INAPP_PURCHASE_ACTIVITY_REQUEST_CODE);

				} else {
					// Manual devices get an empty id, a fixed name and port 3689.
					device = new Device("", "Apple TV", stringType, ip, 3689);

					//show progress bar;
					RelativeLayout rl = mScanActivity.findViewById(R.id.loading);
					mScanActivity.runOnUiThread(() -> rl.setVisibility(View.VISIBLE));

					tryLogin(device);
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * Binds a new, empty adapter to the list in the current layout; it must run after every
	 * setContentView of activity_scan, and earlier devices come back only through mDevicesBackup.
	 */
	private void initRecycler() {
		mRecyclerView = findViewById(R.id.container);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mAdapter = new DeviceRecyclerAdapter();
		mAdapter.setOnClickListener(new DeviceOnClickListener());
		mRecyclerView.setAdapter(mAdapter);

		Button manualButton = findViewById(R.id.manual);
		manualButton.setOnClickListener(view -> initManual());
	}

	/**
	 * Steps back one screen: pairing returns to the manual form or the device list, the manual
	 * form returns to the list, and from the list the activity finishes.
	 */
	private boolean backBehaviour() {
		if (pairing) {
			if (manualPairing) {
				setContentView(R.layout.activity_scan_manual);
				// initManual loads the manual layout again itself and refills any saved IP and
				// type.
				initManual();
			} else {
				setContentView(R.layout.activity_scan);
				initRecycler();
				logAnalytics(ANALYTICS_SCAN_PAIRING_CANCELED);

				// The saved devices are re-added once, the progress spinner is hidden and the
				// backup is cleared.
				if (mDevicesBackup != null) {
					mAdapter.add(mDevicesBackup);
					if (mScanActivity != null && mScanActivity.findViewById(R.id.progress) != null) {
						mScanActivity.findViewById(R.id.progress).setVisibility(View.GONE);
					}
					mDevicesBackup = null;
				}
			}

			pairing = false;
		} else if (manualPairing) {
			setContentView(R.layout.activity_scan);

			initRecycler();
			if (mDevicesBackup != null) {
				mAdapter.add(mDevicesBackup);
				if (mScanActivity != null && mScanActivity.findViewById(R.id.progress) != null) {
					mScanActivity.findViewById(R.id.progress).setVisibility(View.GONE);
				}
				mDevicesBackup = null;
			}

			manualPairing = false;
		} else {

			// A purchase made during this visit is still reported, with RESULT_CANCELED, when the
			// user leaves without connecting.
			if (mPurchaseActionResult != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(RESULT_PURCHASE_ACTION_RESULT, mPurchaseActionResult);
				mScanActivity.setResult(Activity.RESULT_CANCELED, returnIntent);
			}

			mScanActivity.finish();
		}

		return true;
	}

	private class DeviceOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// At the limit, a click opens the purchase screen instead of logging in.
			if (mIsLimitReached) {
				Intent intent = new Intent(mScanActivity, InAppPurchasesActivity.class);
				intent.putExtra("com.sylarix.cidertv.GUID", mGUID);
				startActivityForResult(intent, INAPP_PURCHASE_ACTIVITY_REQUEST_CODE);

			} else {

				final RelativeLayout rl = mScanActivity.findViewById(R.id.loading);
				mScanActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rl.setVisibility(View.VISIBLE);
					}
				});

				// The clicked row's layout position selects the adapter item.
				tryLogin(mAdapter.getItem(mRecyclerView.getChildLayoutPosition(v)));
			}
		}
	}

	private class ScanJmdnsCallback implements JmdnsHelper.JmDNSCallback {

		@Override
		public void onNsdDeviceFound(final ServiceInfo serviceInfo) {
			Log.d(TAG, serviceInfo.getName());//name
			Log.d(TAG, serviceInfo.getInetAddresses()[0].getHostAddress());//address
			Log.d(TAG, serviceInfo.getPort() + "");//port
			// Logged for every found service, including repeats that addDevice later drops.
			logAnalytics(ANALYTICS_SCAN_ATV_FOUND);

			// Built from the service name, two service properties, the first IPv4 address and the
			// port.
			final Device receivedDevice =
					new Device(serviceInfo.getName(), serviceInfo.getPropertyString("CtlN"),
							serviceInfo.getPropertyString("DvTy"),
							serviceInfo.getInet4Addresses()[0].getHostAddress(),
							serviceInfo.getPort());

			mScanActivity.runOnUiThread(() -> {
				addDevice(receivedDevice);
				if (mScanActivity != null && mScanActivity.findViewById(R.id.progress) != null) {
					mScanActivity.findViewById(R.id.progress).setVisibility(View.GONE);
				}
			});

		}

		@Override
		public void onNsdDevicePaired(final ServiceInfo serviceInfo) {
			// Built the same way as in onNsdDeviceFound, then passed straight to tryLogin.
			final Device receivedDevice =
					new Device(serviceInfo.getName(), serviceInfo.getPropertyString("CtlN"),
							serviceInfo.getPropertyString("DvTy"),
							serviceInfo.getInet4Addresses()[0].getHostAddress(),
							serviceInfo.getPort());
			tryLogin(receivedDevice);

            // This event is logged only for pairing started from the manual form.
            if (manualPairing)
                mFirebaseAnalytics.logEvent("Paired_Directly_by_Ip", null);
		}

		@Override
		public void onNsdDeviceExFound(final Device device) {}
	}

	/**
	 * Adds a device only if the adapter does not already contain it, so repeated discovery of the
	 * same device leaves the list unchanged.
	 */
	public void addDevice(Device device) {
		if (!mAdapter.contains(device)) {
			mAdapter.add(device);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends one event name to AppsFlyer, Yandex Metrica, Firebase and the Google Analytics
	 * tracker; mApp and mFirebaseAnalytics must already be set.
	 */
	private void logAnalytics(String eventName) {
		Log.d(TAG + "Analytics", "Logging: " + eventName);
		mAppsFlyerLib.trackEvent(getApplicationContext(), eventName, null);
		YandexMetrica.reportEvent(eventName);
		mFirebaseAnalytics.logEvent(eventName, null);
		Tracker tracker = mApp.getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory("default")
			.setAction(eventName)
			.build());
	}
}
