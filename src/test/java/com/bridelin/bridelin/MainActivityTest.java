package com.bridelin.bridelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridelin.service.AlarmService;

import java.net.URI;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("setting", 0);
	SiteServer site;

	@Before
	public void startSite() throws Exception {
		site = new SiteServer(Path.of("stubs/server/notifications.tsv")).start(URI.create(app.getString(R.string.webviewUrl)).getPort());
	}

	@After
	public void stopSite() {
		site.stop();
	}

	@Test
	public void startSchedulesThePollRegistersForPushBindsTheUserAndOpensTheSite() {
		settings.edit().putInt("bridelinUserId", 7).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("notifyId", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(alarm.interval > 0);
		String gcmId = settings.getString("gcmId", "");
		assertTrue(gcmId.startsWith(app.getString(R.string.gcm_sender_id)));
		assertTrue(site.log.get(0).startsWith("addRegisteredGCMid") && site.log.get(0).contains("gcmid=" + gcmId));
		assertTrue(site.log.get(1).contains("userid=7") && site.log.get(1).endsWith("{\"action\":1}"));
		assertEquals(1, settings.getInt("isBindGCMid2UserOnServerSuccess", 0));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("notifyId", 0));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStoredPushIdIsNotRegisteredAgainAndARefusedBindingIsTriedAgainLater() {
		settings.edit().putString("gcmId", "unknown").putInt("bridelinUserId", 7).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(1, site.log.size());
		assertTrue(site.log.get(0).startsWith("bindGCMidWithUserid") && site.log.get(0).endsWith("{\"action\":0}"));
		assertEquals("unknown", settings.getString("gcmId", ""));
		assertEquals(0, settings.getInt("isBindGCMid2UserOnServerSuccess", 0));
	}
}
