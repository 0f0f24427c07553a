/*
 * Records why a sync attempt failed as a small value that survives a round trip through a
 * pipe-separated string, and turns that string into user-facing text. from builds an issue from a
 * failed API result, encode stores it, decode reads it back or returns null for any malformed
 * string, and syncIssueText formats the decoded result.
 */
package com.elvidor.satellite_location_tracker.sync

import com.elvidor.satellite_location_tracker.data.remote.ApiResult
import java.util.concurrent.TimeUnit

internal data class SyncIssue(
    val phase: RequestPhase,
    val statusCode: Int?,
    val retryDelayMillis: Long?,
    val exceptionCategory: String?,
    val permanent: Boolean,
) {
    /**
     * Out-of-range fields are written empty instead of failing, so decode accepts whatever encode
     * writes; e.g. phase P, 503, 30000 ms, Timeout, not permanent gives
     * sync-issue-v1|P|503|30000|Timeout|false.
     */
    fun encode(): String = listOf(
        PREFIX,
        phase.name,
        statusCode?.takeIf { it in 100..599 }?.toString().orEmpty(),
        retryDelayMillis?.coerceAtLeast(0L)?.toString().orEmpty(),
        exceptionCategory?.takeIf { it in ALLOWED_EXCEPTION_CATEGORIES }.orEmpty(),
        permanent.toString(),
    ).joinToString(separator = "|")

    companion object {
        private const val PREFIX = "sync-issue-v1"
        // None of these contains the separator, so a stored category cannot shift field positions.
        private val ALLOWED_EXCEPTION_CATEGORIES = setOf(
            "Connection",
            "DNS",
            "I/O",
            "Invalid response",
            "TLS",
            "Timeout",
        )

        fun from(
            result: ApiResult.Failure,
            phase: RequestPhase,
            retryDelayMillis: Long?,
        ): SyncIssue = SyncIssue(
            phase = phase,
            statusCode = result.statusCode?.takeIf { it in 100..599 },
            retryDelayMillis = retryDelayMillis,
            exceptionCategory = result.exceptionCategory?.takeIf {
                it in ALLOWED_EXCEPTION_CATEGORIES
            },
            permanent = retryDelayMillis == null,
        )

        fun decode(value: String?): SyncIssue? {
            if (value == null) return null
            val parts = value.split('|')
            if (parts.size != 6 || parts[0] != PREFIX) return null

            val phase = runCatching { RequestPhase.valueOf(parts[1]) }.getOrNull() ?: return null
            val statusCode = parts[2].toIntOrNull()?.takeIf { it in 100..599 }
            // An empty field means absent, but a non-empty field that fails to parse or is out of
            // range, such as 42, rejects the whole string.
            if (statusCode == null && parts[2].isNotEmpty()) return null
            val retryDelayMillis = parts[3].toLongOrNull()?.takeIf { it >= 0L }
            if (retryDelayMillis == null && parts[3].isNotEmpty()) return null
            val exceptionCategory = parts[4].takeIf { value ->
                value.isNotEmpty()
            }?.takeIf { it in ALLOWED_EXCEPTION_CATEGORIES }
            if (exceptionCategory == null && parts[4].isNotEmpty()) return null
            // Only the exact strings true and false are accepted.
            val permanent = parts[5].toBooleanStrictOrNull() ?: return null
            return SyncIssue(
                phase = phase,
                statusCode = statusCode,
                retryDelayMillis = retryDelayMillis,
                exceptionCategory = exceptionCategory,
                permanent = permanent,
            )
        }
    }
}

internal fun syncIssueText(
    encoded: String?,
    permanentFailure: Boolean,
    detailed: Boolean,
): String? {
    if (encoded == null) return null
    val issue = SyncIssue.decode(encoded)
    // The caller's permanentFailure flag can force this headline even when the string does not
    // decode, and a failed decode still yields a headline.
    val headline = "Server rejected update".takeIf { issue?.permanent == true || permanentFailure }
        ?: "Retry scheduled"
    if (!detailed || issue == null) return headline

    val details = buildList {
        add("Phase: ${issue.phase.displayName}")
        issue.statusCode?.let { add("HTTP $it") }
        issue.retryDelayMillis?.let {
            // Rounded down with a floor of one second, so 1500 ms and 0 ms both show as Retry in
            // 1s.
            val seconds = TimeUnit.MILLISECONDS.toSeconds(it).coerceAtLeast(1L)
            add("Retry in ${seconds}s")
        }
        issue.exceptionCategory?.let { add("Exception: $it") }
    }
    return "$headline. ${details.joinToString(" · ")}"
}
