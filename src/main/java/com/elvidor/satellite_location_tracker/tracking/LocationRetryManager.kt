/*
 * Checks each regular fix and, when one is not acceptable, opens a temporary retry subscription
 * that lasts until an acceptable fix arrives, the retry window elapses or the manager is
 * cancelled. The first acceptable fix, regular or retry, tears down the retry subscription and
 * timeout and is handed to onAccepted. State is guarded by lock, while retry subscriptions are
 * created and cancelled outside it. Generation counting lets a late timeout, or a subscription
 * that finishes creation after a stop, detect that it is stale and back off.
 */
package com.elvidor.satellite_location_tracker.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LocationRetryManager<T>(
    private val scope: CoroutineScope,
    private val isAcceptable: (T) -> Boolean,
    private val createRetrySubscription: ((T) -> Unit) -> LocationSubscription,
    private val onAccepted: (T) -> Unit,
    private val retryWindowMillis: Long = RETRY_WINDOW_MILLIS
) : LocationSubscription {
    private val lock = Any()
    // Bumped on every state change so stale timeouts and late subscriptions can be detected.
    private var generation = 0L
    /**
     * True between claiming a retry and storing its subscription, so a second rejected fix does
     * not start another.
     */
    private var retryStarting = false
    private var retrySubscription: LocationSubscription? = null
    private var timeoutJob: Job? = null
    private var closed = false

    internal val isRetrying: Boolean
        get() = synchronized(lock) { retryStarting || retrySubscription != null }

    fun onRegularFix(fix: T) {
        if (isAcceptable(fix)) {
            accept(fix, requireActiveRetry = false)
        } else {
            startRetrying()
        }
    }

    fun onRetryFix(fix: T) {
        if (isAcceptable(fix)) {
            accept(fix, requireActiveRetry = true)
        }
    }

    override fun cancel() {
        synchronized(lock) { closed = true }
        stopRetrying()
    }

    private fun accept(fix: T, requireActiveRetry: Boolean) {
        val subscription: LocationSubscription?
        val timeout: Job?
        synchronized(lock) {
            val retryIsActive = retryStarting || retrySubscription != null
            // Retry fixes count only while a retry is running; a late one after acceptance or
            // timeout is dropped.
            if (closed || requireActiveRetry && !retryIsActive) return
            generation += 1
            retryStarting = false
            subscription = retrySubscription
            timeout = timeoutJob
            retrySubscription = null
            timeoutJob = null
        }
        subscription?.cancel()
        timeout?.cancel()
        onAccepted(fix)
    }

    private fun startRetrying() {
        val requestGeneration: Long
        synchronized(lock) {
            if (closed || retryStarting || retrySubscription != null) return
            retryStarting = true
            generation += 1
            requestGeneration = generation
            // Example: with the default window, the retry is stopped 120 s after it starts unless
            // the generation moved on first.
            timeoutJob = scope.launch {
                delay(retryWindowMillis)
                stopRetrying(expectedGeneration = requestGeneration)
            }
        }

        val subscription = try {
            createRetrySubscription(::onRetryFix)
        } catch (exception: Exception) {
            stopRetrying(expectedGeneration = requestGeneration)
            throw exception
        }

        // The subscription is kept only if nothing accepted, stopped or cancelled during its
        // creation; otherwise it is cancelled at once.
        val accepted = synchronized(lock) {
            if (closed || generation != requestGeneration || !retryStarting) {
                false
            } else {
                retryStarting = false
                retrySubscription = subscription
                true
            }
        }
        if (!accepted) subscription.cancel()
    }

    private fun stopRetrying(expectedGeneration: Long? = null) {
        val subscription: LocationSubscription?
        val timeout: Job?
        synchronized(lock) {
            // A timeout or failed start only stops the retry it belongs to, not a newer one.
            if (expectedGeneration != null && generation != expectedGeneration) return
            generation += 1
            retryStarting = false
            subscription = retrySubscription
            timeout = timeoutJob
            retrySubscription = null
            timeoutJob = null
        }
        subscription?.cancel()
        timeout?.cancel()
    }

    internal companion object {
        const val RETRY_INTERVAL_MILLIS = 15_000L
        const val RETRY_WINDOW_MILLIS = 120_000L
    }
}
