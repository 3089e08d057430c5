package com.fenvozo.base.network.okhttp

import okhttp3.Call
import okhttp3.EventListener

/** Hands every call the shared MetricCollector. */
class MetricEventListenerFactory : EventListener.Factory {
    override fun create(call: Call): EventListener = MetricCollector
}
