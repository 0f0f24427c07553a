/*
 * Helpers for point uploads: turning a Retry-After value into a wait in milliseconds, gzipping a
 * JSON string while keeping its uncompressed byte count, and mapping 1 to 25 stored entities into
 * a compact request.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.elvidor.satellite_location_tracker.data.local.LocationPointEntity
import java.time.Clock
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import okio.Buffer

// Accepts either a delay in seconds or an HTTP date; returns the delay in millis, or null if unparseable.
internal fun parseRetryAfterMillis(
    value: String?,
    clock: Clock,
): Long? {
    val retryAfter = value ?: return null
    retryAfter.toLongOrNull()?.let {
        // A negative second count gives null; "120" gives 120000.
        return if (it < 0) null else TimeUnit.SECONDS.toMillis(it)
    }
    // Anything that is not a number is parsed as an RFC 1123 date, and a parse failure or overflow
    // becomes null through runCatching.
    return runCatching {
        val retryAt = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
        // A date that has already passed yields 0, never a negative delay.
        if (retryAt > clock.millis()) Math.subtractExact(retryAt, clock.millis()) else 0L
    }.getOrNull()
}

internal fun gzipJson(value: String): GzipBody {
    val uncompressed = value.toByteArray(Charsets.UTF_8)
    val compressed = Buffer()
    // use closes the gzip stream, which writes the trailer before the buffer is read.
    GZIPOutputStream(compressed.outputStream()).use { it.write(uncompressed) }
    return GzipBody(compressed.readByteArray(), uncompressed.size)
}

internal fun reportPointsRequest(points: List<LocationPointEntity>): ReportPointsRequest {
    // A batch outside 1..25 throws IllegalArgumentException.
    require(points.size in 1..25)
    return ReportPointsRequest(
        points =
            points.map {
                CompactPoint(
                    it.pointId,
                    it.capturedAtEpochSeconds,
                    it.latitudeE7,
                    it.longitudeE7,
                    it.altitudeDecimeters,
                    it.accuracyDecimeters,
                )
            },
    )
}
