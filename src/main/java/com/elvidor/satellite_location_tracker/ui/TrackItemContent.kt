/*
 * Renders one row of a lazy history list as a clickable card for a track summary and hands the
 * card body to TrackCardContent. The list, UI state and callbacks are captured once in the
 * constructor, and invoke is then called with an item index for each row.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary

internal class TrackItemContent(
    private val items: List<TrackSummary>,
    private val state: HistoryUiState,
    private val onSelectTrack: (TrackSummary) -> Unit,
    private val onOpenViewer: (String) -> Unit,
    private val onShareViewer: (String) -> Unit,
    private val onRenameTrack: (TrackSummary) -> Unit,
    private val pendingDelete: MutableState<TrackSummary?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws IndexOutOfBoundsException.
        val summary = items[index]
        // Keyed on the callback and summary, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onSelectTrack, summary) { { onSelectTrack(summary) } }
        // Clicks are disabled while the track is ACTIVE or while its localId equals
        // state.deletingTrackId, and selected tracks get a tinted background instead of white.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = summary.status != TrackStatus.ACTIVE && state.deletingTrackId != summary.localId,
                    onClick = onClick
                ),
            colors = CardDefaults.cardColors(
                containerColor = if (summary.selected) Color(0xFFE5ECCF) else Color.White
            )
        ) {
            // The shared pendingDelete state is passed through, so the card content can read and
            // set it.
            TrackCardContent(
                track = summary,
                onOpenViewer = onOpenViewer,
                onShareViewer = onShareViewer,
                onRenameTrack = onRenameTrack,
                state = state,
                pendingDelete = pendingDelete
            )
        }
    }
}
