/*
 * Keeps at most one location subscription alive: start launches a coroutine that loads a
 * configuration and builds a subscription, and cancel tears down whatever is pending or active.
 * Each request takes a new generation number, so a coroutine that finishes late throws its result
 * away. The plain lock guards the shared fields, and the mutex makes creation work run one request
 * at a time. Handles are swapped under the lock, but jobs and subscriptions are cancelled or
 * started outside it.
 */
package com.elvidor.satellite_location_tracker.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates subscription startup and replacement.
 */
internal class LocationSubscriptionManager<T : Any>(
    private val scope: CoroutineScope,
    private val loadConfiguration: suspend () -> T?,
    private val createSubscription: suspend (T) -> LocationSubscription,
    private val onConfigurationUnavailable: () -> Unit,
) {
    private val lock = Any()
    private val subscriptionCreationMutex = Mutex()
    /**
     * Every start and cancel bumps this, and a coroutine writes shared state only while its
     * captured value still matches.
     */
    private var generation = 0L
    /**
     * Stays true from a replacing start until its coroutine ends, so further replace calls in that
     * window return early.
     */
    private var replacementStarting = false
    private var startJob: Job? = null
    private var subscription: LocationSubscription? = null

    /**
     * Starts startup work. Replacements are coalesced while one is already pending.
     */
    fun start(replaceExisting: Boolean) {
        var replacedStartJob: Job? = null
        var replacedSubscription: LocationSubscription? = null
        val newStartJob = synchronized(lock) {
            if (replaceExisting && replacementStarting) return
            // A non-replacing start does nothing while a subscription exists or a start is
            // pending.
            if (!replaceExisting && (subscription != null || startJob != null)) return

            if (replaceExisting) {
                replacementStarting = true
                replacedStartJob = startJob
                replacedSubscription = subscription
                startJob = null
                subscription = null
            }
            val requestGeneration = ++generation
            // The job is lazy so it is stored in startJob before it runs, and it starts only after
            // the replaced job and subscription are cancelled.
            scope.launch(start = CoroutineStart.LAZY) {
                try {
                    subscriptionCreationMutex.withLock {
                        val configuration = loadConfiguration()
                        if (configuration == null) {
                            if (isCurrent(requestGeneration)) onConfigurationUnavailable()
                        } else {
                            val newSubscription = createSubscription(configuration)
                            val stored = synchronized(lock) {
                                if (generation == requestGeneration) {
                                    subscription = newSubscription
                                    true
                                } else {
                                    false
                                }
                            }
                            // A subscription built for an outdated generation is cancelled here,
                            // because nothing else holds a reference to it.
                            if (!stored) newSubscription.cancel()
                        }
                    }
                } finally {
                    synchronized(lock) {
                        // Only the current request clears these fields, so a stale finally cannot
                        // clear a newer request's job or flag.
                        if (generation == requestGeneration) {
                            startJob = null
                            replacementStarting = false
                        }
                    }
                }
            }.also { startJob = it }
        }

        replacedStartJob?.cancel()
        replacedSubscription?.cancel()
        newStartJob.start()
    }

    /**
     * Invalidates pending startup work and cancels any active subscription.
     */
    fun cancel() {
        val currentStartJob: Job?
        val currentSubscription: LocationSubscription?
        synchronized(lock) {
            // The bump also makes an in-flight coroutine discard its result if createSubscription
            // returns before the job is cancelled.
            generation += 1L
            currentStartJob = startJob
            currentSubscription = subscription
            startJob = null
            subscription = null
            replacementStarting = false
        }
        currentStartJob?.cancel()
        currentSubscription?.cancel()
    }

    private fun isCurrent(requestGeneration: Long): Boolean {
        return synchronized(lock) { generation == requestGeneration }
    }
}
