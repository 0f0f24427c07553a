package com.elvidor.satellite_location_tracker.data.local

/**
 * Indicates the source of a retry timestamp calculation.
 */
enum class RetrySource {
    /**
     * Retry delay calculated from the local backoff policy.
     */
    LOCAL_BACKOFF,

    /**
     * Retry delay taken from the server's Retry-After value.
     */
    SERVER_RETRY_AFTER,
}
