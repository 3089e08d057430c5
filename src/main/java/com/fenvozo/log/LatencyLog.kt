/*
 * Samples one request to the configured latency map endpoint and turns its timing data into a
 * latency log. The public measure rolls against a configured chance, waits up to 35 seconds for
 * the request, and passes the response and timing map to the private measure. The private measure
 * computes four durations from monotonic timestamps, checks them and sends client and server info
 * through Log.addLatencyLog. Each reason a sample is dropped or padded is sent as a trace through
 * traceDrop, and an exception inside the private measure also ends as a trace instead of escaping.
 */
package com.fenvozo.log

import android.content.Context
import android.os.Build
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.device.Device
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

internal class LatencyLog {

    // 가속 헤더 검사
    private fun hasAccelerationHeaders(response: Response): Boolean {
        // The keys come from a JSON array in Constants; a value that fails to parse counts as an
        // empty list, and an empty list means no acceleration.
        val keysStr = Constants["latency_map_acceleration_header_key", "[]"]
        val keys = try {
            JSONArray(keysStr)
        } catch (ignored: Throwable) {
            JSONArray()
        }
        if (keys.length() == 0) return false
        // Names are lowercased on both sides, so the match ignores case; every configured key must
        // be present, e.g. keys ["A","b"] with headers a and B give true.
        val headerKeys = response.allHeaderFields.keys.map { it.lowercase() }.toSet()
        for (i in 0 until keys.length()) {
            val required = keys.optString(i).lowercase()
            if (required !in headerKeys) return false
        }
        return true
    }

    internal suspend fun measure(context: Context) {
        // 1~100 중 chance 이하일 때만 실행
        val chance = Constants["latency_map_chance", 30]
        // With chance 30, rolls 1 through 30 go on and 31 through 100 return, so about 30% of
        // calls measure; 0 returns before rolling and 100 or more always runs.
        if (chance == 0) return
        val roll = (1..100).random()
        if (roll > chance) return

        // A failure reading the network state counts as not on Wi-Fi instead of stopping the
        // sample.
        val isWifi = try {
            Device.isConnectedToWifi(context)
        } catch (ignored: Throwable) {
            false
        }

        val url = Constants["latency_map_url", "https://https-latency-map.sginfra.net"]
        val request = Request(url, HttpMethod.GET).setModule("Log").setVersion("2.9.2")
        // Wall-clock time taken before the call, sent as client_info.request; the durations below
        // come from the timing map instead.
        val requestTime = System.currentTimeMillis()

        var response: Response? = null
        var timingMap: Map<String, Long>? = null
        // The block ends in an assignment and so yields Unit, which makes tm null only when the
        // 35-second limit is hit; the results come out through the two vars.
        val tm = withTimeoutOrNull(35_000L) {
            val (result, timings) = request.returnWithRetryMap()
            response = result
            timingMap = timings
        }
        if (tm == null) {
            traceDrop("latency.map.timeout", url, emptyMap())
            return
        }
        // A finished call with no response or timing map returns here without a trace of its own.
        val latencyResponse = response ?: return
        val timings = timingMap ?: return
        measure(context, isWifi, requestTime, timings, latencyResponse)
    }

    /**
     *  4단계(DNS, Established, Recv First Byte, Result) 지연 시간 로그 전송
     */
    private suspend fun measure(
        context: Context,
        isWifi: Boolean,
        requestTime: Long,
        timingMap: Map<String, Long>,
        response: Response
    ) {
        val latencyMapUrl = Constants["latency_map_url", "https://https-latency-map.sginfra.net"]
        try {
            val hasAcceleration = hasAccelerationHeaders(response)
            // connectionReused only appears in traces; it doesn't change the values sent.
            val connectionAcquired = timingMap["connectionAcquired"]
            val connectStart   = timingMap["connectStart"]
            // 동일 도메인 재호출 시 connectStart 없고connectionAcquired 만 있음.
            val connectionReused = connectionAcquired != null && connectStart == null

            // carrier is read with getString, so device info without a carrier throws
            // JSONException and the sample ends in the latency.map.exception trace.
            val deviceInfo = CommonLog.makeDeviceInfo()
            val clientInfo = mapOf(
                "ip"          to Constants["ip", ""],
                "nation"      to Constants["nation", ""],
                "lang"        to Localization.getLanguageString(context),
                "timezone"    to Constants["timezone", ""],
                "utc_offset"  to Constants["utc_offset", ""],
                "carrier"     to deviceInfo.getString("carrier"),
                "os"          to "AOS",
                "os_version"  to Build.VERSION.RELEASE,
                "request"     to requestTime,
                "connectedWIFI" to isWifi
            )

            // The body is parsed before the checks below; a body that is not a JSON object, or one
            // without platform or region (read for serverInfo), also ends in the exception trace.
            val bodyJson = JSONObject(String(response.body, Charsets.UTF_8))

            // Result는 body에서 읽은 후 end 채워짐
            val dnsMs = elapsedBetween(timingMap, "dnsStart", "dnsEnd")
            val establishedMs = elapsedBetween(timingMap, "connectStart", "connectEnd")
            val recvFirstByteMs = elapsedBetween(timingMap, "requestHeadersStart", "responseHeadersStart")
            // resultMs runs from callStart to responseBodyEnd, so it spans the whole call,
            // including the other three stages.
            val resultMs = elapsedBetween(timingMap, "callStart", "responseBodyEnd")

            // recv_first_byte가 음수 or after 없음이면 폐기
            if (recvFirstByteMs == null || recvFirstByteMs <= 0L) {
                traceDrop(
                    "latency.map.invalid", latencyMapUrl,
                    mapOf("reason" to "recv_first_byte", "value" to recvFirstByteMs, "connection_reused" to connectionReused)
                )
                return
            }
            // result가음수 or after 없음이면폐기
            if (resultMs == null || resultMs <= 0L) {
                traceDrop(
                    "latency.map.invalid", latencyMapUrl,
                    mapOf("reason" to "result", "value" to resultMs, "connection_reused" to connectionReused)
                )
                return
            }

            // DNS and connect stages may be missing, so null becomes 0 and only a negative value
            // drops the sample; mono_connectStart 500 and mono_connectEnd 480 give -20 and a
            // latency.map.negative trace.
            val dnsResolution = dnsMs ?: 0L
            val established = establishedMs ?: 0L
            if (dnsResolution < 0 || established < 0) {
                traceDrop(
                    "latency.map.negative", latencyMapUrl,
                    mapOf("dns_resolution" to dnsResolution, "established" to established)
                )
                return
            }

            // 누락된단계(재사용 등)는 0으로채우고, 어느 단계가 0인지 1줄trace 를 넣음.
            val zeroFilled = listOfNotNull(
                "dns_resolution".takeIf { dnsMs == null },
                "established".takeIf { establishedMs == null }
            )
            // Zero-filled samples are still sent; the trace only records which stages were padded,
            // e.g. "dns_resolution,established" when both were missing on a reused connection.
            if (zeroFilled.isNotEmpty()) {
                traceDrop(
                    "latency.map.zerofilled", latencyMapUrl,
                    mapOf("segments" to zeroFilled.joinToString(","), "connection_reused" to connectionReused)
                )
            }

            // The request and response fields use the unprefixed timing keys, while the results
            // come from the mono_ keys; a missing key is written as 0.
            val dnsEvent = mapOf(
                "request" to (timingMap["dnsStart"] ?: 0L),
                "response" to (timingMap["dnsEnd"] ?: 0L),
                "result" to dnsResolution
            )
            val establishedEvent = mapOf(
                "request" to (timingMap["connectStart"] ?: 0L),
                "response" to (timingMap["connectEnd"] ?: 0L),
                "result" to established
            )
            val recvFirstByteEvent = mapOf(
                "request" to (timingMap["requestHeadersStart"] ?: 0L),
                "response" to (timingMap["responseHeadersStart"] ?: 0L),
                "result" to recvFirstByteMs
            )
            val latencyInfo = mapOf(
                "dns_resolution" to dnsEvent,
                "established" to establishedEvent,
                "recv_first_byte" to recvFirstByteEvent
            )
            val serverInfo = mapOf(
                "acceleration" to hasAcceleration,
                "platform" to bodyJson.getString("platform"),
                "region" to bodyJson.getString("region"),
                "request" to (timingMap["callStart"] ?: 0L),
                "response" to (timingMap["responseBodyEnd"] ?: 0L),
                "result" to resultMs,
                "latency_info" to latencyInfo
            )
            val data = mapOf(
                "client_info" to clientInfo,
                "server_info" to arrayOf(serverInfo)
            )
            // The nested maps become JSON objects, and server_info holds a single entry.
            val dataObject = JSONObject(data)
            Log.addLatencyLog(context, LogEvent("", parameters = dataObject))
        } catch (e: Throwable) {
            // Catching Throwable means a parse failure, a missing field or an error in
            // Log.addLatencyLog ends in one trace instead of reaching the caller.
            traceDrop("latency.map.exception", latencyMapUrl, mapOf("error" to e.toString()))
        }
    }

    /** Sends the request; its answer and timing map, both null when it failed (FetchMapCoroutine traces why). */
    private suspend fun Request.returnWithRetryMap(): Pair<Response?, Map<String, Long>?> {
        // The Ref holders are filled by FetchMapCoroutine and read once execute returns; a holder
        // it leaves unset gives null.
        val requestRef = Ref.ObjectRef<Request>().apply { element = this@returnWithRetryMap }
        val responseRef = Ref.ObjectRef<Response?>()
        val mapRef = Ref.ObjectRef<Map<String, Long>?>()
        FetchMapCoroutine(requestRef, this@LatencyLog, url, responseRef, mapRef).execute()
        return responseRef.element to mapRef.element
    }

    private fun elapsedBetween(map: Map<String, Long>, start: String, end: String): Long? {
        // Uses the mono_ prefixed timestamps: mono_dnsStart 1000 and mono_dnsEnd 1012 give 12, and
        // a missing side gives null, which callers treat as a missing stage. The difference is not
        // checked, so an end earlier than its start comes back negative.
        val startTime = map["mono_$start"]
        val endTime = map["mono_$end"]
        return if (startTime != null && endTime != null) endTime - startTime else null
    }

    internal fun traceDrop(name: String, url: String, extras: Map<String, Any?>) {
        try {
            // Also used for notes that are not drops, such as latency.map.zerofilled; extras are
            // added after url, so an extras entry named url would replace it.
            Logger.trace(LogLevel.INFO, name, logTagList("latency"), mapOf("url" to url) + extras)
        } catch (ignored: Throwable) {
            // trace 실패가 본 흐름에 영향 주지 않도록
        }
    }
}
