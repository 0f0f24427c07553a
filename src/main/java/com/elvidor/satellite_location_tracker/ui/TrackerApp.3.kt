package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import com.elvidor.satellite_location_tracker.data.local.RetrySource
import kotlinx.coroutines.delay

private val Ink = Color(0xFF17221C)

@Composable
private fun TrackingScreen(
    state: TrackingUiState,
    onStop: () -> Unit,
    onClose: () -> Unit,
    onRename: (String) -> Unit,
    onRetryNow: () -> Unit,
    onShareViewer: (String) -> Unit,
    onOpenViewer: (String) -> Unit,
) {
    // Current time, refreshed so the retry countdown keeps moving.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the retry deadline, so a new deadline restarts the loop and refreshes now at once
    // instead of up to a second late. The loop runs once a second until the screen leaves
    // composition, which cancels it.
    LaunchedEffect(state.nextAttemptAtEpochMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        LazyColumn(modifier = Modifier.padding(22.dp)) {
            item {
                TextButton(onClick = onClose) {
                    Text("Back")
                }
            }

            item {
                Text(
                    text = state.track.name,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
            }

            item {
                Text(
                    text = statusDetail(state),
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // The retry row exists only while a retry is active, so the list drops that item once
            // retrying ends.
            if (state.retryActive) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the countdown all the width the button does not use, so
                        // Retry now stays at the end of the row.
                        Text(
                            text = "Retrying in ${retryCountdown(state.nextAttemptAtEpochMillis, now)}",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Shown during every active retry, but clickable only when canRetryNow is
                        // true.
                        TextButton(onClick = onRetryNow, enabled = state.canRetryNow) {
                            Text("Retry now")
                        }
                    }

                    // Only a server-requested wait gets this note; other retry sources show the
                    // countdown alone.
                    if (state.retrySource == RetrySource.SERVER_RETRY_AFTER) {
                        Text(
                            text = "The server requested this wait.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            item {
                Column(modifier = Modifier.padding(top = 16.dp)) {
                    // Passes the current name, so the callback receives the name as shown.
                    TextButton(
                        onClick = { onRename(state.track.name) },
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Text("Rename")
                    }

                    StatRow("Elapsed", formatElapsed(state.elapsedMillis))
                    StatRow("Distance", formatDistance(state.distanceMeters))
                    StatRow("Stamps", state.savedPointCount.toString())
                    StatRow("Pending", state.pendingPointCount.toString())
                    StatRow("Location accuracy", state.locationAccuracyMeters.formatAccuracy())
                    Text(
                        text = state.lastSyncedText,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // Covers each viewer state, so adding a state to ViewerLinkUiState fails to
                    // compile until it is handled here.
                    when (val viewer = state.viewerState) {
                        ViewerLinkUiState.Pending -> Text(
                            text = "Preparing viewer link...",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        is ViewerLinkUiState.Ready -> ViewerActions(
                            url = viewer.href,
                            onOpenViewer = onOpenViewer,
                            onShareViewer = onShareViewer,
                        )
                        is ViewerLinkUiState.Unavailable -> Text(
                            text = viewer.message,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    TextButton(
                        onClick = onStop,
                        enabled = state.canStop,
                        modifier = Modifier.padding(top = 16.dp),
                    ) {
                        Text("Stop")
                    }
                }
            }
        }
    }
}

/**
 * Both buttons pass the same URL unchanged to their callbacks.
 */
@Composable
private fun ViewerActions(
    url: String,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        TextButton(onClick = { onOpenViewer(url) }) { Text("Open") }
        TextButton(onClick = { onShareViewer(url) }) { Text("Share") }
    }
}

/**
 * Matches the exact label text, so a renamed status label must be renamed here too. Any label not
 * listed, including an empty one, shows "Starting."
 */
private fun statusDetail(state: TrackingUiState): String =
    when (state.statusLabel) {
        "New" -> "Ready to begin."
        "Prepared" -> "Ready to record."
        "Tracking" -> "Location collection is active."
        "Stopped" -> "Collection is paused."
        "Waiting to sync" -> "Locations are saved locally."
        "Waiting for server" -> "Saved locally until a network is available."
        else -> "Starting."
    }

@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 on the label pushes the value to the right edge. Top alignment keeps the value
        // level with the first line of a label that wraps.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF526259),
        )
        // Keeps a long value from touching its label.
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            color = Ink,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
