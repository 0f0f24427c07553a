package com.elvidor.satellite_location_tracker.sync

import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import kotlin.random.Random

/**
 * Backs off retryable failures.
 *
 * A retry-after value wins, jitter spreads the delays, and a constrained
 * network starts from a longer base delay.
 */
class RetryPolicy(private val jitter: () -> Double = { Random.nextDouble() }) {
  fun delayMillis(attempt: Int, failure: ApiResult.Failure, constrained: Boolean): Long? {
    if (!failure.retryable) return null
    // A server retry-after is used without jitter or cap. Zero becomes one second so a retry never
    // happens instantly.
    failure.retryAfterMillis?.let { return if (it == 0L) MINIMUM_ZERO_RETRY_AFTER_MILLIS else it }
    val initial = if (constrained) 5 * 60_000L else 30_000L
    val maximum = 10 * 60_000L
    // Attempt is clamped to 0..10 to bound the shift. For example, an unconstrained attempt 3
    // gives 240s, jittered to 180–300s, capped at 10 minutes.
    val exponential = initial * (1L shl attempt.coerceIn(0, 10))
    val jittered = exponential * (0.75 + 0.5 * jitter())
    return minOf(maximum, jittered.toLong())
  }

  private companion object { const val MINIMUM_ZERO_RETRY_AFTER_MILLIS = 1_000L }
}
