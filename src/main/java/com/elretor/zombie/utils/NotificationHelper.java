/*
 * Wraps the system notification manager, which is looked up once from the application context at
 * construction, so callers can build notifications and post or cancel them by id.
 */
package com.elretor.zombie.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elretor.zombie.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
	private NotificationManager _notificationManager;

	@Inject
    public NotificationHelper()
    {
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification.Builder getNewBuilder() {
        return new Notification.Builder(MainApplication.getAppContext());
    }

    /**
     * Posting again with the same id replaces the notification already shown under it;
     * managerCancel takes that same id to remove it.
     */
    public void managerNotify(int id, Notification notificationNew) {
        _notificationManager.notify(id, notificationNew);
    }

    public void managerCancel(int mId) {
        _notificationManager.cancel(mId);
    }

}
