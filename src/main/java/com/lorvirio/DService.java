/*
 * A notification listener whose callbacks for posted and removed notifications are empty, so it
 * takes no action on any notification.
 */
package com.lorvirio;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

public class DService extends NotificationListenerService  {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {

	}

}
