package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.data.local.TrackSummary

internal val Ink = Color(0xFF17221C)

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
    var pendingDelete by remember { mutableStateOf<TrackSummary?>(null) }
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
            items(state.tracks, key = { it.localId }) { track ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(track.name, fontWeight = FontWeight.Bold)
                        Text(
                            "${track.pointCount} points / ${if (track.isOpen) "Open" else "Complete"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { onSelectTrack(track.localId) }) { Text("Open") }
                            // Open tracks only get Open; view, share, rename and delete need a
                            // completed track.
                            if (track.isComplete) {
                                TextButton(onClick = { onOpenViewer(track.localId) }) { Text("View") }
                                TextButton(onClick = { onShareViewer(track.localId) }) { Text("Share") }
                                TextButton(onClick = { onRenameTrack(track) }) { Text("Rename") }
                                TextButton(onClick = { pendingDelete = track }) {
                                    Text("Delete", color = MaterialTheme.colorScheme.error)
                                }
                            }
                            // The spinner appears only on the card whose localId matches the track
                            // being deleted.
                            if (state.deletingTrackId == track.localId) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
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
    pendingDelete?.let { track ->
        AlertDialog(
            onDismissRequest = { if (state.deletingTrackId == null) pendingDelete = null },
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
                    onClick = {
                        onDeleteTrack(track.localId)
                        pendingDelete = null
                    },
                    enabled = state.deletingTrackId == null,
                ) {
                    // The dialog text depends on serverTrackId: null means a device-only delete,
                    // otherwise the server track is deleted first.
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, enabled = state.deletingTrackId == null) {
                    Text("Cancel")
                }
            },
        )
    }
}
