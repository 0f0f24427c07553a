/*
 * Implements OpportunisticSyncTimer with a single coroutine job. Each replace cancels the pending
 * job and, given a deadline, launches one that waits delayUntil(deadline, now) and then calls
 * onDue.
 */
package com.elvidor.satellite_location_tracker.sync

import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CoroutineOpportunisticSyncTimer(
  private val scope: CoroutineScope,
  private val clock: Clock = Clock.systemUTC(),
  private val onDue: () -> Unit,
) : OpportunisticSyncTimer {
  private var job: Job? = null

  @Synchronized
  override fun replace(deadlineEpochMillis: Long?) {
    // Cancelling first keeps at most one deadline pending; a null deadline only clears it.
    job?.cancel()
    job = deadlineEpochMillis?.let { deadline ->
      scope.launch {
        delay(delayUntil(deadline, clock.millis()))
        // onDue failures are swallowed.
        try { onDue() } catch (_: Exception) {}
      }
    }
  }
}
