/*
 * Builds a new OkHttp client on every call, with automatic retry on connection failure turned off,
 * a pool that keeps up to 8 idle connections alive for 5 minutes, and a metric event listener
 * factory attached to every call.
 */
package com.fenvozo.base.network

import com.fenvozo.base.network.okhttp.MetricEventListenerFactory
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .callTimeout(Network.metricRootTimeoutSec.value.toLong(), TimeUnit.SECONDS)
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = 8,
                    keepAliveDuration = 5,
                    timeUnit = TimeUnit.MINUTES
                )
            )
            .eventListenerFactory(MetricEventListenerFactory())
            .build()
}
