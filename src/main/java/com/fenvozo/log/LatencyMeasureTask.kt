/*
 * Runs the map and probe latency measurements in order, each guarded separately, so one failure is
 * traced under its own name without stopping the other.
 */
package com.fenvozo.log

import android.content.Context

internal class LatencyMeasureTask(private val context: Context) {
    suspend fun run() {
        try {
            LatencyLog().measure(context)
        } catch (latency: Throwable) {
            Log.traceLatencyError("latency.map.error", latency)
        }
        try {
            NGdsLatencyLog().measure()
        } catch (latency: Throwable) {
            Log.traceLatencyError("latency.probe.error", latency)
        }
    }
}
