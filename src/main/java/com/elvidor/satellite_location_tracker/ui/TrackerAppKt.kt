package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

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
    onOpenViewer: (Long) -> Unit,
    onShareViewer: (Long) -> Unit,
    detailedDiagnostics: Boolean,
    historyState: HistoryUiState,
    onSelectTrack: (String) -> Unit,
    onDeleteTrack: (Long) -> Unit,
    onCaptureIntervalChanged: (Int) -> Unit,
    onUploadIntervalChanged: (Int) -> Unit,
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
            onRequestStart = {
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
            onSelect = {
                onSelectTrack(it)
                tab.intValue = 0
            },
            onDelete = onDeleteTrack,
            onRename = { track ->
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
