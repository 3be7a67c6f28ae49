/*
 * Runs the start path end to end and prints the result: MainActivity launched from the home
 * screen, the WebViewActivity it started and its loaded URL, then one run of the scheduled
 * AlarmService and every notification posted. Nothing is asserted; with no site answering, no
 * notification is printed.
 */
package com.bridelin.bridelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.bridelin.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in Robolectric, its host here; not a test (README: Start). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Robolectric only records the started activity, so its intent is launched here with its
		// extras.
		WebViewActivity site = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		System.out.println("web view opened " + shadowOf((WebView) site.findViewById(R.id.webView1)).getLastLoadedUrl());

		// The service starts from the PendingIntent that MainActivity scheduled, as the alarm
		// would on a device.
		Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		AlarmService service = Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1).get();
		while(!shadowOf(service).isStoppedBySelf()) {
			Thread.sleep(10);
		}
		for(Notification notification : shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + notification.tickerText + " | " + shadowOf(notification).getContentTitle() + " | " + shadowOf(notification).getContentText());
		}
	}
}
