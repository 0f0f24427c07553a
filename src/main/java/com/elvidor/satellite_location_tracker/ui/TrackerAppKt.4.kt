package com.elvidor.satellite_location_tracker.ui

import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private fun notifyBaseUrlChanged(onBaseUrlChanged: (String) -> Unit, baseUrlInput: MutableState<String>) {
    onBaseUrlChanged(baseUrlInput.value)
}

private fun notifyDetailedDiagnosticsChanged(
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    detailedDiagnostics: Boolean
) {
    // Sends the flipped value, so the callback gets the new state.
    onDetailedDiagnosticsChanged(!detailedDiagnostics)
}

internal fun Long?.asTime(): String {
    if (this == null) return "Not yet"
    val formatter = DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault())
    // The receiver is epoch seconds, not milliseconds, and is shown in the device's zone.
    return formatter.format(Instant.ofEpochSecond(this))
}

private fun retryCountdown(deadline: Long, now: Long): String {
    // Remaining milliseconds rounded up to whole seconds
    val totalSeconds = ((deadline - now).coerceAtLeast(0L) + 999L) / 1000L
    // For example, 61001 ms left rounds up to 62 s and shows "1m 2s". A deadline already passed
    // shows "0s".
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return buildString {
        if (minutes > 0) {
            append(minutes)
            append("m ")
        }
        append(seconds)
        append("s")
    }
}
