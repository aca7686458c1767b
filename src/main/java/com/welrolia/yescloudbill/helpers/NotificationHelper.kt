/*
 * Builds and posts an ongoing notification whose tap and single "Open" action both launch the
 * given activity intent. postNotification gets the notification from getNotification and posts it
 * under the caller's id. On Android 8 and later, getNotification first registers the channel,
 * because a notification on an unregistered channel is not shown there.
 */
package com.welrolia.yescloudbill.helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.welrolia.yescloudbill.R

object NotificationHelper {

    fun postNotification(context: Context, notificationId: Int, intent: Intent, channelName: String, title: String, description: String){
        val notification = getNotification(context, intent, channelName, title, description)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, notification)

    }

    /**
     * The request code is always 0, so intents equal under Intent.filterEquals share one
     * PendingIntent. Without an update flag, an existing one is returned with its old extras.
     */
    fun getNotification(context: Context, intent: Intent, channelName: String, title: String, description: String): Notification {
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel with an id that already exists does nothing, so calling this for
        // every notification is fine; channelName is used as the channel id, while the name shown
        // to the user is fixed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelName, "KOT Server", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        val stopAction = NotificationCompat.Action.Builder(R.mipmap.ic_launcher, "Open", pendingIntent).build()

        // setOngoing stops the user from swiping it away, so it stays until it is cancelled under
        // its id.
        val notificationBuilder = NotificationCompat.Builder(context, channelName)
            .setOngoing(true)
            .setContentTitle(title)
            .setContentText(description)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setTicker("STOP")
            .addAction(stopAction)

        return notificationBuilder.build()
    }

}
