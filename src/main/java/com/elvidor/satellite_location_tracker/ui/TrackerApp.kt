package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val Ink = Color(0xFF17221C)
private val Paper = Color(0xFFF6F5EF)
private val Signal = Color(0xFFB8E35C)

/**
 * Tracking and history data arrive from the caller; this composable keeps only the tab choice and
 * dialog visibility.
 */
@Composable
fun TrackerApp(
    trackingState: TrackingUiState,
    historyState: HistoryUiState,
    onCaptureIntervalChanged: (String) -> Unit,
    onUploadIntervalChanged: (String) -> Unit,
    onRequestStart: () -> Unit,
    onStop: () -> Unit,
    onCreateNew: (String) -> Unit,
    onRenameTrack: (String, String) -> Unit = { _, _ -> },
    onRetryNow: () -> Unit = {},
    onSelectTrack: (String) -> Unit,
    onDeleteTrack: (String) -> Unit,
    onOpenViewer: (String) -> Unit,
    onShareViewer: (String) -> Unit,
    isPreciseLocationGranted: () -> Boolean,
    detailedDiagnostics: Boolean,
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChanged: (String) -> Unit,
) {
    // 0, 1 and 2 follow the order of the navigation items below and are read by trackerContent to
    // pick the tab. Plain remember, not rememberSaveable, so the tab and open dialogs reset to
    // defaults when the activity is recreated.
    val tabState = remember { mutableIntStateOf(0) }
    val explainPermission = remember { mutableStateOf(false) }
    val nameDialog = remember { mutableStateOf<NameDialogState?>(null) }

    MaterialTheme {
        Scaffold(
            containerColor = Paper,
            bottomBar = {
                NavigationBar(containerColor = Ink) {
                    NavigationBarItem(
                        selected = tabState.intValue == 0,
                        onClick = { tabState.intValue = 0 },
                        icon = { Text("◎") },
                        label = { Text("Tracker") },
                    )
                    NavigationBarItem(
                        selected = tabState.intValue == 1,
                        onClick = { tabState.intValue = 1 },
                        icon = { Text("≡") },
                        label = { Text("History") },
                    )
                    NavigationBarItem(
                        selected = tabState.intValue == 2,
                        onClick = { tabState.intValue = 2 },
                        icon = { Text("⚙") },
                        label = { Text("Settings") },
                    )
                }
            },
        ) { padding ->
            trackerContent(
                trackingState,
                isPreciseLocationGranted,
                onRequestStart,
                onStop,
                onCreateNew,
                onRenameTrack,
                onRetryNow,
                onOpenViewer,
                onShareViewer,
                detailedDiagnostics,
                historyState,
                onSelectTrack,
                onDeleteTrack,
                onCaptureIntervalChanged,
                onUploadIntervalChanged,
                onDetailedDiagnosticsChanged,
                baseUrl,
                onBaseUrlChanged,
                tabState,
                explainPermission,
                nameDialog,
                padding,
            )
        }

        // Drawn after the Scaffold so the dialog sits above it. The dialog's own callback runs
        // first, then the state is cleared, which removes the dialog.
        nameDialog.value?.let { dialog ->
            TrackNameDialog(
                dialog = dialog,
                onDismiss = { nameDialog.value = null },
                onConfirm = { name ->
                    dialog.onConfirm(name)
                    nameDialog.value = null
                },
            )
        }

        // Only a prompt shown before the system request: Continue closes it and then calls
        // onRequestStart, while Not now and outside dismissal close it without requesting
        // anything.
        if (explainPermission.value) {
            AlertDialog(
                onDismissRequest = { explainPermission.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        explainPermission.value = false
                        onRequestStart()
                    }) {
                        Text("Continue")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { explainPermission.value = false }) {
                        Text("Not now")
                    }
                },
                title = { Text("Allow background location") },
                text = { Text(PermissionExplanation) },
            )
        }
    }
}

@Composable
private fun TrackNameDialog(dialog: NameDialogState, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Keyed to nothing, so the typed text is seeded from initialName only when the dialog first
    // enters composition; swapping nameDialog to another non-null state while open keeps the old
    // text.
    val name = remember { mutableStateOf(dialog.initialName) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = canSubmitTrackName(name.value), onClick = { onConfirm(name.value) }) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text(dialog.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(dialog.body)
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Track name") },
                    singleLine = true,
                )
            }
        },
    )
}
