/*
 * Turns a push message delivered through a wakeful receiver into a status-bar notification.
 * onHandleIntent runs on the service's worker thread and reads the title, message and target path.
 * It parses the id, light flag and sound flag from strings, and posts the notification only when
 * all three parse. It always releases the wake lock afterwards. The notification opens
 * MainActivity with the path and id under "targetNotifUrl" and "notifyId", the same extra names
 * WebViewActivity reads.
 */
package com.bridelin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridelin.bridelin.MainActivity;
import com.bridelin.bridelin.R;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver})
 * holds a partial wake lock for this service while the service does its work.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmMessageHandler extends IntentService {

	/**
	 * These fields hold the last message handled, so showToast can read title after onHandleIntent
	 * returns.
	 */
	int lightStatus, soundStatus;
	String message, targetUrl, title;
	int notifId;
	private Handler handler;
	
    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so posted runnables run there rather than on the
        // worker thread of onHandleIntent.
        handler = new Handler();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        GoogleCloudMessaging.getInstance(this).getMessageType(intent);

        title = extras.getString("title");
        message = extras.getString("message");
        targetUrl = extras.getString("targetUrl");
        try {
            // A missing or non-numeric value throws NumberFormatException, which skips the
            // notification but still reaches the wake-lock release.
            notifId = Integer.parseInt(extras.getString("notifId"));
            lightStatus = Integer.parseInt(extras.getString("lightStatus"));
            soundStatus = Integer.parseInt(extras.getString("soundStatus"));

            // Post notification of received message.
            showNotification(title, title, message, targetUrl, notifId, lightStatus, soundStatus);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
	/**
	 * window is the ticker text, while title and msg fill the expanded entry; the method always
	 * returns true.
	 */
	public boolean showNotification(String window, String title, String msg, String targetNotifUrl, int notifyId, int lightStatus, int soundStatus) {
		Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.putExtra("targetNotifUrl", targetNotifUrl);
		notificationIntent.putExtra("notifyId", notifyId);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
		// one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, whose extras are replaced by the newest message.
		PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification ntf = new Notification(R.drawable.notificon, window, 0);
		ntf.setLatestEventInfo(this, title, msg, pending);
		
		// Only the value 1 enables the light or the sound; any other number leaves it off.
		if(lightStatus == 1) {
			ntf.ledARGB = Color.GREEN;
			ntf.ledOnMS = 1000;
			ntf.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		if(soundStatus == 1) {
			ntf.defaults |= Notification.DEFAULT_SOUND;
		}
		
		// FLAG_AUTO_CANCEL removes the notification once it is tapped.
		ntf.flags |= Notification.FLAG_AUTO_CANCEL;

		// The fixed id 1 makes each new message replace the previous notification instead of
		// adding another one.
		notManager.notify(1, ntf);
		return true;
	}
    
    public void showToast(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
            }
        });

    }
}
