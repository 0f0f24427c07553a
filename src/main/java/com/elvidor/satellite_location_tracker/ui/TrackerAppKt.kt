package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary

internal val Ink = Color(0xFF17221C)

// Content of the app's main scaffold: the tab switch between tracking, history and settings, and
// the callbacks that open the name dialog and the permission explanation.
@Composable
internal fun TrackerAppContent(
    padding: PaddingValues,
    trackingState: TrackingUiState,
    isPreciseLocationGranted: () -> Boolean,
    onRequestStart: () -> Unit,
    onStop: () -> Unit,
    onCreateNew: (String) -> Unit,
    onRenameTrack: (String, String) -> Unit,
    onRetryNow: () -> Unit,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
    detailedDiagnostics: Boolean,
    historyState: HistoryUiState,
    onSelectTrack: (String) -> Unit,
    onDeleteTrack: (String) -> Unit,
    onCaptureIntervalChanged: (String) -> Unit,
    onUploadIntervalChanged: (String) -> Unit,
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChanged: (String) -> Unit,
    tab: MutableIntState,
    explainPermission: MutableState<Boolean>,
    nameDialog: MutableState<NameDialogState?>,
) {
    // 0 = tracking, 1 = history, anything else = settings
    when (tab.intValue) {
        // The rename callback ignores its argument and uses the track in trackingState. When no
        // track is loaded, no dialog opens.
        0 -> TrackingScreen(
            state = trackingState,
            onStart = {
                if (shouldExplainPreciseLocation(isPreciseLocationGranted())) {
                    // Start is not requested on this path. Setting the flag only shows the
                    // explanation, so tracking does not begin while precise location is missing.
                    explainPermission.value = true
                } else {
                    onRequestStart()
                }
            },
            onStop = onStop,
            onCreateNew = { nameDialog.value = NameDialogState("Create new track", "", onCreateNew) },
            onRename = { _ ->
                trackingState.track?.let { track ->
                    nameDialog.value = NameDialogState("Name track", track.name) { onRenameTrack(track.localId, it) }
                }
            },
            onRetryNow = onRetryNow,
            onOpenViewer = onOpenViewer,
            onShareViewer = onShareViewer,
            detailedDiagnostics = detailedDiagnostics,
            modifier = Modifier.padding(padding),
        )

        // Selecting a track calls onSelectTrack first and then switches to tab 0, so the tracking
        // screen opens on the chosen track. Deleting a track leaves the tab unchanged.
        1 -> HistoryScreen(
            state = historyState,
            onSelectTrack = {
                onSelectTrack(it)
                tab.intValue = 0
            },
            onDeleteTrack = onDeleteTrack,
            onRenameTrack = { track ->
                nameDialog.value = NameDialogState("Rename track", track.name) { onRenameTrack(track.localId, it) }
            },
            onOpenViewer = onOpenViewer,
            onShareViewer = onShareViewer,
            detailedDiagnostics = detailedDiagnostics,
            modifier = Modifier.padding(padding),
        )

        else -> SettingsScreen(
            state = trackingState,
            onCaptureIntervalChanged = onCaptureIntervalChanged,
            onUploadIntervalChanged = onUploadIntervalChanged,
            detailedDiagnostics = detailedDiagnostics,
            onDetailedDiagnosticsChanged = onDetailedDiagnosticsChanged,
            baseUrl = baseUrl,
            onBaseUrlChanged = onBaseUrlChanged,
            modifier = Modifier.padding(padding),
        )
    }
}

/**
 * Returns true exactly when the permission is not granted, so a granted permission always goes
 * straight to onRequestStart.
 */
fun shouldExplainPreciseLocation(permissionGranted: Boolean): Boolean = !permissionGranted


// History screen: the track list, the status and diagnostic texts, and the delete confirmation dialog.
@Composable
private fun HistoryScreen(
    state: HistoryUiState,
    onSelectTrack: (String) -> Unit,
    onDeleteTrack: (String) -> Unit,
    onRenameTrack: (TrackSummary) -> Unit,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
    detailedDiagnostics: Boolean,
    modifier: Modifier = Modifier,
) {
    // Track awaiting delete confirmation; null means no dialog. Plain remember, so a configuration
    // change drops the pending choice.
    val pendingDelete = remember { mutableStateOf<TrackSummary?>(null) }
    val trackItemContent = TrackItemContent(
        state.tracks,
        state,
        onSelectTrack = { onSelectTrack(it.localId) },
        onOpenViewer = onOpenViewer,
        onShareViewer = onShareViewer,
        onRenameTrack = onRenameTrack,
        pendingDelete = pendingDelete,
    )
    Column(modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(24.dp))
        Text("History", style = MaterialTheme.typography.headlineLarge, color = Ink, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The error message always shows; the diagnostic text only when detailed diagnostics are
        // on.
        if (detailedDiagnostics) {
            state.diagnostic?.let { diagnostic ->
                Text(
                    diagnostic,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF8A5700),
                )
            }
        }
        // The placeholder sits outside the list, above the always-present header.
        if (state.tracks.isEmpty()) Text("Tracks will appear here after local setup.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by localId keeps each card's state with its track when the list changes; two
            // tracks with the same localId would make LazyColumn throw.
            items(
                count = state.tracks.size,
                key = ItemKeyAt({ (it as TrackSummary).localId }, state.tracks),
                contentType = ItemContentTypeAt(NullContentType, state.tracks),
            ) { index -> trackItemContent(this, index) }
            // This header is the last list item and is always rendered, even when there are no
            // tracks.
            item {
                Text(
                    "Server Uploads",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    // While any delete is running (deletingTrackId non-null), outside taps are ignored and both
    // buttons are disabled, so the dialog stays up until that delete ends. Confirming clears
    // pendingDelete at once, closing the dialog before the delete finishes.
    pendingDelete.value?.let { track ->
        AlertDialog(
            onDismissRequest = { if (state.deletingTrackId == null) pendingDelete.value = null },
            title = { Text("Delete track?") },
            text = {
                Text(
                    if (track.serverTrackId == null) {
                        "This removes the track and all of its saved points from this device."
                    } else {
                        "This permanently deletes the shared server track, then removes the track and all saved points from this device. Failed requests keep all local data."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmDeleteTrack(onDeleteTrack, track, pendingDelete) },
                    enabled = state.deletingTrackId == null,
                ) {
                    // The dialog text depends on serverTrackId: null means a device-only delete,
                    // otherwise the server track is deleted first.
                    Text("Delete")
                }
            },
            dismissButton = { historyDeleteButton(state, pendingDelete) },
        )
    }
}


// Deletes the track awaiting confirmation and closes the confirmation dialog.
private fun confirmDeleteTrack(
    onDeleteTrack: (String) -> Unit,
    track: TrackSummary,
    pendingDelete: MutableState<TrackSummary?>,
) {
    // Uses the passed track rather than pendingDelete, so clearing the state next cannot lose the
    // id.
    onDeleteTrack(track.localId)
    pendingDelete.value = null
}

@Composable
private fun historyDeleteButton(
    state: HistoryUiState,
    pendingDelete: MutableState<TrackSummary?>,
) {
    // Disabled while any track is being deleted, so the confirmation cannot be dismissed
    // mid-delete.
    TextButton(
        onClick = { pendingDelete.value = null },
        enabled = state.deletingTrackId == null,
        content = { Text("Cancel") },
    )
}

internal fun historyStatus(track: TrackSummary): String {
    // A track that already has a server id but is still DRAFT shows as "Prepared"; any other
    // status shows its name in capitalised form, e.g. DRAFT becomes "Draft".
    return if (track.serverTrackId != null && track.status == TrackStatus.DRAFT) {
        "Prepared"
    } else {
        track.status.name.lowercase().replaceFirstChar { it.uppercase() }
    }
}

internal fun notifyDetailedDiagnosticsChanged(
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    detailedDiagnostics: Boolean
) {
    // Sends the flipped value, so the callback gets the new state.
    onDetailedDiagnosticsChanged(!detailedDiagnostics)
}

internal fun retryCountdown(deadline: Long, now: Long): String {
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
