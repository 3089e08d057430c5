/*
 * Round-trips PushSettings through the server after a guest login: a new account has both fields
 * null, an update returns the merged settings, a null field in an update keeps the stored value,
 * and a later fetch returns what was stored. Each callback-style call is wrapped in host.await,
 * which blocks until its callback fires.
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
class PushSettingsTest {
    @Test
    fun settingsAreUnsetUntilUpdatedThenRoundTrip() {
        val host = start()
        host.guest()
        val fresh: Pair<Result, PushSettings?> = host.await { done -> Push.fetchPushSettings(host.app) { r, s -> done(r to s) } }
        // Both fields are null because nothing was set for the new guest.
        assertEquals(PushSettings(null, null), fresh.second)
        val updated: Pair<Result, PushSettings?> =
            host.await { done -> Push.updatePushSettings(host.app, PushSettings(true, false)) { r, s -> done(r to s) } }
        assertEquals(PushSettings(true, false), updated.second)
        val night: Pair<Result, PushSettings?> =
            host.await { done -> Push.updatePushSettings(host.app, PushSettings(null, true)) { r, s -> done(r to s) } }
        assertEquals(PushSettings(true, true), night.second)
        // A separate fetch checks what the server stored, not just what the update answered.
        val fetched: Pair<Result, PushSettings?> = host.await { done -> Push.fetchPushSettings(host.app) { r, s -> done(r to s) } }
        assertTrue(fetched.first.isSuccessful)
        assertEquals(PushSettings(true, true), fetched.second)
    }
}
