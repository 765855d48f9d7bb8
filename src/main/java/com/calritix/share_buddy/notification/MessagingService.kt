/*
 * Turns each incoming push message into a system notification for a signed-in user. The
 * "notify_data" JSON payload is parsed into an mNotify, and its request_type and request_status
 * decide which activity the notification opens. A "Message" notification also gets a reply action
 * that starts ReplayMessage, but only when drawing over other apps is allowed. Each shown message
 * raises a stored "Notify" counter and broadcasts "service_intent" so listeners can refresh;
 * ReplayMessage later resets that counter to 0.
 */
package com.calritix.share_buddy.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calritix.share_buddy.R
import com.calritix.share_buddy.activity.Home
import com.calritix.share_buddy.activity.Issuer
import com.calritix.share_buddy.activity.Reader
import com.calritix.share_buddy.helper.Constant
import com.calritix.share_buddy.helper.Log
import com.calritix.share_buddy.helper.Utility
import com.calritix.share_buddy.models.mNotify
import com.calritix.share_buddy.utility.Data

class MessagingService : FirebaseMessagingService() {
    private val TAG: String = "CloudMessage"
    /**
     * Holds the most recently parsed payload and is replaced on every received message.
     */
    internal var notify: mNotify = mNotify()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stored under "DeviceToken" in the Utility constants, where other code can read it back.
        Utility.saveConstant(this, "DeviceToken", token!!)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.w(TAG, "message: ${remoteMessage!!.data}")
        // When no user is signed in, the message is dropped: no notification, no counter change,
        // no broadcast.
        if (!Data.isSigned(applicationContext)) {
            return
        }
        val gson = Gson()
        val types = object : TypeToken<mNotify>() {}.type
        // A message without a "notify_data" entry throws here, because of the non-null assertion.
        notify = gson.fromJson(remoteMessage.data["notify_data"]!!.toString(), types)
        // This is the fallback target for any request_type other than "collect" or "confirm".
        var intent = Intent(this, com.calritix.share_buddy.activity.Notification::class.java)
        // Both type checks ignore case, so "Collect" with status REQ_RETURNED opens Home with Data
        // "reader"; any other status opens Reader.
        if ("collect".equals(notify.request_type, true)) {
            intent = Intent(this, Reader::class.java)
            if (notify.request_status == Constant.REQ_RETURNED) {
                intent = Intent(this, Home::class.java)
                intent.putExtra("Data", "reader")
            }
        } else if ("confirm".equals(notify.request_type, true)) {
            intent = Intent(this, Issuer::class.java)
            // For "confirm", both a returned and a collected request open Home on the "issuer"
            // side instead of Issuer.
            if (notify.request_status == Constant.REQ_RETURNED || notify.request_status == Constant.REQ_COLLECTED) {
                intent = Intent(this, Home::class.java)
                intent.putExtra("Data", "issuer")
            }
        }
        intent.putExtra("id", notify.request_number)
        // Every target gets index -1 together with the request number under "id".
        intent.putExtra("index", -1)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // request_id is the request code, so messages for the same request share one
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
        val pendingIntent = PendingIntent.getActivity(this, notify.request_id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        var replayInternt = Intent(this, ReplayMessage::class.java)
        if (SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            replayInternt = Intent(this, com.calritix.share_buddy.activity.Notification::class.java)
        }

        // ReplayMessage reads notifyUserId and notify_id as ints and notifyRequestNumber as a
        // string, which it requires.
        replayInternt.putExtra("notifyUserId", notify.request_user_id)
        replayInternt.putExtra("notifyMessage", notify.message)
        replayInternt.putExtra("notifyRequestNumber", notify.request_number)
        replayInternt.putExtra("notify_id", notify.notification_id)
        replayInternt.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val replayPendingIntent = PendingIntent.getService(this, notify.request_id, replayInternt, PendingIntent.FLAG_UPDATE_CURRENT)
        // The channel id is the request_type, so each type gets its own channel, created further
        // down on Android O and later before notify is called.
        val notificationBuilder = NotificationCompat.Builder(this, notify.request_type)
            .setContentTitle(notify.title)
            .setContentText(notify.message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
            .setPriority(Notification.PRIORITY_HIGH)
        // The reply popup needs permission to draw over other apps
        if (notify.request_type == "Message" &&
            SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            notificationBuilder.addAction(R.drawable.ic_send, getString(R.string.replay), replayPendingIntent)
        }

        // The accent color is only set from Lollipop on; the small icon is the same on every
        // level.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notify)
            notificationBuilder.setColor(resources.getColor(R.color.orange))
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notify)
        }

        // Registering a channel whose id already exists does not create a duplicate, so repeating
        // this for every message is harmless.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val name = notify.request_type
            val description = getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(notify.request_type, name, importance)
            channel.description = description
            val notificationManager = getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }

        // The counter is kept as a string; if it is missing it counts from 0, so a stored "4"
        // becomes "5".
        var notifymsg = 0
        if (Utility.getConstant(this, "Notify") != null) {
            notifymsg = Utility.getConstant(this, "Notify")!!.toInt()
        }
        notifymsg += 1
        Utility.saveConstant(this, "Notify", notifymsg.toString())
        // ReplayMessage sends the same action and "Data" extra after it resets the counter.
        val notifyIntent = Intent("service_intent")
        notifyIntent.putExtra("Data", "Notify")
        sendBroadcast(notifyIntent)

        val notificationManager = NotificationManagerCompat.from(this)
        // Posting with request_id as the id replaces an earlier notification for the same request
        // rather than stacking a new one.
        notificationManager.notify(notify.request_id, notificationBuilder.build())
    }
}
