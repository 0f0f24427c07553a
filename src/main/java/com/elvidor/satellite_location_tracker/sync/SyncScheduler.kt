/*
 * Keeps one persisted sync schedule row through TrackerDao, decides when SyncCoordinator should
 * flush uploads, and hands the chosen time to SyncWorkQueue. Every public entry point runs under
 * one Mutex, reads the row (creating a default first), and usually returns early while a flush is
 * in flight or a retry is pending. runDue marks the row in flight, flushes, and turns the outcome
 * into a cadence window, a retry deadline with the attempt raised by one, or a cleared schedule. A
 * null retrySource marks a cadence deadline; a non-null one marks a retry.
 */
package com.elvidor.satellite_location_tracker.sync

import androidx.work.ExistingWorkPolicy
import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.SyncScheduleEntity
import com.elvidor.satellite_location_tracker.data.local.TrackerDao
import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Clock and policies are constructor parameters with defaults, and the default timer is
 * OpportunisticSyncTimer.NONE.
 */
class SyncScheduler internal constructor(
    private val dao: TrackerDao,
    private val coordinator: SyncCoordinator,
    private val network: NetworkState,
    private val workQueue: SyncWorkQueue,
    private val clock: Clock = Clock.systemUTC(),
    private val retryPolicy: RetryPolicy = RetryPolicy(),
    private val cadencePolicy: UploadCadencePolicy = UploadCadencePolicy(),
    private val opportunisticTimer: OpportunisticSyncTimer = OpportunisticSyncTimer.NONE
) {
    /**
     * Serializes each read-modify-write of the schedule row within this instance; Mutex is not
     * reentrant, so private helpers must never call the public methods.
     */
    private val mutex = Mutex()

    suspend fun initialize() = mutex.withLock {
        // Makes sure a row exists before it is read, as schedule() does.
        dao.insertSyncSchedule(
            SyncScheduleEntity()
        )

        dao.syncSchedule()?.let { schedule ->
            if (schedule.inFlight) {
                // A leftover inFlight flag would make every trigger return early, so it is cleared
                // while attempt, deadline and source are kept.
                dao.updateSyncSchedule(
                    retryAttempt = schedule.retryAttempt,
                    nextAttemptAtEpochMillis = schedule.nextAttemptAtEpochMillis,
                    retrySource = schedule.retrySource,
                    inFlight = false
                )
            }
        }

        // Re-reads so the cleared flag is seen; throws if the DAO still returns no row.
        val schedule = requireNotNull(dao.syncSchedule())
        enqueuePersistedSchedule(schedule, SyncEnqueueMode.EXTERNAL_REPLACE)
    }

    suspend fun triggerRoutine() = mutex.withLock {
        val schedule = schedule()
        // Skips while a flush runs or while a retry with a deadline is pending.
        if (schedule.inFlight || (schedule.retrySource != null && schedule.nextAttemptAtEpochMillis != null)) {
            return@withLock
        }

        val softDeadline = schedule.nextAttemptAtEpochMillis
        // The active track is only looked up when a cadence deadline exists.
        val activeTrack = softDeadline?.let { dao.activeTrack() }
        // Without a cadence deadline or an active track, sync right away.
        if (softDeadline == null || activeTrack == null) {
            setAndEnqueue(
                retryAttempt = schedule.retryAttempt,
                nextAttemptAtEpochMillis = clock.millis(),
                retrySource = null,
                enqueueMode = SyncEnqueueMode.EXTERNAL_REPLACE
            )
            return@withLock
        }

        // With a deadline and a track, a flush starts here only when the soft deadline is due and
        // the default network is active; otherwise the queued work is left as it is.
        if (cadencePolicy.isSoftDeadlineDue(clock.millis(), softDeadline) && network.defaultNetworkActive) {
            runDue(schedule, SyncEnqueueMode.EXTERNAL_REPLACE)
        }
    }

    suspend fun triggerImmediate() = mutex.withLock {
        val schedule = schedule()
        if (schedule.inFlight || (schedule.retrySource != null && schedule.nextAttemptAtEpochMillis != null)) {
            return@withLock
        }
        // Keeps the attempt count but drops any retry source, so the run is a plain sync at the
        // current time.
        setAndEnqueue(
            retryAttempt = schedule.retryAttempt,
            nextAttemptAtEpochMillis = clock.millis(),
            retrySource = null,
            enqueueMode = SyncEnqueueMode.EXTERNAL_REPLACE
        )
    }

    suspend fun scheduleCadence(intervalMinutes: Int) = mutex.withLock {
        val schedule = schedule()
        // Any retry source, even one without a deadline, blocks a new cadence.
        if (schedule.inFlight || schedule.retrySource != null) {
            return@withLock
        }
        val window = cadencePolicy.windowAfter(clock.millis(), intervalMinutes)
        // An existing deadline is never pushed back by a later cadence request.
        if (schedule.nextAttemptAtEpochMillis == null) {
            setCadenceAndEnqueue(schedule.retryAttempt, window, SyncEnqueueMode.EXTERNAL_REPLACE)
        }
    }

    suspend fun triggerDefaultNetworkActive() = mutex.withLock {
        val schedule = schedule()
        // Nothing scheduled means nothing to bring forward.
        val softDeadline = schedule.nextAttemptAtEpochMillis ?: return@withLock
        // Only a due cadence deadline (no retry source) with an active track and an active default
        // network is run early.
        if (
            schedule.inFlight ||
            schedule.retrySource != null ||
            !network.defaultNetworkActive ||
            !cadencePolicy.isSoftDeadlineDue(clock.millis(), softDeadline) ||
            dao.activeTrack() == null
        ) {
            return@withLock
        }
        runDue(schedule, SyncEnqueueMode.EXTERNAL_REPLACE)
    }

    suspend fun triggerNetworkRestored() = mutex.withLock {
        val schedule = schedule()
        if (schedule.inFlight) {
            return@withLock
        }
        // Unlike the other triggers, a pending retry is also pulled to now, keeping its source and
        // attempt.
        setAndEnqueue(
            retryAttempt = schedule.retryAttempt,
            nextAttemptAtEpochMillis = clock.millis(),
            retrySource = schedule.retrySource,
            enqueueMode = SyncEnqueueMode.EXTERNAL_REPLACE
        )
    }

    suspend fun retryNow(): Boolean = mutex.withLock {
        val schedule = schedule()
        // Only a local backoff can be shortened, and only with a connection.
        if (!network.connected || schedule.inFlight || schedule.retrySource != RetrySource.LOCAL_BACKOFF) {
            return@withLock false
        }
        val now = clock.millis()
        // Only a backoff that is still pending can be brought forward.
        val pending = schedule.nextAttemptAtEpochMillis?.let { it > now } ?: true
        if (!pending) {
            return@withLock false
        }
        setAndEnqueue(schedule.retryAttempt, now, RetrySource.LOCAL_BACKOFF, SyncEnqueueMode.EXTERNAL_REPLACE)
        true
    }

    suspend fun runScheduled() = mutex.withLock {
        val schedule = schedule()
        val now = clock.millis()
        val nextAttemptAtEpochMillis = schedule.nextAttemptAtEpochMillis
        if (nextAttemptAtEpochMillis == null || schedule.inFlight) {
            return@withLock
        }
        // The worker woke before the deadline, so the stored schedule is queued again as its
        // successor.
        if (nextAttemptAtEpochMillis > now) {
            enqueuePersistedSchedule(schedule, SyncEnqueueMode.WORKER_SUCCESSOR)
            return@withLock
        }
        runDue(schedule, SyncEnqueueMode.WORKER_SUCCESSOR)
    }

    private suspend fun runDue(
        schedule: SyncScheduleEntity,
        enqueueMode: SyncEnqueueMode
    ) {
        val now = clock.millis()
        // Kept to restore the row if the flush is cancelled.
        val previousDeadline = schedule.nextAttemptAtEpochMillis
        opportunisticTimer.replace(null)
        // The in-flight flag is persisted before flushing, which is the state initialize later
        // clears if the run never finished.
        dao.updateSyncSchedule(
            retryAttempt = schedule.retryAttempt,
            nextAttemptAtEpochMillis = previousDeadline,
            retrySource = schedule.retrySource,
            inFlight = true
        )
        try {
            when (val outcome = coordinator.flush(attempt = schedule.retryAttempt)) {
                SyncOutcome.Complete -> {
                    val activeTrack = dao.activeTrack()
                    if (activeTrack == null) {
                        clear()
                        return
                    }
                    // The next window starts from the time after the flush, and the attempt count
                    // resets to 0.
                    val window = cadencePolicy.windowAfter(clock.millis(), activeTrack.uploadIntervalMinutes)
                    setCadenceAndEnqueue(0, window, enqueueMode)
                }
                is SyncOutcome.PermanentFailure -> {
                    clear()
                }
                is SyncOutcome.Retry -> {
                    // The delay counts from the time taken before the flush; for example, attempt
                    // 2 with a delay of 60000 becomes attempt 3 at deadlineAfter(now, 60000).
                    setAndEnqueue(
                        retryAttempt = schedule.retryAttempt + 1,
                        nextAttemptAtEpochMillis = cadencePolicy.deadlineAfter(now, outcome.delayMillis),
                        retrySource = outcome.source,
                        enqueueMode = enqueueMode
                    )
                }
            }
        } catch (cancelled: CancellationException) {
            // Release the in-flight flag even when the caller is cancelled.
            withContext(NonCancellable) {
                // Restores the earlier deadline and source with the flag released, so the next
                // trigger sees the schedule as before.
                dao.updateSyncSchedule(
                    retryAttempt = schedule.retryAttempt,
                    nextAttemptAtEpochMillis = previousDeadline,
                    retrySource = schedule.retrySource,
                    inFlight = false
                )
            }
            // Rethrown so cancellation still reaches the caller.
            throw cancelled
        } catch (exception: Exception) {
            // Any other exception is treated as a generic failure with no code; requireNotNull
            // throws if the policy returns no delay for it.
            val delay = requireNotNull(retryPolicy.delayMillis(
                attempt = schedule.retryAttempt,
                failure = ApiResult.Failure(null, "Unexpected sync failure"),
                constrained = network.bandwidthConstrained
            ))
            // Marked as a local backoff, so retryNow can later bring it forward.
            setAndEnqueue(
                retryAttempt = schedule.retryAttempt + 1,
                nextAttemptAtEpochMillis = cadencePolicy.deadlineAfter(now, delay),
                retrySource = RetrySource.LOCAL_BACKOFF,
                enqueueMode = enqueueMode
            )
        }
    }

    private suspend fun schedule(): SyncScheduleEntity {
        dao.insertSyncSchedule(SyncScheduleEntity())
        return requireNotNull(dao.syncSchedule())
    }

    /**
     * Resets every field and queues no work.
     */
    private suspend fun clear() {
        opportunisticTimer.replace(null)
        dao.updateSyncSchedule(
            retryAttempt = 0,
            nextAttemptAtEpochMillis = null,
            retrySource = null,
            inFlight = false
        )
    }

    /**
     * The row stores the soft deadline while the work is queued at the hard deadline, so the
     * opportunistic timer can start a run earlier than the worker.
     */
    private suspend fun setCadenceAndEnqueue(
        retryAttempt: Int,
        window: UploadCadenceWindow,
        enqueueMode: SyncEnqueueMode
    ) {
        dao.updateSyncSchedule(
            nextAttemptAtEpochMillis = window.softDeadlineEpochMillis,
            retryAttempt = retryAttempt,
            retrySource = null,
            inFlight = false
        )
        opportunisticTimer.replace(window.softDeadlineEpochMillis)
        enqueue(window.hardDeadlineEpochMillis, enqueueMode)
    }

    private suspend fun setAndEnqueue(
        retryAttempt: Int,
        nextAttemptAtEpochMillis: Long,
        retrySource: RetrySource?,
        enqueueMode: SyncEnqueueMode
    ) {
        // Retries and immediate runs depend only on the queued work, so any opportunistic timer is
        // cancelled.
        opportunisticTimer.replace(null)
        dao.updateSyncSchedule(
            nextAttemptAtEpochMillis = nextAttemptAtEpochMillis,
            retryAttempt = retryAttempt,
            retrySource = retrySource,
            inFlight = false
        )
        enqueue(nextAttemptAtEpochMillis, enqueueMode)
    }

    private suspend fun enqueuePersistedSchedule(
        schedule: SyncScheduleEntity,
        enqueueMode: SyncEnqueueMode
    ) {
        val scheduledAtEpochMillis = schedule.nextAttemptAtEpochMillis
        if (scheduledAtEpochMillis == null) {
            opportunisticTimer.replace(null)
            return
        }
        // A retry is queued at its stored time without a cadence window.
        if (schedule.retrySource != null) {
            opportunisticTimer.replace(null)
            enqueue(scheduledAtEpochMillis, enqueueMode)
            return
        }
        val activeTrack = dao.activeTrack()
        if (activeTrack == null) {
            opportunisticTimer.replace(null)
            enqueue(scheduledAtEpochMillis, enqueueMode)
            return
        }

        // Rebuilds the window from the stored soft deadline and the track's interval.
        val window = cadencePolicy.windowFromSoftDeadline(scheduledAtEpochMillis, activeTrack.uploadIntervalMinutes)
        opportunisticTimer.replace(window.softDeadlineEpochMillis)
        if (cadencePolicy.isSoftDeadlineDue(clock.millis(), scheduledAtEpochMillis) && network.defaultNetworkActive) {
            // Runs at once with EXTERNAL_REPLACE, whatever mode was passed in.
            runDue(schedule, SyncEnqueueMode.EXTERNAL_REPLACE)
            return
        }
        enqueue(window.hardDeadlineEpochMillis, enqueueMode)
    }

    private fun enqueue(at: Long, mode: SyncEnqueueMode) {
        workQueue.enqueue(at, mode)
    }
}

/**
 * REPLACE cancels existing unique work, while APPEND_OR_REPLACE chains after it, so a worker that
 * queues its own successor does not cancel itself.
 */
internal fun existingWorkPolicy(mode: SyncEnqueueMode): ExistingWorkPolicy = when (mode) {
    SyncEnqueueMode.EXTERNAL_REPLACE -> ExistingWorkPolicy.REPLACE
    SyncEnqueueMode.WORKER_SUCCESSOR -> ExistingWorkPolicy.APPEND_OR_REPLACE
}

internal fun delayUntil(
    deadlineEpochMillis: Long,
    nowEpochMillis: Long,
): Long {
    // A deadline at or before now gives 0; for example, deadline 10000 and now 4000 give 6000.
    if (deadlineEpochMillis <= nowEpochMillis) return 0L
    val difference = deadlineEpochMillis - nowEpochMillis
    // The difference is negative only when the subtraction overflows, as with a deadline near
    // Long.MAX_VALUE and a negative now, and that case becomes Long.MAX_VALUE.
    return if (difference < 0L) Long.MAX_VALUE else difference
}
