package com.fenvozo.log

import android.net.Uri
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray

/**
 * NGDS latency probe. Requests every endpoint listed in `platform_ngds_map_url`,
 * derives DNS resolve, connection established and time-to-first-byte durations
 * from the reported timing map and sends them to the NGDS geolocation gateway.
 *
 * Only runs for the sampled share of calls set by `latency_map_chance` (percent).
 */
class NGdsLatencyLog {
    /**
     * @param idx round number (1 or 2), attached to every trace and report.
     */
    private suspend fun probeEndpoints(idx: Int) {
        // Endpoint list is a JSON array of URL strings.
        val raw = try {
            // A failing config lookup falls back to an empty list, so the round then sends no
            // requests.
            Constants.get("platform_ngds_map_url", "[]")
        } catch (_: Throwable) {
            "[]"
        }
        // Malformed JSON also yields an empty list instead of aborting the probe.
        val endpoints: JSONArray = try {
            JSONArray(raw)
        } catch (_: Throwable) {
            JSONArray()
        }
        val urls = mutableListOf<String>()
        for (i in 0 until endpoints.length()) {
            val url = endpoints.optString(i)
            if (url.startsWith("http://") || url.startsWith("https://")) {
                urls += url
            }
        }

        // Endpoints are fetched one after another, each taking up to 35 seconds. Failed or
        // timed-out endpoints drop out here and get no report.
        val urlAndRadioAndTccPair = urls.mapNotNull { url ->
            val radioAndTccPair = fetchLatencyMap(url, idx)
            radioAndTccPair?.let { url to it }
        }

        urlAndRadioAndTccPair.forEach { meta ->
            val url = meta.first
            val radioAndTccMap = meta.second

            try {
                // A reused connection shows up as an acquired connection with no connect start.
                val connectionReused = radioAndTccMap["connectionAcquired"] != null && radioAndTccMap["connectStart"] == null
                // DNS/connect are null when the timing map lacks the segment
                // (for example on a reused connection).
                val dnsResolveLatency = durationBetween(radioAndTccMap, "dnsStart", "dnsEnd")
                val establishedLatency = durationBetween(radioAndTccMap, "connectStart", "connectEnd")
                // The value is time from request headers start to response headers start. For
                // example, mono_requestHeadersStart 1000 and mono_responseHeadersStart 1042 give
                // 42.
                val timetToFirstByte = durationBetween(radioAndTccMap, "requestHeadersStart", "responseHeadersStart")

                // A missing or non-positive TTFB means nothing is reported for this endpoint. Only
                // the reason is traced.
                if (timetToFirstByte == null || timetToFirstByte <= 0) {
                    traceDrop(
                        "latency.probe.invalid",
                        url,
                        idx,
                        mapOf(
                            "reason" to "ttfb",
                            "value" to timetToFirstByte,
                            "connection_reused" to connectionReused
                        )
                    )
                    // This skips only the current endpoint; the rest of the list still runs.
                    return@forEach
                }

                // Missing segments count as 0; negative durations are traced instead of reported.
                val dnsSafe = dnsResolveLatency ?: 0L
                val establishedSafe = establishedLatency ?: 0L
                // This check runs after missing segments are set to 0, so only segments that were
                // present and negative are rejected.
                if (dnsSafe < 0 || establishedSafe < 0) {
                    traceDrop(
                        "latency.probe.negative",
                        url,
                        idx,
                        mapOf(
                            "dns_resolve" to dnsSafe,
                            "established" to establishedSafe
                        )
                    )
                    return@forEach
                }

                // Missing segments are still reported as 0. This trace records which ones were
                // filled, so zeros can be told apart from measured values.
                val zerofilled = listOf(
                    "dns_resolve" to dnsResolveLatency,
                    "established" to establishedLatency,
                ).filter { it.second == null }.map { it.first }
                if (zerofilled.isNotEmpty()) {
                    traceDrop(
                        "latency.probe.zerofilled",
                        url,
                        idx,
                        mapOf(
                            "segments" to zerofilled.joinToString(","),
                            "connection_reused" to connectionReused,
                        )
                    )
                }

                // Send to BE via GET query parameters
                val latencyLog = Uri.parse(Constants.get("ngds_gateway_url", "https://api.gateway.example") + "/ngds/v1.1/geolocation").buildUpon()
                    .appendQueryParameter("endpoint", url)
                    .appendQueryParameter("dns_resolve", dnsSafe.toString())
                    .appendQueryParameter("established", establishedSafe.toString())
                    .appendQueryParameter("ttfb", timetToFirstByte.toString())
                    .appendQueryParameter("os", "AOS")
                    .appendQueryParameter("version", "2.9.2")
                    .appendQueryParameter("idx", idx.toString())
                    .build()
                    .toString()

                // The result is traced before the request is sent, so it is logged even if the
                // report fails.
                Logger.trace(
                    LogLevel.INFO,
                    "latency.probe.result",
                    logTagList("latency"),
                    mapOf(
                        "endpoint" to url,
                        "idx" to idx,
                        "dns_resolve" to dnsSafe,
                        "established" to establishedSafe,
                        "ttfb" to timetToFirstByte,
                        "connection_reused" to connectionReused,
                    )
                )

                val request = Request(latencyLog, HttpMethod.GET, contentType = "application/json")
                    .setModule("Log")
                    .setVersion("2.9.2")
                // The report is fire-and-forget; its response is ignored.
                Network.performRequest(request) { _, _, _ -> }
            } catch (e: Throwable) {
                // An exception on one endpoint is traced and the loop goes on with the next.
                traceDrop("latency.probe.exception", url, idx, mapOf("error" to e.toString()))
            }
        }
    }

    /**
     * Tracing failures are swallowed, so a logging error never breaks out of the probe.
     */
    internal fun traceDrop(name: String, endpoint: String, idx: Int, extra: Map<String, Any?>) {
        try {
            Logger.trace(
                LogLevel.INFO,
                name,
                logTagList("latency"),
                mapOf("url" to endpoint, "idx" to idx) + extra
            )
        } catch (_: Throwable) {}
    }

    /**
     * Requests [url] and returns the timing map reported for it, if any.
     * A timeout is traced when the request does not finish within 35 seconds.
     */
    private suspend fun fetchLatencyMap(url: String, idx: Int): Map<String, Long>? {
        val request = Request(url, HttpMethod.GET)
            .setModule("Log")
            .setVersion("2.9.2")
        val requestRef = Ref.ObjectRef<Request>().apply { element = request }
        val responseRef = Ref.ObjectRef<Map<String, *>?>()

        val totalTimeoutMs = 35_000L
        // The timeout covers the whole request, including the callback. If it expires, the wait is
        // cancelled and the result is null.
        val coroutineResult = withTimeoutOrNull(totalTimeoutMs) {
            ProbeRequestTask(requestRef, this@NGdsLatencyLog, url, idx, responseRef).run()
        }
        // A null result means the 35-second limit expired.
        if (coroutineResult == null) {
            traceDrop("latency.probe.timeout", url, idx, emptyMap())
        }

        @Suppress("UNCHECKED_CAST")
        return responseRef.element as Map<String, Long>?
    }

    /**
     * Difference between the monotonic timestamps `mono_<endName>` and
     * `mono_<startName>`, or null if either is missing.
     */
    private fun durationBetween(map: Map<String, Long>, startName: String, endName: String): Long? {
        val start = map["mono_$startName"]
        val end = map["mono_$endName"]
        if (start == null || end == null) {
            return null
        }
        // The result is negative if the end stamp precedes the start, for example 1200 minus 1250
        // gives -50. Callers reject such values.
        return end - start
    }

    /**
     * Runs two sequential probe rounds with a 3-second gap; each round's traces
     * carry idx=1|2.
     */
    internal suspend fun measure() {
        // Sample rate in percent from server config; 0 disables the probe.
        val chance = Constants.get("latency_map_chance", 30)
        // With chance 30, a draw of 31 to 100 skips the probe, so it runs on about 30% of calls.
        // 100 or more always runs; 0 or less never runs.
        if (chance == 0 || (1..100).random() > chance) return
        for (idx in 1..2) {
            // The 3-second delay comes only before the second round.
            if (idx > 1) delay(3_000)
            try {
                probeEndpoints(idx)
            } catch (e: Throwable) {
                // An error in one round is traced with "-" as the endpoint and does not stop the
                // next round.
                traceDrop("latency.probe.error", "-", idx, mapOf("error" to e.toString()))
            }
        }
    }
}
