/*
 * Checks how Network.performRequest maps the test server's HTTP answers to a Result. The cases are
 * success, session errors with their codes, other 401 and 500 codes, and plain HTTP statuses in
 * Network.Domain, on both the OkHttp and the Volley listener forms. Tokens seeded in init supply
 * each session case. A NetworkObserver counter shows which errors are reported as session errors.
 * The last test checks that the request log leaves out the user id and password sent in a body.
 */
package com.fenvozo.base

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.NetworkObserver
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import kr.ixralio.dev.server.State
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NetworkErrorTest {
    private val host = AppHost.launch()
    private val observed = AtomicInteger()
    /**
     * Requests to this path carry the Bearer token, and the server's answers for the seeded tokens
     * supply the session cases.
     */
    private val url = Constants["mega_gateway_url", ""] + "/crash-log/v2.0/log/target"

    init {
        val tokens = PlatformServer.state().tokens
        // The tokens are keyed by the value sent after "Bearer". "expired" gets 0 where the other
        // two get Long.MAX_VALUE, and "suspended" is also flagged suspended.
        tokens["live"] = State.Token("1", Long.MAX_VALUE)
        tokens["expired"] = State.Token("2", 0)
        tokens["suspended"] = State.Token("3", Long.MAX_VALUE).apply { suspended = true }
        // Counts every observer callback; observedAfter subtracts the count taken before each
        // request.
        NetworkObserver.observe { observed.incrementAndGet() }
    }

    private fun request(token: String?, body: String = "{}") =
        Request(url, HttpMethod.POST, body.toByteArray(), "application/json", token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())

    /** The OkHttp path (listener with metrics). */
    private fun send(request: Request): Pair<Result, Response?> {
        val answer = CompletableFuture<Pair<Result, Response?>>()
        Network.performRequest(request) { result: Result, response: Response?, _: Map<String, Long>? -> answer.complete(result to response) }
        // get waits up to 10 seconds and throws TimeoutException if the listener never answers.
        return answer.get(10, TimeUnit.SECONDS)
    }

    /** The Volley path (listener without metrics); Volley answers on the main looper. */
    private fun sendVolley(request: Request): Pair<Result, Response?> {
        val answer = CompletableFuture<Pair<Result, Response?>>()
        Network.performRequest(request) { result: Result, response: Response? -> answer.complete(result to response) }
        val deadline = System.currentTimeMillis() + 10_000
        // The test thread pumps the main looper through waitMs; without that, Volley's answer
        // posted there would never run.
        while (!answer.isDone && System.currentTimeMillis() < deadline) host.waitMs(50)
        return answer.get(1, TimeUnit.SECONDS)
    }

    /** NetworkObserver's listeners run on the default thread, apart from the request's listener. */
    private fun observedAfter(before: Int): Int {
        // The 500 ms sleep lets observer callbacks from another thread land before counting.
        Thread.sleep(500)
        return observed.get() - before
    }

    @Test
    fun roundTripAndServerErrors() {
        val (ok, response) = send(request("live"))
        assertTrue(ok.isSuccessful)
        assertTrue(JSONObject(String(response!!.body)).getJSONObject("value").has("target"))

        // "expired" maps to 40103, "unknown" to 40104 and "suspended" to 40303. 40303 comes with
        // HTTP 403 and the others with 401, and each must reach the observer exactly once.
        for ((token, code) in listOf("expired" to 40103, "unknown" to 40104, "suspended" to 40303)) {
            val before = observed.get()
            val (result, errorResponse) = send(request(token))
            assertTrue(result.isServerError)
            assertEquals(code, result.errorCode)
            assertEquals(if (code == 40303) 403 else 401, errorResponse!!.statusCode)
            assertEquals("session codes reach NetworkObserver", 1, observedAfter(before))
        }

        // A 500 with the platform's error body is a server error too, but not a session one.
        var before = observed.get()
        // A body that is not JSON gives a server error with code 50000.
        val (broken, _) = send(request("live", body = "not json"))
        assertTrue(broken.isServerError)
        assertEquals(50000, broken.errorCode)
        // 401 with a code outside the session codes.
        val (malformed, _) = send(request("live").copy(headers = mapOf("Authorization" to "Basic x")))
        assertEquals(40101, malformed.errorCode)
        assertEquals(0, observedAfter(before))

        // Any other status is the network domain's, with the HTTP status as the code.
        val (missing, missingResponse) = send(request(null).copy(url = url + "/nowhere"))
        assertEquals(Network.Domain, missing.domain)
        assertEquals(404, missing.errorCode)
        assertEquals(404, missingResponse!!.statusCode)
    }

    @Test
    fun volleyPathMapsTheSameErrors() {
        assertTrue(sendVolley(request("live")).first.isSuccessful)
        val before = observed.get()
        val (result, response) = sendVolley(request("expired"))
        assertEquals(40103, result.errorCode)
        assertEquals(401, response!!.statusCode)
        assertEquals(1, observedAfter(before))
        // The blocking form hands back no response on an error.
        var blocking: Response? = Response(0, 0, emptyMap(), byteArrayOf())
        // The blocking call runs on its own thread while the test thread keeps pumping the main
        // looper with waitMs until that thread ends.
        Thread { blocking = Network.performRequest(host.app, request("expired"), true) }.apply { start() }.also { t -> while (t.isAlive) host.waitMs(50) }
        assertNull(blocking)
    }

    @Test
    fun theRequestLogLeavesCredentialsOut() {
        // Verbose logging for the tag lets Robolectric's ShadowLog keep the request log.
        ShadowLog.setLoggable("stove-sdk", android.util.Log.VERBOSE)
        // To a path that has no route, as the answer would tell the body back.
        send(request("live", body = "user_id=alice9&password=hunter2&x=1").copy(url = "$url/nowhere"))
        send(request("live", body = "{\"password\":\"hunter2\",").copy(url = "$url/nowhere"))
        val logged = ShadowLog.getLogsForTag("stove-sdk").joinToString("\n") { it.msg }
        assertTrue(logged, logged.contains("x=1") && logged.contains("[invalid JSON body]"))
        assertTrue(logged, !logged.contains("hunter2") && !logged.contains("alice9"))
    }
}
