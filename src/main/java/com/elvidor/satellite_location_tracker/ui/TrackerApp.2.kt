package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.sync.syncIssueText
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val Ink = Color(0xFF17221C)
private val Signal = Color(0xFFB8E35C)

@Composable
private fun TrackingScreen(
    state: TrackingUiState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onCreateNew: () -> Unit,
    onRename: (String) -> Unit,
    onRetryNow: () -> Unit,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
    detailedDiagnostics: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only the retry countdown reads this, so it is refreshed only while a retry is pending.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Tick the clock every second while a retry is pending so the countdown updates.
    LaunchedEffect(state.nextAttemptAtEpochMillis) {
        // The block keeps the state it was launched with, so this condition does not change during
        // a run. Ticking stops when the key changes and the effect is cancelled and relaunched. A
        // null key means no ticking starts.
        while (state.nextAttemptAtEpochMillis != null) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                "Satellite Location Tracker",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        item {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Ink),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        state.statusLabel,
                        color = Signal,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    state.network.label?.let { Text(it, color = Color.White) }
                    Text(
                        statusDetail(state),
                        color = Color(0xFFD8E0DA),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        item {
            // Stop takes the place of Start rather than appearing beside it. Start stays visible
            // but may be disabled.
            if (state.canStop) {
                Button(onClick = onStop, modifier = Modifier.fillMaxWidth()) { Text("Stop") }
            } else {
                Button(
                    onClick = onStart,
                    enabled = state.canStart,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Start tracking")
                }
            }
        }
        state.track?.viewUrl?.let { viewerUrl ->
            item { ViewerActions(viewerUrl, onOpenViewer, onShareViewer) }
        }
        // The countdown row needs both values. The label comes from the source and the seconds
        // from the deadline.
        if (state.retrySource != null && state.nextAttemptAtEpochMillis != null) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Rounds up to whole seconds so any time left shows at least 1s: 1,500 ms
                    // gives (1,500 + 999) / 1,000 = 2, and 1 ms gives 1. Once the deadline has
                    // passed, the result can go negative (-2,000 ms gives -1), so it is clamped to
                    // 0.
                    val remaining =
                        ((state.nextAttemptAtEpochMillis - now + 999) / 1_000).coerceAtLeast(
                            0
                        )
                    Text(
                        "${state.retrySource.label} retry in ${remaining}s",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedButton(onClick = onRetryNow) { Text("Retry now") }
                }
            }
        }
        if (state.track != null && state.canRename) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        state.track.name.ifEmpty { "Unnamed track" },
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The current name is passed so the rename flow can start from it. An empty
                    // name makes this a first naming, labelled "Name".
                    TextButton(onClick = { onRename(state.track.name) }) {
                        Text(if (state.track.name.isEmpty()) "Name" else "Rename")
                    }
                }
            }
        }
        state.message?.let {
            item {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        item {
            Card(Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )) {
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    StatRow("Last captured", state.track?.lastCapturedAtEpochSeconds.asTime())
                    HorizontalDivider()
                    StatRow("Last shared", state.track?.lastUploadedAtEpochSeconds.asTime())
                    HorizontalDivider()
                    // With no track yet, zero is shown rather than a blank.
                    StatRow("Queued", state.track?.unsentCount?.toString() ?: "0")
                    // A null result from syncIssueText means there is nothing to report, so no
                    // warning text is added.
                    syncIssueText(
                        state.track?.syncError,
                        state.track?.permanentSyncFailure == true,
                        detailedDiagnostics,
                    )?.let {
                        Text(
                            it,
                            color = Color(0xFF8A5700),
                            modifier = Modifier.padding(vertical = 12.dp),
                        )
                    }
                }
            }
        }
        item {
            TextButton(
                onClick = onCreateNew,
                enabled = state.canCreateNew,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Create a separate map/track")
            }
        }
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(value)
    }
}

/**
 * Order matters. A scheduled retry outranks the plain network checks, so a restored network during
 * a retry reads as flushing, not "retrying shortly". Moving the network branches above would
 * change that text.
 */
private fun statusDetail(state: TrackingUiState): String = when {
    state.retryScheduled &&
            state.network == NetworkStatus.Restored -> "Flushing saved locations now."

    state.retryScheduled -> "Waiting for ${state.retrySource?.label ?: "the network"} before retrying."

    state.network == NetworkStatus.Restored -> "Connection restored. Retrying pending data shortly."
    state.network == NetworkStatus.Offline ->
        "Offline. New locations keep saving and will be sent automatically later."

    state.canStop -> "Recording locations and flushing them automatically."
    state.canStart -> "No tracking service is required for this state."
    else -> "Tracking activity: ${state.trackingState.name.lowercase()}"
}

/**
 * The value is epoch seconds, not millis. It is shown in the device's time zone as an abbreviated
 * month, day and 12-hour time. Null means nothing has happened yet and reads "Never".
 */
fun Long?.asTime(): String =
    this?.let {
        Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
    } ?: "Never"
