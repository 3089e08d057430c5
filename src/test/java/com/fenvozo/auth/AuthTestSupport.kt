package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import java.util.concurrent.atomic.AtomicReference
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import kr.ixralio.dev.server.State

/** A sign-in service's account (Facebook, ...) as a provider: its login hands back the account's user id. */
class AccountProvider(override val providerCode: String, override val providerType: Int, private val userId: String) : Provider {
    override var map: Map<String, String> = emptyMap()

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) =
        listener(Result.successResult, mapOf("user_id" to userId, "loginEnvironment" to "test"))
}

private val none = Any()

/** Starts a call and runs the app (main looper, background work) until its listener answers. */
@Suppress("UNCHECKED_CAST")
fun <T> AppHost.await(start: ((T) -> Unit) -> Unit): T {
    val answer = AtomicReference<Any?>(none)
    start { answer.set(it) }
    val deadline = System.currentTimeMillis() + 15_000
    while (answer.get() === none && System.currentTimeMillis() < deadline) waitMs(50)
    check(answer.get() !== none) { "no answer in 15 s" }
    return answer.get() as T
}

/** The app started and Auth initialized, in the GUID version (guid) or the member one, with no one signed in. */
fun launchAuth(guid: Boolean): AppHost {
    val host = AppHost.launch()
    Constants.constants.put("enable_guid", guid)
    val initialized: Result = host.await { done -> Auth.initialize(host.top()!!) { done(it) } }
    check(initialized.isSuccessful) { "initialize: $initialized" }
    Auth.logout(host.app)
    com.fenvozo.member.auth.Auth.logout(host.app)
    return host
}

val server: State get() = PlatformServer.state()

/** A new platform account with one provider account (code, user id). */
fun State.accountWith(code: String, userId: String): State.Account = newAccount().also { it.providers[code] = userId }

fun uniqueId(prefix: String) = prefix + "-" + System.nanoTime()
