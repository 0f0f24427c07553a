/*
 * Represents a remote call's outcome as either a typed value or a failure with an optional status,
 * a message and an optional retry delay.
 */
package com.elvidor.satellite_location_tracker.data.remote

sealed interface ApiResult<out T> {
    data class Success<T>(val value: T) : ApiResult<T>

    data class Failure(
        val statusCode: Int?,
        val message: String,
        val retryAfterMillis: Long? = null,
        val exceptionCategory: String? = null
    ) : ApiResult<Nothing> {
        /**
         * True when statusCode is null, 408, 429 or any 5xx; for example, 404 is not retryable.
         */
        val retryable: Boolean
            get() = statusCode == null || statusCode == 408 || statusCode == 429 || statusCode in 500..599
    }
}
