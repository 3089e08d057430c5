package com.fenvozo.base.network.okhttp

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Protocol

/**
 * One listener for every call: records when each stage of a call happened, as wall-clock
 * milliseconds under the stage's name and as monotonic milliseconds under "mono_<name>".
 * remove(call) hands the call's map over once its answer (or failure) is in.
 */
object MetricCollector : EventListener() {
    private val metrics = ConcurrentHashMap<Call, MutableMap<String, Long>>()

    fun remove(call: Call): Map<String, Long>? = metrics.remove(call)

    private fun mark(call: Call, name: String) {
        val map = metrics.getOrPut(call) { ConcurrentHashMap() }
        map[name] = System.currentTimeMillis()
        map["mono_$name"] = System.nanoTime() / 1_000_000
    }

    override fun callStart(call: Call) = mark(call, "callStart")

    override fun dnsStart(call: Call, domainName: String) = mark(call, "dnsStart")

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) = mark(call, "dnsEnd")

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) = mark(call, "connectStart")

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) =
        mark(call, "connectEnd")

    override fun connectionAcquired(call: Call, connection: Connection) = mark(call, "connectionAcquired")

    override fun requestHeadersStart(call: Call) = mark(call, "requestHeadersStart")

    override fun responseHeadersStart(call: Call) = mark(call, "responseHeadersStart")

    override fun responseBodyEnd(call: Call, byteCount: Long) = mark(call, "responseBodyEnd")
}
