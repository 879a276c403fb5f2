/*
 * Handles the broadcast sent when a notification is dismissed: it reads the notification ID from
 * the intent extras and asks the shared manager to cancel the group shown under that ID.
 */
package sk.sollaza.edupagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SyrirenNotificationDismissedReceiver extends BroadcastReceiver
{
    public SyrirenNotificationDismissedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // With no extras bundle this call throws, and the catch below drops the dismissal
            // without logging it.
            int notificationId = intent.getExtras().getInt("sk.sollaza.edupagemobile.notificationId");
            Log.i("SyrirenNotifications", "Notification dissmissed" + notificationId);

            if(SyrirenNotificationsManager.inst(context) != null)   //ak je inicializovany
                SyrirenNotificationsManager.inst(context).CancelSingle(context, notificationId);

        } catch(Exception exx) {
        }
    }
}
