/*
 * Computes upload deadlines from a minute interval: a soft deadline one interval out and a hard
 * deadline one interval after it, with every addition saturating at Long.MAX_VALUE instead of
 * overflowing.
 */
package com.elvidor.satellite_location_tracker.sync

class UploadCadencePolicy {
    fun windowAfter(nowEpochMillis: Long, intervalMinutes: Int): UploadCadenceWindow {
        require(intervalMinutes > 0) { "Upload interval must be positive" }
        // Int times Long multiplies in Long; 15 minutes gives 900000 ms, so from time 0 the window
        // is 900000 soft and 1800000 hard.
        val intervalMillis = intervalMinutes * MILLIS_PER_MINUTE
        val softDeadline = deadlineAfter(nowEpochMillis, intervalMillis)
        return UploadCadenceWindow(
            softDeadlineEpochMillis = softDeadline,
            hardDeadlineEpochMillis = deadlineAfter(softDeadline, intervalMillis),
        )
    }

    fun windowFromSoftDeadline(
        softDeadlineEpochMillis: Long,
        intervalMinutes: Int,
    ): UploadCadenceWindow {
        require(intervalMinutes > 0) { "Upload interval must be positive" }
        val intervalMillis = intervalMinutes * MILLIS_PER_MINUTE
        return UploadCadenceWindow(
            softDeadlineEpochMillis = softDeadlineEpochMillis,
            hardDeadlineEpochMillis = deadlineAfter(softDeadlineEpochMillis, intervalMillis),
        )
    }

    fun isSoftDeadlineDue(nowEpochMillis: Long, softDeadlineEpochMillis: Long): Boolean =
        nowEpochMillis >= softDeadlineEpochMillis

    fun deadlineAfter(nowEpochMillis: Long, delayMillis: Long): Long {
        require(delayMillis >= 0L) { "Delay must not be negative" }
        // The check is done by subtraction so the sum cannot wrap; Long.MAX_VALUE - 10 plus 20
        // returns Long.MAX_VALUE.
        return if (nowEpochMillis <= Long.MAX_VALUE - delayMillis) {
            nowEpochMillis + delayMillis
        } else {
            Long.MAX_VALUE
        }
    }

    private companion object {
        private const val MILLIS_PER_MINUTE = 60_000L
    }
}
