/*
 * A metrics sink that writes each RequestMetric as one info-level log line under the
 * TrackingApiMetrics tag. Byte counts appear as uncompressed/compressed, and a null protocol
 * prints as "unavailable".
 */
package com.elvidor.satellite_location_tracker.data.remote

import android.util.Log

object LogRequestMetrics : RequestMetricsSink {
    override fun record(metric: RequestMetric) {
        Log.i(
            "TrackingApiMetrics",
            "phase=${metric.phase} bytes=${metric.uncompressedBytes}/${metric.compressedBytes} " +
                "points=${metric.pointCount} durationMs=${metric.durationMillis} " +
                "result=${metric.resultCategory} protocol=${metric.protocol ?: "unavailable"} " +
                "dnsMs=${metric.dnsDurationMillis} connectMs=${metric.connectDurationMillis} " +
                "tlsMs=${metric.tlsDurationMillis}"
        )
    }
}
