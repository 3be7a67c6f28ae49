/*
 * Startup screen that schedules the repeating AlarmService poll, registers for push once and
 * reports the id, binds it to the stored user until the site agrees, then opens WebViewActivity
 * and finishes.
 */
package com.bridelin.bridelin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridelin.service.AlarmService;
import com.bridelin.utils.MyUtils;
import com.bridelin.utils.ServerUpdates;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		ServerUpdates serverUpdates = new ServerUpdates(getResources().getString(R.string.webviewUrl));

		// The same service intent, request code and flags give a matching PendingIntent on each
		// launch, so setRepeating replaces the earlier alarm rather than adding one.
		PendingIntent alarmIntent = PendingIntent.getService(this, 0, new Intent(this, AlarmService.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);

		String gcmId = settings.getString("gcmId", "");
		// Registers only while no id is stored; on IOException nothing is saved, so the next
		// launch tries again.
		if("".equals(gcmId)) {
			try {
				gcmId = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_sender_id));
				editor.putString("gcmId", gcmId);
				editor.commit();
				serverUpdates.addRegisteredGCMid(gcmId, new MyUtils().getDeviceName());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int bridelinUserId = settings.getInt("bridelinUserId", 0);
		// Needs a user id above 0; the flag is set only on an answer with action 1, so a null
		// answer, bad JSON or a refusal is retried on the next launch.
		if(bridelinUserId > 0 && settings.getInt("isBindGCMid2UserOnServerSuccess", 0) == 0) {
			String data = serverUpdates.updateRegisteredGCMid(gcmId, bridelinUserId);
			try {
				if(data != null && new JSONObject(data).getInt("action") == 1) {
					editor.putInt("isBindGCMid2UserOnServerSuccess", 1);
					editor.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Extras such as notifyId and targetNotifUrl pass on to WebViewActivity.
		startActivity(new Intent(this, WebViewActivity.class).putExtras(getIntent()));
		finish();
	}
}
