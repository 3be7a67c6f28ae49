/*
 * Shows the site at the webviewUrl string resource in a WebView, with a progress bar visible while
 * each page loads. onCreate reads the user id, the login flag and the push registration id from
 * the "setting" preferences. When launched from a notification it reports the click to the server
 * and targets that notification's path. If the login flag is 0 and a user id is known, it posts
 * the id to the server's login path instead of a plain load, then sets the flag to 1. onStop and
 * onDestroy reset the flag to 0, so the next onCreate posts the login again.
 */
package com.bridelin.bridelin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridelin.utils.MyUtils;
import com.bridelin.utils.ServerUpdates;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends Activity {

	/**
	 * Time of the previous Back press in milliseconds; it is static, so it is shared across
	 * instances, and it starts at 0, so a first press never opens the dialog.
	 */
	private static long back_pressed;
	public String currentUrl;
	private WebView webView;
	ProgressBar progressBar;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	String projectUrl;
	/**
	 * Becomes 1 only inside onCreate when a login post is needed, and is reset to 0 right after
	 * the post.
	 */
	int loginPrepend = 0;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		settings = getSharedPreferences("setting", MODE_PRIVATE);
		editor = settings.edit();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras(); 

		projectUrl = getResources().getString(R.string.webviewUrl);
		progressBar = findViewById(R.id.progressBar1);
		// The default 0 means no known user; only values above 0 can trigger the login post.
		int bridelinUserId = settings.getInt("bridelinUserId", 0);

		int loginStatus = settings.getInt("loginStatus", 0);
		String gcmId = settings.getString("gcmId", "");

		// Shows the bar from the start of each page load until it finishes, including pages
		// reached by going back.
		final WebViewClient webClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE); }
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}  
		};

		webView = findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webClient);
		// Keeps the default agent and appends the app's suffix after a single space.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+(" "+this.getString(R.string.user_agent_suffix)));

		String targetNotifUrl = "";
		int notifId = 0;
		// The path gets a leading "/" so it joins the base address, e.g. "a/b" loads projectUrl +
		// "/a/b"; the click report uses the stored user id, read before any id in the extras is
		// saved below.
		if(extras != null && intent.hasExtra("targetNotifUrl")) {
			targetNotifUrl = "/"+extras.getString("targetNotifUrl");
			notifId = extras.getInt("notifyId");
			new ServerUpdates(projectUrl).updateServerNotifyClicked(extras.getInt("notifyId"), settings.getInt("bridelinUserId", 0), new MyUtils().getDeviceName());
		}

		// An id passed in the extras replaces the stored one and is committed at once, so later
		// launches use it too.
		if(extras != null && extras.containsKey("bridelinUserId")) {
			bridelinUserId = extras.getInt("bridelinUserId");
			editor.putInt("bridelinUserId", bridelinUserId);
			editor.commit();
		}

		// For example, flag 0 with id 42 posts the login; flag 1 or id 0 loads the page normally.
		if(loginStatus == 0 && bridelinUserId > 0) {
			loginPrepend = 1;
		}

		if(loginPrepend == 1) {
			String postData = "bridelinUserId="+bridelinUserId+"&device="+new MyUtils().getDeviceName();
			if(notifId != 0) {
				postData += "&notifId="+notifId;
			}
			// The registration id is added only while isBindGCMid2UserOnServerSuccess is 0 and an
			// id was stored, giving e.g. "bridelinUserId=42&device=...&notifId=7&gcmId=...".
			if(settings.getInt("isBindGCMid2UserOnServerSuccess", 0) == 0 && !"".equals(gcmId)) {
				postData += "&gcmId="+gcmId;
			}

			// The notification path is not used on this branch; only the notification id travels,
			// in the post body.
			webView.postUrl(projectUrl+"/facebookApp/loginAndroidFinal", EncodingUtils.getBytes(postData, "BASE64"));
			// commit writes synchronously, so the flag is stored before the toast appears.
			editor.putInt("loginStatus", 1);
			editor.commit();
			loginPrepend = 0;
			Toast.makeText(this, R.string.loginSuccess, Toast.LENGTH_LONG).show();
		} else {
			webView.loadUrl(projectUrl+targetNotifUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back first steps through web history and closes the activity only when there is
				// none left.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
				// The dialog appears only while the activity stays open and the previous press
				// came within 2000 ms, e.g. presses at 10000 and 11500 ms.
				if (!isFinishing() && back_pressed + 2000 > System.currentTimeMillis()) {
					new AlertDialog.Builder(this)
					.setTitle("Bridelin")
					.setMessage(R.string.closeAppMsg)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.close,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					}).setNegativeButton(R.string.cancel, null)
					.show();
				}
				// Recorded on every Back press, so the 2000 ms window runs from the last one;
				// returning true keeps the default handler from also finishing.
				back_pressed = System.currentTimeMillis();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag makes the next onCreate post the login again whenever a user id is
		// stored.
		editor.putInt("loginStatus", 0);
		editor.commit();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing it here too means merely leaving the screen is enough to trigger a new login
		// post.
		editor.putInt("loginStatus", 0);
		editor.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
