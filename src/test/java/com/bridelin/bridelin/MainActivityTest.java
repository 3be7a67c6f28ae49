package com.bridelin.bridelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bridelin.service.AlarmService;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("setting", 0);
	SiteServer site;

	@After
	public void stopSite() {
		site.stop();
	}

	@Test
	public void startSchedulesThePollRegistersForPushBindsTheUserAndOpensTheSite() throws Exception {
		site = new SiteServer(8080, Path.of("stubs/server/notifications.tsv"));
		settings.edit().putInt("bridelinUserId", 7).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("notifyId", 2)).setup().get();

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
		assertEquals(AlarmService.class.getName(), shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(site.log.get(0).startsWith("addRegisteredGCMid") && site.log.get(0).contains(settings.getString("gcmId", "none")));
		assertEquals(1, settings.getInt("isBindGCMid2UserOnServerSuccess", 0));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("notifyId", 0));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aStoredPushIdIsNotRegisteredAgainAndARefusedBindingStaysUndone() throws Exception {
		site = new SiteServer(8080, Path.of("stubs/server/notifications.tsv"));
		settings.edit().putString("gcmId", "unknown").putInt("bridelinUserId", 7).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(1, site.log.size());
		assertTrue(site.log.get(0).startsWith("bindGCMidWithUserid"));
		assertEquals(0, settings.getInt("isBindGCMid2UserOnServerSuccess", 0));
	}
}
