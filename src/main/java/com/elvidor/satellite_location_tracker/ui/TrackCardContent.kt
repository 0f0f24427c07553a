/*
 * Lays out the body of one saved-track card inside a column. A title row shows the name, or the
 * creation time if there is no name, next to the status. Below it come the counts, the last-shared
 * time, optional viewer actions, and the rename and delete buttons. Rename passes the track to its
 * callback, while delete only stores the track in pendingDelete, so any confirmation happens
 * wherever that state is observed. Both buttons are disabled for the active track and while any
 * track has a deletion in progress.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary

@Composable
internal fun ColumnScope.TrackCardContent(
    track: TrackSummary,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
    onRenameTrack: (TrackSummary) -> Unit,
    state: HistoryUiState,
    pendingDelete: MutableState<TrackSummary?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unnamed tracks are titled with their creation time.
            Text(
                track.name.ifEmpty { track.createdAtEpochSeconds.asTime() },
                fontWeight = FontWeight.Bold,
            )
            Text(
                historyStatus(track),
                color = Color(0xFF526259),
            )
        }
        if (track.selected) {
            Text(
                "Current track",
                color = Color(0xFF2E6848),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The creation time gets its own line only when the title already shows the name, because
        // otherwise the title has shown it.
        if (track.name.isNotEmpty()) {
            Text(
                track.createdAtEpochSeconds.asTime(),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "${track.pointCount} points \u00b7 ${track.unsentCount} unsent",
        )
        Text(
            "Last shared ${track.lastUploadedAtEpochSeconds.asTime()}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Copying the property into a local value lets the null check smart-cast it, so the viewer
        // actions appear only once a URL exists.
        val viewUrl = track.viewUrl
        if (viewUrl != null) {
            ViewerActions(viewUrl, onOpenViewer, onShareViewer)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(
                onClick = { onRenameTrack(track) },
                enabled = track.status != TrackStatus.ACTIVE && state.deletingTrackId == null,
            ) {
                Text(if (track.name.isEmpty()) "Name" else "Rename")
            }
            TextButton(
                onClick = { pendingDelete.value = track },
                enabled = track.status != TrackStatus.ACTIVE && state.deletingTrackId == null,
            ) {
                // The label reads Deleting only on the card whose localId matches the deletion in
                // progress; other cards show a disabled Delete.
                Text(if (state.deletingTrackId == track.localId) "Deleting" else "Delete")
            }
        }
    }
}
