/*
 * Checks sign-in through the external launcher app in both the game-user and the member versions.
 * With no activity registered for the launcher's URL scheme, the login ends as canceled. With one
 * registered in the shadow package manager, the SDK starts it for result with a temporary code in
 * the URI. The test then answers as the launcher would, through stoveAppResult, which completes
 * the pending Auth.login listener. Each loop pass launches its own host and shuts it down.
 */
package com.fenvozo.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.fenvozo.base.result.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoveAppTest {
    @Test
    fun withoutTheLauncherAppTheLoginIsCanceled() {
        val host = launchAuth(true)
        // Nothing has been registered for the launcher's scheme yet, and the test requires
        // isInstalled to report false.
        assertTrue(!StoveAppProvider.isInstalled(host.app))
        val (result, token) = host.await<Pair<Result, AccessToken?>> { done -> Auth.login(host.top()!!, StoveAppProvider()) { r, t -> done(r to t) } }
        assertTrue(result.isCanceled)
        assertEquals(null, token)
    }

    @Test
    fun theLauncherAppSignsInWithItsAuthCodeInBothVersions() {
        // The boolean picks the version, and the scheme comes from that version's own
        // StoveAppProvider.
        for ((guid, scheme) in listOf(true to StoveAppProvider.StoveAppScheme, false to com.fenvozo.member.auth.StoveAppProvider.StoveAppScheme)) {
            val host = launchAuth(guid)
            // As if the launcher app were installed.
            val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "launcher"; name = "launcher.Login" } }
            // Resolving the scheme's VIEW intent to this entry is what makes the launcher app
            // count as installed.
            shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), app)
            val account = server.accountWith("SA", uniqueId("sa"))
            val activity = host.top()!!
            var answer: Pair<Result, AccessToken?>? = null
            Auth.login(activity, StoveAppProvider()) { r, t -> answer = r to t }
            // Polls the shadow activity every 20 ms until the SDK has started an activity for
            // result, then returns that activity's intent.
            val opened = host.await<Intent> { done -> kotlin.concurrent.thread { while (true) { shadowOf(activity).nextStartedActivityForResult?.let { return@thread done(it.intent) }; Thread.sleep(20) } } }
            // The intent's data is the scheme followed by the encoded temporary code that the
            // server issued.
            val tempCode = opened.data.toString().removePrefix(scheme)
            assertTrue(server.stoveAppTempCodes.contains(Uri.decode(tempCode)))

            // The launcher app signed the account in and answers with an auth code.
            server.stoveAppAuthCodes["code-$guid"] = account
            // return_code 0 together with an authcode is the launcher's successful answer.
            val data = Intent().putExtra("return_code", 0).putExtra("authcode", "code-$guid")
            if (guid) StoveAppProvider.stoveAppResult(host.app, data) else com.fenvozo.member.auth.StoveAppProvider.stoveAppResult(host.app, data)
            val (result, token) = host.await<Pair<Result, AccessToken?>> { done -> kotlin.concurrent.thread { while (answer == null) Thread.sleep(20); done(answer!!) } }
            assertTrue(result.toString(), result.isSuccessful)
            // The game-user version reports the account's guid as memberNumber; the member version
            // reports its memberNo.
            assertEquals(if (guid) account.guid else account.memberNo, token!!.user.memberNumber)
            host.shutdown()
        }
    }
}
