/*
 * Runs each external sign-in provider end to end under Robolectric. The test starts Auth.register
 * or Auth.login, then plays the person on the provider's screen (loading a URL, calling the page
 * bridge, tapping, or going back) and waits for the listener. roundTrip runs the shared sequence
 * of register, logout, login and cancel, and checks that the server stored exactly this provider's
 * code for the member. The custom tab test and the Play Games test drive their own steps. The
 * round trips start the member version; Play Games starts the game-user version.
 */
package com.fenvozo.auth

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import com.fenvozo.auth.apple.AppleProvider
import com.fenvozo.auth.facebook.FacebookProvider
import com.fenvozo.auth.google.CustomTabActivity
import com.fenvozo.auth.google.GoogleProvider
import com.fenvozo.auth.googleplaygames.GPGProvider
import com.fenvozo.auth.line.LineProvider
import com.fenvozo.auth.naver.NaverProvider
import com.fenvozo.auth.steam.SteamProvider
import com.fenvozo.base.result.Result
import java.util.concurrent.atomic.AtomicReference
import kr.ixralio.dev.AppHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Each provider's login, driven on its screen, registers and logs in an account; leaving the screen cancels. */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    /** Registers (or logs in) through the provider, plays the person on its screen, and waits for the answer. */
    private fun AppHost.signIn(provider: Provider, register: Boolean, act: AppHost.() -> Unit): Pair<Result, AccessToken?> {
        // The answer passes through an atomic reference instead of await's callback, so act() can
        // run between starting the call and waiting for it.
        val answer = AtomicReference<Pair<Result, AccessToken?>>()
        if (register) Auth.register(top()!!, provider, emptyList()) { r, t -> answer.set(r to t) }
        else Auth.login(top()!!, provider) { r, t -> answer.set(r to t) }
        // Gives the provider's screen time to open before act() plays on it.
        waitMs(300)
        act()
        // Polls every 20 ms on a separate thread until the listener has stored an answer.
        return await { done -> Thread { while (answer.get() == null) Thread.sleep(20); done(answer.get()) }.start() }
    }

    /** Registers through a fresh provider, logs out, logs in again to the same member; back on the screen cancels. */
    private fun roundTrip(code: String, newProvider: () -> Provider, act: AppHost.(Int) -> Unit) {
        val host = launchAuth(false)
        // act gets 1 for the registration and 2 for the login, so a provider whose screen sends a
        // code sends a different code each time.
        val (registered, token) = host.signIn(newProvider(), true) { act(1) }
        assertTrue(registered.toString(), registered.isSuccessful)
        // The member's account on the server lists this provider's code and no other.
        assertEquals(setOf(code), server.accounts[token!!.user.memberNumber]!!.providers.keys)
        Auth.logout(host.app)
        val (loggedIn, again) = host.signIn(newProvider(), false) { act(2) }
        assertTrue(loggedIn.toString(), loggedIn.isSuccessful)
        assertEquals(token.user.memberNumber, again!!.user.memberNumber)
        // A third attempt, left with back(), must end as canceled rather than as a failure.
        assertTrue(host.signIn(newProvider(), false) { back() }.first.isCanceled)
    }

    @Test
    fun googleWebSignInExchangesTheCodeAtTheTokenEndpoint() =
        roundTrip("GP", { GoogleProvider() }) { go("https://m-member.sandbox-platform.example/google/redirect?code=alice.$it") }

    @Test
    fun aCustomTabRedirectCountsOnlyWithTheStateThatWasSent() {
        val host = launchAuth(false)
        val tabs = ComponentName("com.android.chrome", "Tabs")
        // Registers a browser service for the custom tabs action, so the package manager reports a
        // browser that supports custom tabs.
        shadowOf(host.app.packageManager).addOrUpdateService(ServiceInfo().apply { packageName = tabs.packageName; name = tabs.className; processName = packageName })
        shadowOf(host.app.packageManager).addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Debug logging is turned on for the SDK's tag because the test reads the sent state back
        // from the logged authorization URL.
        ShadowLog.setLoggable("stove-sdk", android.util.Log.DEBUG)
        // The browser's redirect to the callback opens the activity with the code and a state.
        fun redirect(state: String?) = host.signIn(GoogleProvider(), true) {
            // Takes the state parameter from the last /auth? URL in the log, which is the request
            // made by this attempt.
            val sent = Regex("/auth\\?[^\"]*state=([^&\"]+)").findAll(ShadowLog.getLogsForTag("stove-sdk").joinToString { it.msg }).last().groupValues[1]
            val uri = Uri.parse("https://m-member.sandbox-platform.example/google/redirect?state=${state ?: sent}&code=${uniqueId("alice.")}")
            Robolectric.buildActivity(CustomTabActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().destroy()
        }.first
        // A state other than the one sent fails with GoogleServerError; passing null uses the sent
        // state, and that attempt succeeds.
        assertEquals(GoogleProvider.GoogleServerError, redirect("stove-${host.app.packageName}").errorCode)
        val signedIn = redirect(null)
        assertTrue(signedIn.toString(), signedIn.isSuccessful)
    }

    @Test
    fun appleLoginTakesTheSubjectOfThePagesIdToken() = roundTrip("APPLE", { AppleProvider() }) {
        // Builds an id token whose middle part is the base64 of a JSON payload holding sub; the
        // header part is just h and the signature part just s.
        val payload = android.util.Base64.encodeToString("""{"sub":"apple-7"}""".toByteArray(), android.util.Base64.NO_WRAP)
        js("""_StoveJSBridge invoke close "{\"code\":\"c$it\",\"state\":\"s\",\"id_token\":\"h.$payload.s\"}"""")
    }

    @Test
    fun appleLoginReadsAnIdTokenInTheUrlSafeAlphabet() = roundTrip("APPLE", { AppleProvider() }) {
        // The tildes in the subject make the encoded payload contain a character that differs
        // between the standard and the URL-safe alphabets.
        val payload = android.util.Base64.encodeToString("""{"sub":"apple~~~"}""".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
        js("""_StoveJSBridge invoke close "{\"code\":\"c$it\",\"state\":\"s\",\"id_token\":\"h.$payload.s\"}"""")
    }

    @Test
    fun lineLoginScreenLogsIn() = roundTrip("LINE", { LineProvider() }) { tap("Log in") }

    @Test
    fun naverLoginScreenLogsIn() = roundTrip("NAVER", { NaverProvider() }) { tap("Log in") }

    @Test
    fun steamOpenIdReturnGivesTheSteamId() = roundTrip("STEAM", { SteamProvider() }) {
        // A positive OpenID answer whose claimed_id ends in the Steam id 7656119.
        go(kr.ixralio.dev.server.PlatformServer.baseUrl() + "/steam/openid/return?openid.mode=id_res&openid.claimed_id=https%3A%2F%2Fsteamcommunity.com%2Fopenid%2Fid%2F7656119")
    }

    @Test
    fun facebookLoginWithoutFacebooksServersIsLeftByBack() {
        val host = launchAuth(false)
        // Facebook's servers are not used here, so only the cancel path is checked.
        assertTrue(host.signIn(FacebookProvider(), false) { back() }.first.isCanceled)
    }

    @Test
    fun aPlayGamesSessionLinkedToAUserSignsInToItAfterTheAlert() {
        val host = launchAuth(true)
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)
        val user = Auth.getAccessToken()!!.user.userId
        val session = GPGProvider(uniqueId("pgs"))
        // The Play Games session is linked to this guest, so later it leads back to this user.
        assertTrue(host.await<Result> { done -> Auth.getAccessToken()!!.user.link(host.top()!!, session) { done(it) } }.isSuccessful)
        Auth.logout(host.app)

        // fetch lists the accounts tied to the session; only the user linked above is expected.
        val accounts: JSONArray = host.await { done -> session.fetch(host.app) { _, list -> done(list) } }
        assertEquals(1, accounts.length())
        val chosen = AtomicReference<GPGProvider?>()
        // load shows an alert before handing back a provider for the chosen account; pump lets the
        // alert appear, and Continue dismisses it.
        session.load(host.top()!!, accounts.getJSONObject(0)) { _, provider -> chosen.set(provider) }
        host.pump()
        host.tap("Continue")
        host.waitMs(200)
        // The provider returned by load signs in with no screen to play.
        val (loggedIn, token) = host.signIn(chosen.get()!!, false) {}
        assertTrue(loggedIn.toString(), loggedIn.isSuccessful)
        assertEquals(user, token!!.user.userId)
    }
}
