package com.fenvozo.auth

import com.fenvozo.base.result.Result
import java.util.concurrent.atomic.AtomicInteger
import kr.ixralio.dev.server.State
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    @Test
    fun refreshRenewsTheTokenOfTheSameUserAndKeepsItsStoredState() {
        val host = launchAuth(true)
        val registered: Result = host.await { done -> Auth.register(host.top()!!, AccountProvider("FB", 2, uniqueId("fb")), emptyList()) { r, _ -> done(r) } }
        assertTrue(registered.isSuccessful)
        val token = Auth.getAccessToken()!!
        val first = token.token
        val profile = GameProfile(77, "world-2")
        token.user.setGameProfile(host.app, profile)
        profile.setProperties(host.app, JSONObject().put("level", 12))

        val refreshed: Result = host.await { done -> token.refresh(host.app) { done(it) } }
        assertTrue(refreshed.isSuccessful)
        assertNotEquals(first, Auth.getAccessToken()!!.token)
        assertEquals(profile, Auth.getAccessToken()!!.user.gameProfile)

        // After a restart the stored token comes back without its access token; a refresh gets one.
        val stored = AccessToken.getAccessTokenFromStorage(host.app)!!
        assertEquals("", stored.token)
        assertEquals(12, stored.user.gameProfile!!.properties.getInt("level"))
        assertTrue(host.await<Result> { done -> stored.refresh(host.app) { done(it) } }.isSuccessful)
        assertEquals(token.user.userId, stored.user.userId)
        assertNotEquals("", stored.token)
    }

    @Test
    fun aGuestRefreshesBySigningInAgainInBothVersions() {
        for (guid in listOf(true, false)) {
            val host = launchAuth(guid)
            assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
            val token = Auth.getAccessToken()!!
            val first = token.token
            assertTrue(host.await<Result> { done -> token.refresh(host.app) { done(it) } }.isSuccessful)
            assertEquals(token.user.userId, Auth.getAccessToken()!!.user.userId)
            assertNotEquals(first, Auth.getAccessToken()!!.token)
            host.shutdown()
        }
    }

    @Test
    fun theTokenIsRefreshedBeforeItExpiresAndAnExpiredSessionSignsOut() {
        val host = launchAuth(true)
        val lifetime = server.tokenExpiresSec
        val signedOut = AtomicInteger()
        AuthObserver.observe { if (Auth.getAccessToken() == null) signedOut.incrementAndGet() }
        try {
            server.tokenExpiresSec = 2
            assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, AccountProvider("FB", 2, uniqueId("fb")), emptyList()) { r, _ -> done(r) } }.isSuccessful)
            val first = Auth.getAccessToken()!!.token
            // The refresh comes one second (half the lifetime) after the token.
            val second = host.await<String> { done -> kotlin.concurrent.thread { while (Auth.getAccessToken()!!.token == first) Thread.sleep(50); done(Auth.getAccessToken()!!.token) } }
            assertNotEquals(first, second)

            server.tokenExpiresSec = lifetime
            server.tokens[second] = State.Token(server.tokens[second]!!.memberNo, 0)
            val answer: Result = host.await { done -> Auth.checkGameWithdraw(host.app) { done(it) } }
            assertEquals(40103, answer.errorCode)
            host.waitMs(500)
            assertNull(Auth.getAccessToken())
            assertEquals(1, signedOut.get())
        } finally {
            server.tokenExpiresSec = lifetime
        }
    }

    @Test
    fun aLoginHistoryLogsInAgainWithItsRefreshToken() {
        val host = launchAuth(true)
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        val (_, token) = host.await<Pair<Result, AccessToken?>> { done -> Auth.login(host.top()!!, facebook) { r, t -> done(r to t) } }.let { it }
            .let { if (it.first.errorCode == 45006) host.await { done -> Auth.register(host.top()!!, facebook, emptyList()) { r, t -> done(r to t) } } else it }
        Auth.logout(host.app)
        val history = AccessToken.getLoginHistories(host.app).first { it.memberNumber == token!!.user.memberNumber }
        assertEquals(2, history.providerType)
        val (result, again) = host.await<Pair<Result, AccessToken?>> { done -> history.login(host.app) { r, t -> done(r to t) } }
        assertTrue(result.isSuccessful)
        assertEquals(token!!.user.userId, again!!.user.userId)
        assertNotEquals("", again.token)
    }
}
