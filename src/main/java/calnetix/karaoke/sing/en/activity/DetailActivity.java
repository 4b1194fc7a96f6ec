/*
 * Shows one song passed in the launching intent: its name in the toolbar, its download and sing
 * counts, and lyrics fetched from a web service on a background thread. onCreate reads the Song,
 * fills the views, wires the button that opens SingActivity with that song, and last starts
 * LoadLyrics, whose result goes into the lyrics label. Menu actions add to, open or clear the
 * playlist held statically in App, which other screens share.
 */
package calnetix.karaoke.sing.en.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import calnetix.android.lib.utility.Utility;
import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.app.App;
import calnetix.karaoke.sing.en.object.Song;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
	/**
	 * Set once in onCreate from the intent extras; the click listener, the menu handler and the
	 * lyrics request all read it, so it must be non-null before any of them run.
	 */
	private Song mSong;

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// From Lollipop on, the status bar is made translucent and transparent so the layout
		// extends beneath it, and the toolbar is padded down by the bar's height to keep its title
		// visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.TRANSPARENT);
			toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
		}
		// The activity must be started with a Song parcel under the key "SONG"; with no extras at
		// all, bundle is null and the next line throws.
		Bundle bundle = getIntent().getExtras();
		mSong = bundle.getParcelable("SONG");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mSong.getName());
		TextView lblDwn = (TextView) findViewById(R.id.lbl_dwn);
		// "%,d" inserts the default locale's grouping separators, e.g. 1234567 becomes "1,234,567"
		// in an English locale.
		lblDwn.setText(String.format("%,d", mSong.getDownloadTimes()));
		TextView lblSing = (TextView) findViewById(R.id.lbl_sing);
		lblSing.setText(String.format("%,d", mSong.getSingTimes()));
		FloatingActionButton fbutton = (FloatingActionButton) findViewById(R.id.fab);
		fbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailActivity.this, SingActivity.class);
				intent.putExtra("SONG", mSong);
				DetailActivity.this.startActivity(intent);
			}
		});
		// Started last, after every view exists, because the task's constructor looks up the
		// lyrics label on this thread.
		new LoadLyrics().execute();
	}

	/**
	 * Asks the platform for its own status_bar_height dimension; if that identifier is not found
	 * (0), it falls back to 25dp in pixels, e.g. density 2.0 gives 50.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} else {
			// Fall back to 25dp
			final float scale = getResources().getDisplayMetrics().density;
			result = (int) (25 * scale);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_add_to_plist) {
			App.PlayList.add(mSong);
			Toast.makeText(this, R.string.msg_added_playlist, Toast.LENGTH_SHORT).show();
			return true;
		} else if (id == R.id.action_playlist) {
			if (App.PlayList.isEmpty()) {
				new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme).setTitle(R.string.msg_playlist_empty)
						.setMessage(R.string.msg_add_playlist).setPositiveButton(R.string.txt_ok, null).create().show();
			} else {
				// Opens the singing screen with no SONG extra, so it plays from the playlist; only
				// reached when the list has at least one entry.
				startActivity(new Intent(this, SingActivity.class));
			}
			return true;
		} else if (id == R.id.action_clr_playlist) {
			App.PlayList.clear();
			Toast.makeText(this, R.string.msg_cleared_playlist, Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the full lyrics over HTTP off the UI thread; a null result stands for any failure
	 * and leaves the label unchanged.
	 */
	private class LoadLyrics extends AsyncTask<Void, Void, String> {
		private TextView lblFullLyrics;

		public LoadLyrics() {
			lblFullLyrics = (TextView) findViewById(R.id.lbl_full_lyrics);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Values taken from the device and app are percent-encoded; the song number and device
			// token are appended as they are.
			String url = "http://ekara.example/ekara-sing-vi.php?" + "token=" + "YOUR_API_TOKEN" + "&act=GET_LYRICS" + "&song_num="
					+ mSong.getNumber() + "&dev_tk=" + App.getDeviceToken(getApplicationContext()) + "&dev_name="
					+ Uri.encode(Utility.getDeviceName()) + "&os_name=" + Uri.encode(Utility.getOSName()) + "&app_ver="
					+ Uri.encode(App.getAppVerName(getApplicationContext()));
			url = url.replace(" ", "+");

			HttpURLConnection urlConnection = null;
			try {
				URL u = new URL(url);
				urlConnection = (HttpURLConnection) u.openConnection();
				urlConnection.setRequestMethod("GET");
				int responseCode = urlConnection.getResponseCode();
				// Only a 200 response is parsed; any other code is logged and falls through to the
				// null return.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());

					String response = convertStreamToString(in);
					try {
						// Expected body: an object with an "ekara-services" member whose "code" is
						// 0 on success, with the text in "lyrics"; otherwise "name" and "message"
						// describe the error.
						JSONObject obj = new JSONObject(response);
						JSONObject ekaraservices = obj.getJSONObject("ekara-services");
						int code = ekaraservices.getInt("code");
						if (code == 0) {
							return ekaraservices.getString("lyrics");
						} else {
							String errCode = ekaraservices.getString("name");
							String errMsg = ekaraservices.getString("message");
							Log.d("@karaoke", "Geting lyrics with error: [" + errCode + "] " + errMsg);
						}
					} catch (JSONException je) {
						je.printStackTrace();
						Log.d("@karaoke", "Connect to server error");
					}
				} else {
					Log.d("@karaoke", "Server error");
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("@karaoke", "Connect to server error");
			} finally {
				// Runs on every exit, including the early return of lyrics, so any connection that
				// was opened gets released.
				if (urlConnection != null) urlConnection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@SuppressLint({ "RtlHardcoded", "InlinedApi" })
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.equals("")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					lblFullLyrics.setGravity(Gravity.START);
				} else {
					lblFullLyrics.setGravity(Gravity.LEFT);
				}
				lblFullLyrics.setText(result);
			}
		}
	}

	private String convertStreamToString(InputStream is) {
		// The "\\A" delimiter matches only at the start of input, so the single token is the whole
		// stream; an empty stream has no token and yields "".
		java.util.Scanner s = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
