/*
 * Polls the server once per start for the newest notification and shows it when it is newer than
 * the last one seen. onStart checks connectivity on the calling thread. It then starts a
 * background thread that fetches and stops the service with that start's id. State is shared
 * through the "setting" preferences (lastNotId and bridelinUserId). The notification reuses the
 * extras and fixed id 1 of the push handler, so a polled message and a pushed one replace each
 * other.
 */
package com.bridelin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.bridelin.bridelin.MainActivity;
import com.bridelin.bridelin.R;
import com.bridelin.utils.MyUtils;
import com.bridelin.utils.RequestTask;
import com.bridelin.utils.ServerUpdates;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmService extends Service {

	private NotificationManager mManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so null is returned.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, final int startId) {
		final boolean networkAvailable = isNetworkAvailable();
		new Thread() {
			@Override
			public void run() {
				if(networkAvailable) {
					getNotifications();
				}
				// Stopping with startId leaves the service running if a later start arrived in the
				// meantime.
				stopSelf(startId);
			}
		}.start();
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // The result is false when no network is active, since getActiveNetworkInfo then returns
	    // null.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	public boolean getNotifications() {
		boolean notifResult = false;
		String projectUrl = getResources().getString(R.string.webviewUrl);
		SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		try {
			// get() blocks this background thread until the request task finishes; a null response
			// counts as no notification.
			String response = new RequestTask().execute(projectUrl+"/appServer/getNotif").get();
			if(response == null) {
				notifResult = false;
			} else {
				JSONObject mainObject = new JSONObject(response);
				// Only action 1 is read, and the entry is taken from the key "0" of the data
				// object; a missing key throws JSONException, which is caught below and returns
				// false.
				if(mainObject.getInt("action") == 1) {
					Log.e("Last not", ""+mainObject.getInt("action"));
					JSONObject oneObject = mainObject.getJSONObject("data").getJSONObject("0");
					// For example, with lastNotId 5 an entry with id 6 is shown and stored, while
					// id 5 or lower is skipped, so each id is shown once.
					if(oneObject.getInt("id") > settings.getInt("lastNotId", 0)) {
						notifResult = showNotification(oneObject.getString("short_title"), oneObject.getString("title"), oneObject.getString("message"), oneObject.getString("target_link"), oneObject.getInt("id"));
						// The id is saved only after showing, and the server is then told the
						// notification was sent, with the stored user id (0 if none).
						editor.putInt("lastNotId",oneObject.getInt("id"));
						editor.commit();
						new ServerUpdates(projectUrl).updateServerNotifySended(oneObject.getInt("id"), settings.getInt("bridelinUserId", 0), new MyUtils().getDeviceName());
					}
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
			Log.e("message", ""+e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notifResult;
	}
	
	/**
	 * It always returns true, so getNotifications returns true exactly when a new entry was shown.
	 */
	public boolean showNotification(String window, String title, String msg, String targetNotifUrl, int notifyId) {
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.putExtra("targetNotifUrl",targetNotifUrl);
		notificationIntent.putExtra("notifyId",notifyId);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification ntf = new Notification(R.drawable.ic_launcher, window, 0);
		ntf.setLatestEventInfo(this, title, msg, pending);
		ntf.flags |= Notification.FLAG_AUTO_CANCEL;
		notManager.notify(1, ntf);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
