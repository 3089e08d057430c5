/*
 * Turns one callback-based Network request into a suspending call that finishes once the callback
 * runs or the request call throws. Results leave only through the shared refs: on success the
 * response map is written into responseRef; otherwise responseRef is left untouched and the
 * failure is traced with the probe URL and attempt index.
 */
package com.fenvozo.log

import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ProbeRequestTask(
    private val requestRef: Ref.ObjectRef<Request>,
    private val latencyLog: NGdsLatencyLog,
    private val probeUrl: String,
    private val attempt: Int,
    private val responseRef: Ref.ObjectRef<Map<String, *>?>,
) {
    suspend fun run() {
        // The coroutine stays suspended until resume is called, either from the request callback
        // or from the outer catch.
        suspendCancellableCoroutine<Unit> { continuation ->
            try {
                Network.performRequest(
                    requestRef.element,
                ) { result, _, response ->
                    try {
                        if (result.isSuccessful && response != null) {
                            responseRef.element = response
                        } else {
                            latencyLog.traceDrop(
                                name = "latency.probe.fail",
                                endpoint = probeUrl,
                                idx = attempt,
                                extra = mapOf(
                                    "error_code" to result.errorCode,
                                    "error_message" to result.errorMessage,
                                ),
                            )
                        }
                    } catch (latency: Throwable) {
                        latencyLog.traceDrop(
                            name = "latency.probe.error",
                            endpoint = probeUrl,
                            idx = attempt,
                            extra = mapOf("error" to latency.toString()),
                        )
                    }
                    // Resume sits outside the inner try, so the coroutine continues even when
                    // tracing the result throws; isActive prevents resuming after cancellation or
                    // a second callback.
                    if (continuation.isActive) continuation.resume(Unit)
                }
            } catch (latency: Throwable) {
                latencyLog.traceDrop(
                    name = "latency.probe.error",
                    endpoint = probeUrl,
                    idx = attempt,
                    extra = mapOf("error" to latency.toString()),
                )
                // Reached when performRequest throws; the isActive check avoids a second resume if
                // the callback already ran.
                if (continuation.isActive) continuation.resume(Unit)
            }
        }
    }
}
