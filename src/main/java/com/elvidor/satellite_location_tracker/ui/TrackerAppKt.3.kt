package com.elvidor.satellite_location_tracker.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import com.elvidor.satellite_location_tracker.data.local.sanitizeTrackName

// Deletes the track awaiting confirmation and closes the confirmation dialog.
private fun confirmDeleteTrack(
    onDeleteTrack: (Long) -> Unit,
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

private fun historyStatus(track: TrackSummary): String {
    // A track that already has a server id but is still DRAFT shows as "Prepared"; any other
    // status shows its name in capitalised form, e.g. DRAFT becomes "Draft".
    return if (track.serverTrackId != null && track.status == TrackStatus.DRAFT) {
        "Prepared"
    } else {
        track.status.name.lowercase().replaceFirstChar { it.uppercase() }
    }
}

@Composable
private fun TrackNameDialog(
    dialog: NameDialogState,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Keyed on dialog, so opening a different dialog resets the text to its initialName, while
    // typed text survives recomposition.
    var value by remember(dialog) { mutableStateOf(dialog.initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dialog.title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = sanitizeTrackName(it) },
                label = { Text("Name") },
                singleLine = true,
                supportingText = { Text("Letters and numbers only · ${value.length}/25") },
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value) }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
