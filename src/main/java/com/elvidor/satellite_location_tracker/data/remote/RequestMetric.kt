/*
 * Measurements for one request: bytes before and after compression, point count, duration,
 * outcome, protocol and nullable network timings.
 */
package com.elvidor.satellite_location_tracker.data.remote

data class RequestMetric(
    val phase: String,
    val uncompressedBytes: Int,
    val compressedBytes: Int,
    val pointCount: Int,
    val durationMillis: Long,
    val resultCategory: String,
    val protocol: String?,
    val dnsDurationMillis: Long?,
    val connectDurationMillis: Long?,
    val tlsDurationMillis: Long?,
)
