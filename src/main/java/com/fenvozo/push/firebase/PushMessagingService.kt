/*
 * Receives Firebase data messages, URL-decodes every value, logs receipt and posts the data to
 * PushReceivedTask on the UI thread. For the StoveType value it may also post a notification. It
 * downloads up to two optional images through Volley, picks a big-text or big-picture style and
 * attaches click and dismiss PendingIntents from buildPendingIntent. Notification ids come from a
 * counter in private SharedPreferences that advances by three per notification, so each
 * notification id and its two request codes stay apart from the next one's. GameType messages are
 * only logged and forwarded, and any other type is ignored.
 */
package com.fenvozo.push.firebase

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.RequestFuture
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.network.Network
import com.fenvozo.base.util.Utils
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

class PushMessagingService : FirebaseMessagingService() {

    /**
     * Keys read from the message data and from manifest metadata, plus the values the type key is
     * compared against.
     */
    companion object {
        const val TypeKey = "P"
        const val PidKey = "pid"
        const val TitleKey = "T"
        const val MessageKey = "M"
        const val ImageUrlKey = "I"
        const val ExpandImageUrlKey = "expandImage"
        const val LinkUrlKey = "L"
        const val ExtraKey = "E"
        const val StoveType = "P"
        const val GameType = "G"
        /**
         * Seconds each image download may block the receiving thread, so a message with both
         * images can wait up to 14 seconds before its notification is posted.
         */
        const val PictureTimeoutSec = 7
        const val NotificationIdKey = "notificationId"
        const val LargeIconKey = "com.fenvozo.push.large_icon"
        const val SmallIconKey = "com.fenvozo.push.small_icon"
        const val ChannelId = "Stove"
        const val ForegroundNotificationEnabledKey = "com.fenvozo.push.foreground_notification_enabled"
    }

    private val logTag = "FirebasePushMessagingService"

    /**
     * "dismiss" targets the PushEvent service with the action and pid. Any other action relaunches
     * the app's launch activity carrying pid, link and extra. FLAG_UPDATE_CURRENT makes a
     * PendingIntent that matches an earlier one take the new extras, and distinct request codes
     * keep notifications from sharing one.
     */
    fun buildPendingIntent(
        action: String,
        requestCode: Int,
        pid: String,
        link: String?,
        extra: String?
    ): PendingIntent =
        if (action == "dismiss") {
            var intent = Intent(applicationContext, PushEvent::class.java)
            intent.putExtra("type", action)
            intent.putExtra(PidKey, pid)
            PendingIntent.getService(
                applicationContext,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            val intent = applicationContext.packageManager.getLaunchIntentForPackage(
                applicationContext.packageName
            )
            intent!!.putExtra(PidKey, pid)
            link?.let { intent.putExtra(LinkUrlKey, it) }
            extra?.let {
                intent.putExtra(ExtraKey, it)
                try {
                    // Only applies when extra is a JSON object with a string "link". Otherwise
                    // JSONException leaves the intent without data, and the raw extra is still
                    // attached.
                    val url = JSONObject(it).getString("link")
                    url?.let { intent.data = Uri.parse(url) }
                } catch (e: JSONException) {
                    // It's optional
                }
            }
            PendingIntent.getActivity(
                applicationContext,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Each value is decoded as UTF-8, so "a%20b" and "a+b" both become "a b". A malformed
        // escape such as "100%" throws IllegalArgumentException, and the raw value is kept.
        var data = remoteMessage.data.map { it -> Pair(it.key, try { URLDecoder.decode(it.value, "UTF-8") } catch (e: UnsupportedEncodingException) { "" } catch (e: IllegalArgumentException) { it.value }) }.toMap()
        Logger.trace(
            name = logTag + ".onMessageReceived",
            data = data
        )
        // A message without a type key is handled as StoveType.
        var type = data[TypeKey]?: StoveType

        if(type == StoveType) {
            // In the foreground a notification is shown only when the metadata flag is explicitly
            // true, and in the background it is always wanted. Either way it also needs
            // notifications enabled for the app.
            var doNoti =
                if (Utils.isForeground(applicationContext)) {
                    Utils.getBooleanFromMetaData(
                        applicationContext,
                        ForegroundNotificationEnabledKey
                    ) == true
                } else {
                        true
                        }
                var showNotification = doNoti && NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
                    var pid = data[PidKey]?: ""
                            // The receipt log records whether a notification will actually be
                            // shown.
                            Log.add(
                    applicationContext,
                    LogEvent(
                        "Push.received",
                        null,
                        null,
                        null,
                        JSONObject().apply {
                            putIgnoreException(this, PidKey, pid)
                            putIgnoreException(this, "notification", showNotification)
                        },
                        null,
                        false
                    )
                )
            // Listeners get the data before any image download, so they never wait on the network.
            ThreadHelper.runOnUiThread(PushReceivedTask(data))

            if(showNotification) {
                var title = data[TitleKey]
                var message = data[MessageKey]
                var imageUrl = data[ImageUrlKey]
                var expandImageUrl = data[ExpandImageUrlKey]
                var link = data[LinkUrlKey]
                var sharedPreferences =
                    applicationContext.getSharedPreferences("com.fenvozo.push.firebase", Context.MODE_PRIVATE)
                // The counter starts at 1 and wraps back to 1 once past 1000000, for example a
                // stored 1000002 gives id 1.
                var id = sharedPreferences.getInt(NotificationIdKey, 1)
                if (id > 1000000) {
                    id = 1
                }

                // A missing or zero metadata resource falls back to the application icon.
                var smallIcon =
                    Utils.getIntFromMetaData(applicationContext, SmallIconKey)?.takeIf { it != 0 }
                        ?: applicationInfo.icon

                // Optional large icon from a drawable resource named in metadata, used only when
                // no expanded image arrives.
                var largeIcon: Bitmap? =
                    Utils.getIntFromMetaData(applicationContext, LargeIconKey)?.takeIf { it != 0 }?.let {
                        ContextCompat.getDrawable(applicationContext, it)?.toBitmap()
                    }

                var smallImage: Bitmap? = null
                var largeImage: Bitmap? = null

                // future.get blocks this thread. Interruption, timeout or a failed request leaves
                // the image null, and the notification goes out without it.
                if (imageUrl != null) {
                    val future = RequestFuture.newFuture<Bitmap>()
                    smallImage = try {
                        val bitmapRequest = ImageRequest(imageUrl, future, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, future)
                        Network.getRequestQueue().add(bitmapRequest)
                        future.get(PictureTimeoutSec.toLong(), TimeUnit.SECONDS)
                    } catch (e: InterruptedException) {
                        null
                    } catch (e: TimeoutException) {
                        null
                    } catch (e: ExecutionException) {
                        null
                    }
                }

                if (expandImageUrl != null) {
                    val future = RequestFuture.newFuture<Bitmap>()
                    largeImage = try {
                        val bitmapRequest = ImageRequest(expandImageUrl, future, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, future)
                        Network.getRequestQueue().add(bitmapRequest)
                        future.get(PictureTimeoutSec.toLong(), TimeUnit.SECONDS)
                    } catch (e: InterruptedException) {
                        null
                    } catch (e: TimeoutException) {
                        null
                    } catch (e: ExecutionException) {
                        null
                    }
                }

                var style: NotificationCompat.Style
                // Big-picture style is chosen only when the expanded image was fetched. Otherwise
                // the message is shown as expandable text.
                if (largeImage == null) {
                    style = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message)
                } else {
                    style =
                        NotificationCompat.BigPictureStyle().setBigContentTitle(title).setSummaryText(message).bigLargeIcon(largeImage).bigPicture(largeImage)
                }

                var builder = NotificationCompat.Builder(applicationContext, ChannelId)
                    .setSmallIcon(smallIcon)

                // The expanded image takes precedence over the metadata large icon.
                largeImage?.let { builder.setLargeIcon(it) } ?: largeIcon?.let {
                    builder.setLargeIcon(it)
                }

                // The collapsed image is shown through a custom layout that replaces the standard
                // collapsed content.
                smallImage?.let {
                    val customNoti = RemoteViews(packageName, R.layout.stove_push_custom_noticiation_collapsed)
                    customNoti.setImageViewBitmap(R.id.pushImage, smallImage)
                    builder.setCustomContentView(customNoti)
                }

                // Click and dismiss get request codes id+1 and id+2, so their PendingIntents never
                // overwrite each other.
                builder.setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setAutoCancel(true)
                    .setStyle(style)
                    .setContentIntent(buildPendingIntent("click", id + 1, pid, link, data[ExtraKey]))
                    .setDeleteIntent(buildPendingIntent("dismiss", id + 2, pid, null, null))

                // For example id 5 posts notification 5 with request codes 6 and 7 and stores 8
                // for the next message.
                sharedPreferences.edit().putInt(NotificationIdKey, id + 3).apply()

                with(NotificationManagerCompat.from(applicationContext)) {
                    // The channel the builder names; creating it again changes nothing.
                    createNotificationChannel(NotificationChannelCompat.Builder(ChannelId, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(ChannelId).build())
                    notify(id, builder.build())
                }
            }
        } else if(type == GameType){
            // Game messages are logged with notification false and handed to the same task, but no
            // notification is built.
            var pid = data[PidKey]?: ""
            Log.add(
                applicationContext,
                LogEvent(
                    "Push.received",
                    null,
                    null,
                    null,
                    JSONObject().apply {
                        putIgnoreException(this, PidKey, pid)
                        putIgnoreException(this, "notification", false)
                    },
                    null,
                    false
                )
            )
            ThreadHelper.runOnUiThread(PushReceivedTask(data))
        }
    }

    /**
     * The new token is only traced here, and nothing registers it from this method.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.trace(
            name = logTag + ".onNewToken",
            data = mapOf(
                "token" to token
            )
        )
    }
}
