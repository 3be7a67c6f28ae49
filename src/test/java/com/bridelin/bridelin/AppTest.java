/*
 * Robolectric tests of MainActivity's startup against SiteServer on port 8080 and of
 * WebViewActivity: page load, notification clicks, login, logout and the back key. PostingWebView
 * replaces WebView's shadow so the login post can be read; open() builds each activity and resets
 * what was posted.
 */
package com.bridelin.bridelin;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.bridelin.NotificationsTest;
import com.bridelin.service.AlarmService;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.SiteServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.PostingWebView.class)
public class AppTest {

	/**
	 * Keeps the last postUrl call as url?body, the form the login strings are compared in; it is
	 * static, so it outlives an activity until open() clears it.
	 */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		static String posted;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			posted = url + "?" + new String(postData);
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences settings = app.getSharedPreferences("setting", MODE_PRIVATE);
	String projectUrl = app.getString(R.string.webviewUrl);
	/**
	 * Expected post for user 7 and the Robolectric device label; tests append &gcmId= only while
	 * the push id is unbound.
	 */
	String login = projectUrl + "/facebookApp/loginAndroidFinal?bridelinUserId=7&device=robolectric robolectric";
	Path file = Path.of("stubs/server/notifications.tsv");

	/**
	 * setup() runs create, start, resume and visible, so the page load and any login post happen
	 * before this returns.
	 */
	ActivityController<WebViewActivity> open(Intent intent) {
		PostingWebView.posted = null;
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
	}

	ShadowWebView webView(ActivityController<WebViewActivity> controller) {
		return shadowOf((WebView) controller.get().findViewById(R.id.webView1));
	}

	/**
	 * With user 7 stored, a fresh start must aim the alarm at AlarmService, register and report a
	 * new push id, bind it because SiteServer just saw that id, and pass notifyId 2 to the started
	 * WebViewActivity.
	 */
	@Test
	public void startSchedulesThePollRegistersForPushBindsTheUserAndOpensTheSite() throws Exception {
		SiteServer site = new SiteServer(8080, file);
		settings.edit().putInt("bridelinUserId", 7).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("notifyId", 2)).setup().get();
		site.stop();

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
		SiteServer site = new SiteServer(8080, file);
		settings.edit().putString("gcmId", "unknown").putInt("bridelinUserId", 7).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		site.stop();

		assertEquals(1, site.log.size());
		assertTrue(site.log.get(0).startsWith("bindGCMidWithUserid"));
		assertEquals(0, settings.getInt("isBindGCMid2UserOnServerSuccess", 0));
	}

	@Test
	public void opensTheSiteWithJavaScriptAndItsUserAgentAndShowsProgressWhileLoading() {
		WebViewActivity activity = open(null).get();
		WebView webView = activity.findViewById(R.id.webView1);
		View progressBar = activity.findViewById(R.id.progressBar1);

		assertEquals(projectUrl, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + app.getString(R.string.user_agent_suffix)));
		shadowOf(webView).getWebViewClient().onPageStarted(webView, projectUrl, null);
		assertEquals(View.VISIBLE, progressBar.getVisibility());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, projectUrl);
		assertEquals(View.GONE, progressBar.getVisibility());
	}

	@Test
	public void aNotificationOpensItsTargetAndReportsTheClickWithoutWaitingForTheSite() throws Exception {
		Intent notification = new Intent().putExtra("targetNotifUrl", "messages/2").putExtra("notifyId", 2);
		assertTrue(NotificationsTest.returnsWhileTheSiteIsSilent(() -> open(notification)));
		SiteServer site = new SiteServer(8080, file);
		ShadowWebView webView = webView(open(notification));
		while(site.log.isEmpty()) {
			Thread.sleep(10);
		}
		site.stop();

		assertEquals(projectUrl + "/messages/2", webView.getLastLoadedUrl());
		assertTrue(site.log.get(0).startsWith("updateNotif") && site.log.get(0).contains("type=click") && site.log.get(0).contains("id=2"));
	}

	@Test
	public void aUserIdLogsInAndLeavingTheScreenLogsOut() {
		settings.edit().putString("gcmId", "g1").commit();
		ActivityController<WebViewActivity> controller = open(new Intent().putExtra("bridelinUserId", 7));

		assertEquals(login + "&gcmId=g1", PostingWebView.posted);
		assertEquals(1, settings.getInt("loginStatus", 0));
		assertEquals(app.getString(R.string.loginSuccess), ShadowToast.getTextOfLatestToast());
		controller.pause().stop();
		assertEquals(0, settings.getInt("loginStatus", 0));
	}

	@Test
	public void logsInOnlyWhileLoggedOutAndSendsThePushIdOnlyWhileUnbound() {
		settings.edit().putString("gcmId", "g1").putInt("bridelinUserId", 7).putInt("isBindGCMid2UserOnServerSuccess", 1).commit();
		open(null);
		assertEquals(login, PostingWebView.posted);

		ShadowWebView webView = webView(open(null));
		assertNull(PostingWebView.posted);
		assertEquals(projectUrl, webView.getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInTheHistoryElseFinishesAndASecondPressAsksToClose() {
		ActivityController<WebViewActivity> controller = open(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		webView(controller).setCanGoBack(true);
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, webView(controller).getGoBackInvocations());
		assertFalse(controller.get().isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.closeAppMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		webView(controller).setCanGoBack(false);
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(controller.get().isFinishing());
	}
}
