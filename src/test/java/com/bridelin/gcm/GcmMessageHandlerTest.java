package com.bridelin.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.bridelin.bridelin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GcmMessageHandlerTest {

	Application app = RuntimeEnvironment.getApplication();

	GcmMessageHandler push(String lightAndSoundStatus) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New message").putExtra("message", "Anna wrote.")
				.putExtra("targetUrl", "messages/2").putExtra("notifId", "2").putExtra("lightStatus", lightAndSoundStatus).putExtra("soundStatus", lightAndSoundStatus));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class, started).create().get();
		handler.onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return handler;
	}

	Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
	}

	@Test
	public void aPushPostsANotificationThatOpensItsTargetWithLightAndSound() {
		push("1");
		Notification notification = posted();
		assertEquals("New message", shadowOf(notification).getContentTitle().toString());
		assertEquals("Anna wrote.", shadowOf(notification).getContentText().toString());
		assertEquals(Notification.FLAG_SHOW_LIGHTS, notification.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("messages/2", opens.getStringExtra("targetNotifUrl"));
		assertEquals(2, opens.getIntExtra("notifyId", 0));
	}

	@Test
	public void noLightOrSoundUnlessAskedFor() {
		push("0");
		assertEquals(0, posted().flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(0, posted().defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void showToastShowsTheLastTitle() {
		push("0").showToast();
		ShadowLooper.idleMainLooper();
		assertEquals("New message", ShadowToast.getTextOfLatestToast());
	}
}
