/*
 * Covers leaving the game, canceling that, canceling a member withdrawal, and activating an
 * inactive account. The call helper adapts any method of the form (Context, listener) so that Auth
 * methods can be passed as references. In the game-user version, withdraw clears the token and
 * storage, a later login still succeeds, and checkGameWithdraw reports the pending state until
 * cancelGameWithdraw. In the member version, logging in to a withdrawn account fails but returns
 * an access token, which is then used to cancel.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.result.Result
import kr.ixralio.dev.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    private fun AppHost.login(provider: Provider): Pair<Result, AccessToken?> = await { done -> Auth.login(top()!!, provider) { r, t -> done(r to t) } }

    private fun AppHost.call(start: (Context, (Result) -> Unit) -> Unit): Result = await { done -> start(app) { done(it) } }

    @Test
    fun aGameUserLeavesTheGameAndCancelsIt() {
        val host = launchAuth(true)
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, facebook, emptyList()) { r, _ -> done(r) } }.isSuccessful)
        // Withdrawing clears both the current token and the stored one.
        assertTrue(host.call(Auth::withdraw).isSuccessful)
        assertNull(Auth.getAccessToken())
        assertNull(AccessToken.getAccessTokenFromStorage(host.app))

        // The game user can still log in while the withdrawal is pending.
        assertTrue(host.login(facebook).first.isSuccessful)
        val leaving = host.call(Auth::checkGameWithdraw)
        // 406710 with withdraw_yn set to Y reports the pending withdrawal; a second withdraw then
        // fails with 70819.
        assertEquals(406710, leaving.errorCode)
        assertEquals("Y", leaving.userInfo!!["withdraw_yn"])
        assertEquals(70819, host.call(Auth::withdraw).errorCode)
        assertTrue(host.login(facebook).first.isSuccessful)
        assertTrue(host.call(Auth::cancelGameWithdraw).isSuccessful)
        // After cancelGameWithdraw, checking again reports withdraw_yn as N.
        assertEquals("N", host.call(Auth::checkGameWithdraw).userInfo!!["withdraw_yn"])
    }

    @Test
    fun aWithdrawnMemberCancelsWithTheTokenOfItsAnswer() {
        val host = launchAuth(false)
        val facebook = AccountProvider("FB", 2, uniqueId("fb"))
        assertTrue(host.await<Result> { done -> Auth.register(host.top()!!, facebook, emptyList()) { r, _ -> done(r) } }.isSuccessful)
        assertTrue(host.call(Auth::withdraw).isSuccessful)
        assertNull(Auth.getAccessToken())

        val withdrawn = host.login(facebook).first
        assertEquals(44001, withdrawn.errorCode)
        // The token from the 44001 answer's userInfo authorizes the cancel, with no session
        // needed.
        assertTrue(host.call { context, done -> Auth.cancelWithdrawal(context, withdrawn.userInfo!!["access_token"]!!, done) }.isSuccessful)
        assertTrue(host.login(facebook).first.isSuccessful)
    }

    @Test
    fun anInactiveAccountIsActivatedInBothVersions() {
        for (guid in listOf(true, false)) {
            val host = launchAuth(guid)
            val account = server.accountWith("FB", uniqueId("fb")).apply { status = "inactive" }
            val provider = AccountProvider("FB", 2, account.providers["FB"]!!)
            val inactive = host.login(provider).first
            assertEquals(44000, inactive.errorCode)
            val token = inactive.userInfo!!["access_token"]!!
            // A member number other than the account's is refused with 40300, even with the right
            // token.
            assertEquals(40300, host.call { context, done -> Auth.activateAccount(context, account.memberNo + 1, token, done) }.errorCode)
            assertTrue(host.call { context, done -> Auth.activateAccount(context, account.memberNo, token, done) }.isSuccessful)
            assertTrue(host.login(provider).first.isSuccessful)
            // Each pass shuts down its own host before the next version starts.
            host.shutdown()
        }
    }
}
