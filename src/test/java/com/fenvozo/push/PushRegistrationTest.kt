/*
 * Checks device token registration: without Play services a fresh token fetch fails, a guest login
 * registers the token firebase-messaging already keeps, and Push.registerPush adds a given token
 * but sends the same one at most once a day. server.pushRecipients maps a member number to that
 * member's tokens and the data each was registered with.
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
class PushRegistrationTest {
    @Test
    fun loginRegistersTheDevicesTokenAndAGivenTokenOnceADay() {
        val host = start()
        // Robolectric provides no Play services, so fetchToken reports FirebaseServerError and
        // passes a null token.
        val noPlayServices: Pair<Result, String?> = host.await { done -> Firebase(host.app).fetchToken(host.app) { r, t -> done(r to t) } }
        assertEquals(Firebase.FirebaseServerError, noPlayServices.first.errorCode)
        assertNull(noPlayServices.second)

        // The token is kept before login so that the registration that follows login finds it.
        keepFcmToken(host.app, "fcm-kept")
        val member = host.guest().user.memberNumber
        // Registration runs asynchronously after login, hence the polling.
        host.until("registration") { server.pushRecipients[member]?.containsKey("fcm-kept") == true }
        assertEquals("F", server.pushRecipients[member]!!["fcm-kept"]!!.getString("push_type"))

        // After an explicit token is registered, both the kept token and the given one are listed
        // for the member.
        val given: Result = host.await { done -> Push.registerPush(host.app, "given-token") { done(it) } }
        assertTrue("$given", given.isSuccessful)
        assertEquals(setOf("fcm-kept", "given-token"), server.pushRecipients[member]!!.keys)
        // The given token is deleted on the server only; the second call still reports success,
        // and the token staying absent shows that no request was sent for a token already
        // registered that day.
        server.pushRecipients[member]!!.remove("given-token")
        val again: Result = host.await { done -> Push.registerPush(host.app, "given-token") { done(it) } }
        assertTrue(again.isSuccessful)
        assertNull("registered today already: not sent again", server.pushRecipients[member]!!["given-token"])
    }
}
