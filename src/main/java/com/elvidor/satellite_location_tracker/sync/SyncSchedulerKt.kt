@file:JvmName("SyncSchedulerKt")

package com.elvidor.satellite_location_tracker.sync

import androidx.work.ExistingWorkPolicy

/**
 * Outside callers replace pending work. A worker queues its successor behind the current chain.
 */
internal fun existingWorkPolicy(mode: SyncEnqueueMode): ExistingWorkPolicy = when (mode) {
    SyncEnqueueMode.EXTERNAL_REPLACE -> ExistingWorkPolicy.REPLACE
    SyncEnqueueMode.WORKER_SUCCESSOR -> ExistingWorkPolicy.APPEND_OR_REPLACE
}

internal fun delayUntil(
    deadlineEpochMillis: Long,
    nowEpochMillis: Long,
): Long {
    if (deadlineEpochMillis <= nowEpochMillis) return 0L
    // A past or current deadline gives 0. If the subtraction overflows, the delay is clamped to
    // Long.MAX_VALUE.
    val difference = deadlineEpochMillis - nowEpochMillis
    return if (difference < 0L) Long.MAX_VALUE else difference
}
