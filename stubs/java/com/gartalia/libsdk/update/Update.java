package com.gartalia.libsdk.update;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN for the maker's update SDK (not served): only the members the app calls. It asks the
 * update-server stand-in (stubs/update_server.py), at the address the "update.server" system
 * property gives, for the newest version of a client id, and hands the answer to
 * onCheckedUpdate on the main thread. No answer, no callback.
 */
public class Update {

	public interface UpdateListener {
		void onCheckedUpdate(String newVersion);
	}

	private final Context mContext;
	private final UpdateListener mListener;

	public Update(Context context, UpdateListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * isManual (the user pressed check) changes nothing in this stand-in.
	 */
	public void checkUpdate(final int clientId, boolean isManual) {
		final Handler handler = new Handler(mContext.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(System.getProperty("update.server", "http://127.0.0.1:36680/")
							+ "latest?clientId=" + clientId);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(3000);
					connection.setReadTimeout(3000);
					if (connection.getResponseCode() != 200)
						return;
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					final String version = reader.readLine().trim();
					reader.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onCheckedUpdate(version);
						}
					});
				} catch (Exception e) {
					Log.w("Update", "update check failed: " + e);
				}
			}
		}, "UpdateCheck").start();
	}
}
