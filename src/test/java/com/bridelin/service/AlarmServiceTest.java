package com.bridelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.bridelin.bridelin.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("setting", 0);
	ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	Path file = Path.of("stubs/server/notifications.tsv");
	SiteServer site;

	@After
	public void stopSite() {
		site.stop();
	}

	void poll() {
		Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class)).create().startCommand(0, 1);
	}

	@Test
	public void aNewerNotificationIsShownStoredAndReported() throws Exception {
		site = new SiteServer(8080, file);
		settings.edit().putInt("lastNotId", 1).commit();
		poll();

		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("A message", notification.tickerText.toString());
		assertEquals("You have a new message", shadowOf(notification).getContentTitle().toString());
		assertEquals("Anna wrote to you.", shadowOf(notification).getContentText().toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("messages/2", opens.getStringExtra("targetNotifUrl"));
		assertEquals(2, opens.getIntExtra("notifyId", 0));
		assertEquals(2, settings.getInt("lastNotId", 0));
		assertTrue(site.log.get(0).startsWith("updateNotif") && site.log.get(0).contains("type=send"));
	}

	@Test
	public void noNotificationForAnOldIdNoAnswerNoNewsOrNoNetwork() throws Exception {
		site = new SiteServer(8080, file);
		settings.edit().putInt("lastNotId", 2).commit();
		poll();
		site.stop();
		settings.edit().putInt("lastNotId", 0).commit();
		poll();
		site = new SiteServer(8080, Files.createTempFile("none", ".tsv"));
		poll();
		site.stop();
		site = new SiteServer(8080, file);
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		poll();

		assertEquals(0, notifications.size());
		assertTrue(site.log.isEmpty());
	}
}
