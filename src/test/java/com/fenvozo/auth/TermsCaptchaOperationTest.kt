/*
 * Covers three supporting server calls: terms of service, captcha and operation status. The terms
 * test fetches terms after a guest registers, saves chosen agreements, and fetches again to see
 * which terms remain unagreed. The captcha test fetches and reloads first in the game-user
 * version, then switches enable_guid off in Constants for the member version, where the two
 * strings are a key and a URL instead of two tokens. The maintenance test sets server.maintenance
 * and clears it in finally, so the server is back to normal whatever the asserts do.
 */
package com.fenvozo.auth

import com.fenvozo.auth.captcha.Captcha
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.termsofservice.TermsOfService
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import java.net.URL
import kr.ixralio.dev.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TermsCaptchaOperationTest {
    private fun AppHost.fetchTerms(): Pair<Result, List<TermsOfServiceData>> = await { done -> TermsOfService.fetch(app) { r, terms -> done(r to terms) } }

    /**
     * Both calls report a result and two strings whose meaning depends on the version; reload
     * selects Captcha.reload.
     */
    private fun AppHost.captcha(reload: Boolean): Triple<Result, String, String> = await { done ->
        if (reload) Captcha.reload(app) { r, a, b -> done(Triple(r, a, b)) } else Captcha.fetch(app) { r, a, b -> done(Triple(r, a, b)) }
    }

    @Test
    fun aNewMembersTermsListTheirNationsTermsNotYetAgreedAndSavingChangesTheNextFetch() {
        val host = launchAuth(true)
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, _ -> done(r) } }.isSuccessful)

        val (result, terms) = host.fetchTerms()
        assertTrue(result.isSuccessful)
        // The platform's (sandbox: 222) and the game's terms for KR; the JP-only one is left out.
        assertEquals(listOf(1, 2, 11, 12), terms.map { it.sequence })
        assertTrue(terms.none { it.isAgreed })
        val nightPush = terms.single { it.isNightPush }
        assertFalse(nightPush.isRequired)

        // Saving agrees to the required terms of each service sent, and to the optional ones as chosen.
        val saved: Result = host.await { done -> TermsOfService.save(host.app, terms.map { it.copy(isAgreed = it == nightPush) }) { done(it) } }
        assertTrue(saved.isSuccessful)
        // A fetch returns only terms that are not yet agreed, and here there are none.
        assertEquals(emptyList<Int>(), host.fetchTerms().second.map { it.sequence })

        // Taking back the night push agreement alone brings back only that term, sequence 12.
        host.await<Result> { done -> TermsOfService.save(host.app, listOf(nightPush.copy(isAgreed = false))) { done(it) } }
        assertEquals(listOf(12), host.fetchTerms().second.map { it.sequence })
    }

    @Test
    fun captchaFetchAndReloadGiveFreshValuesInBothVersions() {
        val host = launchAuth(true)
        val (fetched, deviceToken, refreshToken) = host.captcha(false)
        assertTrue(fetched.isSuccessful)
        assertTrue(deviceToken.isNotEmpty() && refreshToken.isNotEmpty())
        val (reloaded, newDeviceToken, newRefreshToken) = host.captcha(true)
        assertTrue(reloaded.isSuccessful)
        assertNotEquals(deviceToken, newDeviceToken)
        assertNotEquals(refreshToken, newRefreshToken)

        // Switches the running process to the member version for the rest of the test, without
        // relaunching.
        Constants.constants.put("enable_guid", false)
        val (memberFetched, key, url) = host.captcha(false)
        assertTrue(memberFetched.isSuccessful)
        // In the member version, the URL serves content that contains the server's captcha text
        // for the key.
        assertTrue(URL(url).readText().contains(server.captchas[key]!!))
        val (memberReloaded, newKey, newUrl) = host.captcha(true)
        assertTrue(memberReloaded.isSuccessful)
        assertNotEquals(key, newKey)
        assertNotEquals(url, newUrl)
        // The reload named the captcha fetched before (the task keeps its key), which the server retired.
        assertFalse(server.captchas.containsKey(key))
    }

    @Test
    fun operationReportsMaintenanceWhileTheServerIsUnderIt() {
        val host = launchAuth(true)
        assertTrue(host.await<Result> { done -> Operation.fetch(host.app) { done(it) } }.isSuccessful)
        try {
            // The notice times are epoch milliseconds, 3,600,000 apart, which is one hour.
            server.maintenance = JSONObject().put("notice_title", "Maintenance").put("notice_start_dt", 1_700_000_000_000)
                .put("notice_end_dt", 1_700_003_600_000).put("notice_message", "Back soon").put("notice_url", "http://127.0.0.1/notice")
            val result: Result = host.await { done -> Operation.fetch(host.app) { done(it) } }
            // While maintenance is set, fetch fails with 30003 and puts the config, as a JSON
            // string, under maintenance_config.
            assertEquals(30003, result.errorCode)
            assertEquals("Back soon", JSONObject(result.userInfo!!["maintenance_config"]!!).getString("notice_message"))
            server.maintenance = null
            // Once maintenance is cleared, the next fetch succeeds again.
            assertTrue(host.await<Result> { done -> Operation.fetch(host.app) { done(it) } }.isSuccessful)
        } finally {
            server.maintenance = null
        }
    }
}
