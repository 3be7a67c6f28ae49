/*
 * Robolectric tests for both routes to a notification: AlarmService polling SiteServer on port
 * 8080, and a push broadcast passed through GcmBroadcastReceiver to GcmMessageHandler. Helpers run
 * a poll or a push to its end, then the tests check the shadow NotificationManager, the lastNotId
 * preference and the server's log. The fixture file is read from the working directory, and its
 * newest entry is expected to be id 2 targeting messages/2.
 */
package com.bridelin;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bridelin.bridelin.MainActivity;
import com.bridelin.gcm.GcmMessageHandler;
import com.bridelin.service.AlarmService;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	Application app = RuntimeEnvironment.getApplication();
	ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	Path file = Path.of("stubs/server/notifications.tsv");

	/**
	 * Binds 8080 without ever accepting, so a request connects and then hangs; the socket closes
	 * after 9 seconds. Gives true when call returned before that, which shows it does not wait on
	 * the site; closing also frees the port for the next SiteServer.
	 */
	public static boolean returnsWhileTheSiteIsSilent(Runnable call) throws Exception {
		try(ServerSocket silent = new ServerSocket(8080)) {
			Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 9, TimeUnit.SECONDS);
			call.run();
			return !silent.isClosed();
		}
	}

	/**
	 * Delivers one start command and returns when onStartCommand does; the poll it starts may
	 * still be running.
	 */
	AlarmService start() {
		return Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class)).create().startCommand(0, 1).get();
	}

	/**
	 * A poll ends when the service calls stopSelf; this loops forever if it never does.
	 */
	void poll() throws InterruptedException {
		AlarmService service = start();
		while(!shadowOf(service).isStoppedBySelf()) {
			Thread.sleep(10);
		}
	}

	/**
	 * Robolectric only records started services, so once the looper has run the receiver, the
	 * recorded intent is handled by hand. The checks show the receiver held a wake lock and the
	 * handler released it. The one argument sets both lightStatus and soundStatus.
	 */
	GcmMessageHandler push(String lightAndSoundStatus) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New message").putExtra("message", "Anna wrote to you.")
				.putExtra("targetUrl", "messages/2").putExtra("notifId", "2").putExtra("lightStatus", lightAndSoundStatus).putExtra("soundStatus", lightAndSoundStatus));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		GcmMessageHandler handler = Robolectric.buildIntentService(GcmMessageHandler.class, started).create().handleIntent().get();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return handler;
	}

	/**
	 * Exactly one must show, so a later push for notifId 2 has to replace the earlier one.
	 */
	Notification posted() {
		assertEquals(1, notifications.size());
		return notifications.getAllNotifications().get(0);
	}

	void assertOpensMessage2(Notification notification, String ticker, String title) {
		assertEquals(ticker, notification.tickerText.toString());
		assertEquals(title, shadowOf(notification).getContentTitle().toString());
		assertEquals("Anna wrote to you.", shadowOf(notification).getContentText().toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("messages/2", opens.getStringExtra("targetNotifUrl"));
		assertEquals(2, opens.getIntExtra("notifyId", 0));
	}

	/**
	 * Stored 1 is below the newest id 2, so the poll posts it, stores 2 and reports type=send;
	 * getNotif is not logged, so the report is entry 0.
	 */
	@Test
	public void aPollShowsStoresAndReportsANewerNotification() throws Exception {
		SiteServer site = new SiteServer(8080, file);
		app.getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("lastNotId", 1).commit();
		poll();
		site.stop();

		assertOpensMessage2(posted(), "A message", "You have a new message");
		assertEquals(2, app.getSharedPreferences("setting", MODE_PRIVATE).getInt("lastNotId", 0));
		assertTrue(site.log.get(0).startsWith("updateNotif") && site.log.get(0).contains("type=send"));
	}

	@Test
	public void noNotificationForAnOldIdNoAnswerNoNewsOrNoNetworkAndNoWaitForTheSite() throws Exception {
		app.getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("lastNotId", 2).commit();
		assertTrue(returnsWhileTheSiteIsSilent(this::start));
		SiteServer site = new SiteServer(8080, file);
		poll();
		site.stop();
		app.getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("lastNotId", 0).commit();
		poll();
		site = new SiteServer(8080, Files.createTempFile("none", ".tsv"));
		poll();
		site.stop();
		site = new SiteServer(8080, file);
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		poll();
		site.stop();

		assertEquals(0, notifications.size());
		assertTrue(site.log.isEmpty());
	}

	@Test
	public void aPushPostsANotificationWithLightAndSoundOnlyWhenAskedForAndNoneWithoutThem() {
		push(null);
		assertEquals(0, notifications.size());
		push("1");
		assertOpensMessage2(posted(), "New message", "New message");
		assertEquals(Notification.FLAG_SHOW_LIGHTS, posted().flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(Notification.DEFAULT_SOUND, posted().defaults & Notification.DEFAULT_SOUND);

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
