/*
 * Drives one push message end to end under Robolectric: a broadcast shaped like Google Play
 * services' delivery carries the data bundle, the app posts a notification, and replaying the
 * notification's tap through Push.handleIntent opens the link and sends a read mark to the dev
 * server. start() must run first so Auth is initialized, and keepFcmToken must run before the
 * message so the read can be filed under that token. A second message reuses the same bundle with
 * a new id and text.
 */
package com.fenvozo.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.await
import com.fenvozo.auth.server
import com.fenvozo.base.result.Result
import com.fenvozo.push.firebase.Firebase
import com.fenvozo.push.firebase.PushMessagingService
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun aMessageInTheBackgroundIsPostedAndItsTapMarksItReadAndOpensItsLink() {
        val host = start()
        // The read mark at the end is expected under this token, so it has to be stored before any
        // message arrives.
        keepFcmToken(host.app, "fcm-kept")
        // Puts the app in the background, the state the test name describes, before the message is
        // delivered.
        host.home()
        // The image is served from the dev server's base URL.
        val image = PlatformServer.baseUrl() + "/images/event.png"
        val data = Bundle().apply {
            // The text is sent with plus signs for spaces; the assertion on android.text expects
            // "Double+rewards+today" to be posted as "Double rewards today".
            putString("P", "P"); putString("pid", "pid-7"); putString("T", "Event"); putString("M", "Double+rewards+today")
            putString("I", image); putString("L", "ssr://event/7")
        }
        // as Google Play services hands a high-priority message to the app's receiver
        host.app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtras(data))
        val manager = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // Posting happens asynchronously, so until runs the looper for up to 15 s until the shadow
        // manager lists a notification.
        host.until("notification") { manager.allNotifications.isNotEmpty() }
        // single() fails if one message produced more than one notification.
        val posted = manager.allNotifications.single()
        assertEquals("Stove", posted.channelId)
        // The channel is checked twice: by id on the notification and as a channel that actually
        // exists in the system.
        assertNotNull(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("Stove"))
        assertEquals("Event", posted.extras.getString("android.title"))
        assertEquals("Double rewards today", posted.extras.getString("android.text"))
        assertNotNull("the image's collapsed view", posted.contentView)

        // savedIntent is the intent wrapped in the notification's PendingIntent; handing it to
        // handleIntent plays the tap.
        val tapped = shadowOf(posted.contentIntent).savedIntent
        Push.handleIntent(host.app, tapped)
        assertEquals("ssr://event/7", shadowOf(host.app).nextStartedActivity.dataString)
        // The read mark reaches the server asynchronously and is stored by message id, with the
        // kept token as its value.
        host.until("read mark") { server.pushReads["pid-7"] == "fcm-kept" }

        // A text that is not URL-encoded, with a percent sign, is posted as it came.
        data.putString("pid", "pid-8"); data.putString("M", "50% off today")
        host.app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtras(data))
        // Waiting for two notifications also shows that the first one stayed posted.
        host.until("second notification") { manager.allNotifications.size == 2 }
        assertTrue(manager.allNotifications.any { it.extras.getString("android.text") == "50% off today" })
    }
}
