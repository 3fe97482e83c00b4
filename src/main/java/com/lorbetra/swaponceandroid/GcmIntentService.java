/*
 * Runs on the worker thread of an IntentService for each intent handed over by the GCM broadcast
 * receiver, sorts it by GCM message type and posts a system notification. Data messages carry
 * "msg" and "code" extras: a recognised code posts a notification that opens the dashboard at a
 * given page and also broadcasts the message inside the app, while any other code, or a send-error
 * or deleted-messages event, posts a generic notification. After every intent, handled or not, the
 * receiver's wake lock is released.
 */
package com.lorbetra.swaponceandroid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorbetra.swaponceandroid.utils.CommonUtilities;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final String TAG = "GCM Demo";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public Intent broadcastIntent;

	JSONObject objChat;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);
		// With empty extras no notification is posted, but control still reaches the wake-lock
		// release below.
		if (!extras.isEmpty()) {

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNormalNotification("Send error: " + extras.toString(), "LorbeTra");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNormalNotification("Deleted messages on server: " + extras.toString(), "LorbeTra");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// If "msg" or "code" is absent, getString returns null and toString throws; this
				// outer catch then posts the whole bundle as a generic notification instead.
				try {
					String recieved = extras.getString("msg").toString();
					String code = extras.getString("code").toString();
					// Failures while building or posting the notification land here and are only
					// printed, with no fallback notification.
					try {
						/* Code 101 opens the notifications page */
						if (code.equals("101")) {

							sendNotificationRequest(recieved, getString(R.string.app_name), CommonUtilities.NOTIFICATION_INDEX);
							/* Code 102 opens the connections page */
						} else if (code.equals("102")) {
							sendNotificationRequest(recieved, getString(R.string.app_name), CommonUtilities.CONNECTION_INDEX);

							/* Else for normal notification */
						} else {
							sendNormalNotification(recieved, getString(R.string.app_name));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					sendNormalNotification(extras.toString(), getString(R.string.app_name));
				}
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * IndexId serves as both the PendingIntent request code and the notification ID, so each page
	 * index has its own notification slot, and a newer message for the same index replaces the
	 * older one.
	 */
	private void sendNotificationRequest(String msg, String title, int IndexId) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setLargeIcon(icon).setSmallIcon(R.drawable.logo).setContentTitle(title).setAutoCancel(true).setContentText(msg);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		Intent i = new Intent(this, DashboardActivity.class);
		// DashboardActivity reads this extra to decide which page to open.
		i.putExtra("OpenPageIndex", IndexId);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same request code, so
		// the tap carries this call's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, /* Request code */IndexId, i, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent resultIntent = new Intent(this, DashboardActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DashboardActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(IndexId /*
											 * ID of notification
											 */, mBuilder.build());
		// Runs after the notification is posted, so app UI listening for the broadcast can react
		// while the app is open.
		SendBroadcast(String.valueOf(IndexId), msg);

	}

	/**
	 * Status holds the page index as a string, for example
	 * String.valueOf(CommonUtilities.CONNECTION_INDEX) for code "102", and Message holds the raw
	 * message text.
	 */
	private void SendBroadcast(String CodeId, String msg) {
		broadcastIntent = new Intent();
		broadcastIntent.setAction(CommonUtilities.broadcastName);
		broadcastIntent.putExtra("Status", CodeId);
		broadcastIntent.putExtra("Message", msg);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses the fixed value 10000 as both request code and notification ID, so each generic
	 * notification replaces the previous one. It adds no page extra and sends no broadcast.
	 */
	private void sendNormalNotification(String msg, String title) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setLargeIcon(icon).setSmallIcon(R.drawable.logo).setContentTitle(title).setAutoCancel(true).setContentText(msg);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		Intent i = new Intent(this, DashboardActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, /* Request code */10000, i, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent resultIntent = new Intent(this, DashboardActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(DashboardActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(10000 /*
											 * ID of notification
											 */, mBuilder.build());
	}

}
