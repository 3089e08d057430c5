/*
 * Turns the callback-based Network.performRequest into a suspending call: execute suspends until
 * the callback runs, then resumes the caller with Unit. Results travel out through the shared Ref
 * holders instead of a return value, so the caller reads responseRef and mapRef after execute
 * returns. They are written only on full success; every other outcome leaves them untouched and
 * reports a drop through log.traceDrop.
 */
package com.fenvozo.log

import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

internal class FetchMapCoroutine(
    // Request to send in; response and timing map out.
    private val requestRef: Ref.ObjectRef<Request>,
    private val log: LatencyLog,
    private val endpoint: String,
    private val responseRef: Ref.ObjectRef<Response?>,
    private val mapRef: Ref.ObjectRef<Map<String, Long>?>,
) {
    suspend fun execute(): Unit = suspendCancellableCoroutine { continuation ->
        try {
            Network.performRequest(requestRef.element) { result, response, latencyMap ->
                try {
                    // All three must hold together, so a successful result with a null timing map
                    // sets neither ref and the caller never sees a response without its map.
                    if (result.isSuccessful && response != null && latencyMap != null) {
                        responseRef.element = response
                        mapRef.element = latencyMap
                    } else {
                        log.traceDrop(
                            "latency.map.fail",
                            endpoint,
                            mapOf(
                                "error_code" to result.errorCode,
                                "error_message" to result.errorMessage,
                            ),
                        )
                    }
                } catch (e: Throwable) {
                    // Catching here lets the resume below still run, so a throw inside the
                    // callback cannot leave the caller suspended.
                    log.traceDrop("latency.map.error", endpoint, mapOf("error" to e.toString()))
                }
                // Skips a continuation that was cancelled or already resumed, so a late or
                // repeated callback does not resume it twice.
                if (continuation.isActive) {
                    continuation.resume(Unit)
                }
            }
        } catch (e: Throwable) {
            // If performRequest throws before the callback runs, this resume is the only one, so
            // the caller does not hang.
            log.traceDrop("latency.map.error", endpoint, mapOf("error" to e.toString()))
            if (continuation.isActive) {
                continuation.resume(Unit)
            }
        }
    }
}
