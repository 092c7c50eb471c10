/*
 * Shows one web page in a WebView, picked from the launching intent: either the data URL of a VIEW
 * intent, or one of three string-resource URLs chosen by an int extra. Before loading, onCreate
 * resolves a GUID from an intent extra or shared preferences, creating and saving a random UUID on
 * first use. It hands that GUID to the VolleyConnector singleton and then, on a background task,
 * gives the connector the devices stored in SQLite. The lifecycle hooks report resumed state to
 * the App object, and the back key and home button step back through web history except on the FAQ
 * page.
 */
package com.sylarix.cidertv.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.sylarix.cidertv.App;
import com.sylarix.cidertv.R;
import com.sylarix.cidertv.models.Device;
import com.sylarix.cidertv.utils.http.VolleyConnector;
import com.sylarix.cidertv.utils.sqlite.SQLDBHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WebActivity extends AppCompatActivity {

	private static final String TAG = WebActivity.class.getSimpleName();
	private App mApp;

	private VolleyConnector volleyConnector = VolleyConnector.getInstance();

	private WebView mWebView;
	/**
	 * Holds the resource id read from the page-type extra; -1 means the extra was absent.
	 */
	private int webPageType = -1;

	private String mGUID;

	public final static int INPUT_FILE_REQUEST_CODE = 1;
	private ValueCallback<Uri> mUploadMessage; // unused
	/**
	 * WebView file-chooser callback, consumed once in onActivityResult and then cleared.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private String mCameraPhotoPath;

	private WebActivity webActivity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (App) getApplicationContext();
		mApp.setCurrentActivity(this);
		setContentView(R.layout.activity_web);

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Log.d("WEB", getIntent().toString());

		// An explicit extra wins; only when it is absent does the stored or newly generated GUID
		// apply.
		mGUID = getIntent().getStringExtra(getString(R.string.long_guid_identifier));
		if (mGUID == null) {
			SharedPreferences prefs = getSharedPreferences(getString(R.string.s_p_constants), MODE_PRIVATE);
			// The literal "null" is the default, so that string marks a missing preference;
			// commit() writes synchronously, so later reads see the new UUID.
			mGUID = prefs.getString("GUID", "null");

			if (mGUID.equals("null")) {
				mGUID = UUID.randomUUID().toString();
				prefs.edit().putString("GUID", mGUID).commit();
			}
		}

		mWebView = findViewById(R.id.web_view);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webPageType = getIntent().getIntExtra(getString(R.string.web_page_type_identifier), -1);
		// Routing the launch intent through onNewIntent lets the first load and any later
		// delivered intent share one loading path.
		onNewIntent(getIntent());
		// The connector gets the GUID before updateState runs in onPostExecute, which comes after
		// onCreate returns.
		volleyConnector.setmGUID(mGUID);
		SQLDBHelper db = new SQLDBHelper(this);
		// The device query runs off the main thread; onPostExecute runs on the main thread, where
		// the list is passed to the connector.
		new AsyncTask<SQLDBHelper, Void, List<Device>>() {

			@Override
			protected List<Device> doInBackground(SQLDBHelper... params) {
				return params[0].getAllDevices();
			}

			@Override
			protected void onPostExecute(List<Device> result) {
				volleyConnector.updateState(result);
			}
		}.execute(db);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		String url = intent.getDataString();
		Log.d(TAG, action + " " + url);
		// A VIEW intent with a URL takes priority, and any page-type extra on it is ignored.
		if (Intent.ACTION_VIEW.equals(action) && url != null) {
			WebViewClient webClient = new WebViewClient();
			webClient.shouldOverrideUrlLoading(mWebView, getString(R.string.faq_url));
			// Installing a WebViewClient keeps link navigation inside this WebView instead of
			// handing URLs to another app.
			mWebView.setWebViewClient(webClient);
			mWebView.loadUrl(url);
		} else if (intent.hasExtra(getString(R.string.web_page_type_identifier))) {
			webPageType = intent.getIntExtra(getString(R.string.web_page_type_identifier), -1);
			// The extra carries the resource id itself, for example R.string.faq_identifier, not
			// its text; any other value leaves the current page unchanged.
			if (webPageType == R.string.faq_identifier) {
				WebViewClient webClient = new WebViewClient();
				webClient.shouldOverrideUrlLoading(mWebView, getString(R.string.faq_url));
				mWebView.setWebViewClient(webClient);
				mWebView.loadUrl(getString(R.string.faq_url));
			} else if (webPageType == R.string.support_chat_identifier) {
				WebViewClient webClient = new WebViewClient();
				webClient.shouldOverrideUrlLoading(mWebView, getString(R.string.support_url));
				mWebView.setWebViewClient(webClient);
				mWebView.loadUrl(getString(R.string.support_url));
			} else if (webPageType == R.string.privacy_identifier) {
				WebViewClient webClient = new WebViewClient();
				webClient.shouldOverrideUrlLoading(mWebView, getString(R.string.privacy_url));
				mWebView.setWebViewClient(webClient);
				mWebView.loadUrl(getString(R.string.privacy_url));
			}
		}
	}

	/**
	 * The name is "JPEG_", a yyyyMMdd_HHmmss timestamp and "_"; createTempFile adds random
	 * characters, so two calls in the same second still get different files.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApp.setActivityResumed(true);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears the notification posted with id 0 whenever this screen comes back to the
		// foreground.
		notificationManager.cancel(0);
	}

	@Override
	protected void onPause() {
		mApp.setActivityResumed(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy to release its resources while the
		// activity still exists.
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results for other request codes, or with no pending callback, go to the superclass.
		if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
			// Stays null on cancel or empty data, and a null value tells the WebView the chooser
			// was cancelled.
			Uri[] results = null;
			// Check that the response is a good one
			if (resultCode == RESULT_OK) {
				// An OK result with no intent is treated as a camera capture written to
				// mCameraPhotoPath.
				if (intent == null) {
					// If there is not data, then we may have taken a photo
					if (mCameraPhotoPath != null) {
						results = new Uri[]{Uri.parse(mCameraPhotoPath)};
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}
			mFilePathCallback.onReceiveValue(results);
			// Cleared so the same callback is never invoked twice.
			mFilePathCallback = null;
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Same rule as the back key: go back in history unless the page is the FAQ URL,
				// which acts as the root, or there is no history.
				if (mWebView != null && mWebView.getUrl() != null && !mWebView.getUrl().equals(getString(R.string.faq_url)) && mWebView.canGoBack())
					mWebView.goBack();
				else this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView != null && mWebView.getUrl() != null && !mWebView.getUrl().equals(getString(R.string.faq_url)) && mWebView.canGoBack())
				mWebView.goBack();
			else
				this.finish();
			// Returning true consumes the back key so the default finish does not also run.
			return true;
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

}
