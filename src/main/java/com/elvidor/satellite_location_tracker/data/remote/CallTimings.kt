/*
 * Measures the DNS, connect and TLS phases of one call with an injectable nanosecond clock. Each
 * start call stamps the time, and the matching end call stores the elapsed nanos and clears the
 * stamp. Every read and write is synchronized, so callbacks and readers on different threads see
 * consistent values.
 */
package com.elvidor.satellite_location_tracker.data.remote

import java.util.concurrent.TimeUnit

class CallTimings(private val nanoTime: () -> Long = System::nanoTime) {
    private var dnsStartedAt: Long? = null
    private var dnsNanos: Long? = null
    private var connectStartedAt: Long? = null
    private var connectNanos: Long? = null
    private var tlsStartedAt: Long? = null
    private var tlsNanos: Long? = null

    val dnsDurationMillis: Long?
        @Synchronized get() = dnsNanos?.toMillis()

    val connectDurationMillis: Long?
        @Synchronized get() = connectNanos?.toMillis()

    val tlsDurationMillis: Long?
        @Synchronized get() = tlsNanos?.toMillis()

    @Synchronized
    fun dnsStart() {
        dnsStartedAt = nanoTime()
    }

    @Synchronized
    fun dnsEnd() {
        dnsNanos = dnsStartedAt.elapsed()
        dnsStartedAt = null
    }

    @Synchronized
    fun connectStart() {
        connectStartedAt = nanoTime()
    }

    @Synchronized
    fun connectEnd() {
        connectNanos = connectStartedAt.elapsed()
        connectStartedAt = null
    }

    @Synchronized
    fun tlsStart() {
        tlsStartedAt = nanoTime()
    }

    @Synchronized
    fun tlsEnd() {
        tlsNanos = tlsStartedAt.elapsed()
        tlsStartedAt = null
    }

    /**
     * An end without a prior start leaves the duration null, and a clock that moves backwards
     * yields 0.
     */
    private fun Long?.elapsed(): Long? = this?.let { (nanoTime() - it).coerceAtLeast(0L) }

    /**
     * Truncates the value, so 1,999,999 ns becomes 1 ms.
     */
    private fun Long.toMillis(): Long = TimeUnit.NANOSECONDS.toMillis(this)
}
