/*
 * Sets up the low-importance "sync" notification channel when constructed. It builds notifications
 * for that channel that stay visible and show a progress bar with no fixed amount. Callers get a
 * builder from getNotification, can change it, and post it through notify. Posting again with the
 * same id replaces the notification already shown.
 */
package com.valvotec.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.valvotec.main.R;

/**
 * Posts the sync notification on Android O and later, where a notification needs a channel.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationHelper extends ContextWrapper {

	private static final String CHANNEL_ID = "sync";
	/**
	 * The manager is fetched once, in the constructor, and used by every notify call.
	 */
	private NotificationManager manager;

	public NotificationHelper(Context context) {
		super(context);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Synchronization",
				NotificationManager.IMPORTANCE_LOW));
	}

	public Notification.Builder getNotification(String title, String text) {
		return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.syncwheel)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(false)
				.setOngoing(true)
				.setProgress(0, 0, true);
	}

	public void notify(int id, Notification.Builder notification) {
		manager.notify(id, notification.build());
	}
}
