/*
 * Builds the app's Compose interface: a scaffold whose three-item bottom bar switches between a
 * tracking screen, a history list and a settings form, with a track-name dialog and a permission
 * dialog drawn above it. TrackerApp owns the selected tab, the permission-explanation flag and the
 * pending name dialog as remembered state. It passes them to TrackerAppContent, whose callbacks
 * set that state, and the dialogs read it back and clear it when they close. Data comes in through
 * TrackingUiState, HistoryUiState and plain values, and every user action leaves through callback
 * parameters. The screens keep only dialog and text-field state of their own. Small pure helpers
 * format times, countdowns, status text and history labels.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.data.local.RetrySource
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import com.elvidor.satellite_location_tracker.data.local.isValidTrackName
import com.elvidor.satellite_location_tracker.data.normalizeBaseUrl
import com.elvidor.satellite_location_tracker.sync.syncIssueText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Background color of the scaffold.
 */
private val Paper = Color(0xFFF6F5EF)
/**
 * Accent color for the status label on the dark status card.
 */
private val Signal = Color(0xFFB8E35C)

/**
 * Body text of the explanation dialog in TrackerApp. The dialog appears before onRequestStart when
 * isPreciseLocationGranted returns false.
 */
internal const val PermissionExplanation =
    "Tracking records precise location fixes while it runs. Android asks for location access next."

/** A name may be saved when it follows the track-name rules: letters and digits, at most 25. */
internal fun canSubmitTrackName(name: String): Boolean = isValidTrackName(name)

/**
 * Short tag naming where a retry delay came from, used by the countdown row and by statusDetail.
 * For example, SERVER_RETRY_AFTER gives "Server retry in 5s". The when has no else branch, so a
 * new RetrySource value will not compile until it gets a label here.
 */
internal val RetrySource.label: String
    get() = when (this) {
        RetrySource.LOCAL_BACKOFF -> "Backoff"
        RetrySource.SERVER_RETRY_AFTER -> "Server"
    }

/**
 * Root composable that takes only state and callbacks. onRenameTrack and onRetryNow default to
 * no-ops, so callers without those actions may omit them. The three state holders are created here
 * rather than in a screen. That way the dialogs, drawn after the Scaffold, appear over every tab
 * and stay open across tab switches.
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
    // 0, 1 and 2 follow the order of the navigation items below and are read by TrackerAppContent
    // to pick the tab. Plain remember, not rememberSaveable, so the tab and open dialogs reset to
    // defaults when the activity is recreated.
    val tabState = remember { mutableIntStateOf(0) }
    // True while the permission explanation is shown. The tracking tab's start action in
    // TrackerAppContent sets it, and either dialog button or a dismissal clears it.
    val explainPermission = remember { mutableStateOf(false) }
    // Non-null while the name dialog is open. The held NameDialogState carries the title, the
    // initial text and the action to run on save.
    val nameDialog = remember { mutableStateOf<NameDialogState?>(null) }

    MaterialTheme {
        Scaffold(
            containerColor = Paper,
            bottomBar = {
                NavigationBar(containerColor = Ink) {
                    // Selecting an item only writes its index. The screen swap happens in
                    // TrackerAppContent on the next recomposition.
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
            TrackerAppContent(
                padding,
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
            )
        }

        // Drawn only while nameDialog holds a value. On save, the stored action runs first with
        // the typed name, and then the state is cleared. Cancel or an outside dismissal clears it
        // without calling the action.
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

        // Continue closes the dialog and then calls onRequestStart. "Not now" and an outside
        // dismissal only close it, so tracking does not start.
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

/**
 * Edit dialog for a track name. The field starts from initialName, and Save is enabled only while
 * canSubmitTrackName accepts the current text, so onConfirm only ever receives names that pass
 * that check.
 */
@Composable
private fun TrackNameDialog(dialog: NameDialogState, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Plain remember with no key: the typed text starts from initialName when the dialog enters
    // composition and is kept across recompositions until nameDialog is cleared.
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

/**
 * Tracking tab, laid out as a LazyColumn. It only reads state and forwards clicks. Whether each
 * button is shown or enabled comes from the can* flags on TrackingUiState.
 */
@Composable
internal fun TrackingScreen(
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
    // Current time used by the retry countdown. Only the effect below refreshes it, so without a
    // pending retry it keeps the time of the first composition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Tick the clock every second while a retry is pending so the countdown updates.
    LaunchedEffect(state.nextAttemptAtEpochMillis) {
        // Keyed on the deadline, so a new deadline cancels this loop and starts another. When the
        // deadline is null, the loop body never runs and now is left unchanged.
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
                    // statusLabel is shown as it is; statusDetail turns the same label into a
                    // sentence.
                    Text(
                        state.statusLabel,
                        color = Signal,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // The network line appears only when network.label is non-null.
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
            // Only one of Stop and Start is shown, and canStop wins. Start can still appear
            // disabled when canStart is false.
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
        // The Open/Share row appears only when the current track has a viewer URL.
        state.track?.viewUrl?.let { viewerUrl ->
            item { ViewerActions(viewerUrl, onOpenViewer, onShareViewer) }
        }
        // The countdown row needs both a retry source and a deadline; either one alone shows
        // nothing here. statusDetail checks the same pair.
        if (state.retrySource != null && state.nextAttemptAtEpochMillis != null) {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Example: source SERVER_RETRY_AFTER with a deadline 65,500 ms after now gives
                    // "Server retry in 1m 6s".
                    Text(
                        "${state.retrySource.label} retry in ${retryCountdown(state.nextAttemptAtEpochMillis, now)}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Clickable only when canRetryNow is true.
                    OutlinedButton(onClick = onRetryNow, enabled = state.canRetryNow) { Text("Retry now") }
                }
                // Only a server-requested wait gets this note.
                if (state.retrySource == RetrySource.SERVER_RETRY_AFTER) {
                    Text(
                        text = "The server requested this wait.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The rename row needs both a track and canRename. An empty name shows "Unnamed track"
        // with a "Name" button instead of "Rename".
        if (state.track != null && state.canRename) {
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        state.track.name.ifEmpty { "Unnamed track" },
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // TrackerAppContent ignores the name passed here. It reads the track again
                    // from trackingState to build the dialog.
                    TextButton(onClick = { onRename(state.track.name) }) {
                        Text(if (state.track.name.isEmpty()) "Name" else "Rename")
                    }
                }
            }
        }
        // Error text row, shown only when message is non-null.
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
                    // asTime turns a null timestamp into "Never". With no track, every stat is
                    // null, so Queued falls back to "0".
                    StatRow("Last captured", state.track?.lastCapturedAtEpochSeconds.asTime())
                    HorizontalDivider()
                    StatRow("Last shared", state.track?.lastUploadedAtEpochSeconds.asTime())
                    HorizontalDivider()
                    StatRow("Queued", state.track?.unsentCount?.toString() ?: "0")
                    // syncIssueText decides whether any issue line appears, and a null result
                    // hides it. The failure flag is compared with true so that a missing track
                    // counts as false.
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
        // Only asks TrackerAppContent to open the create dialog; nothing is created until that
        // dialog's Save.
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
            // Spacing after the last item so it is not flush with the bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Formats epoch seconds in the device's default time zone with the pattern MMM d, h:mm a. For
 * example, 0 in a UTC zone and an English locale gives "Jan 1, 12:00 AM", and null gives "Never".
 * No locale is passed, so month names and the AM/PM marker follow the default locale.
 */
fun Long?.asTime(): String =
    this?.let {
        Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
    } ?: "Never"


/**
 * Right-aligned Open and Share buttons; both pass the same url to their callbacks.
 */
@Composable
internal fun ViewerActions(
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
 * Order matters. A scheduled retry outranks the network check, which outranks the status label.
 * The label branch matches the exact label text, so a renamed status label must be renamed here
 * too. Any label not listed, including an empty one, shows "Starting."
 */
private fun statusDetail(state: TrackingUiState): String = when {
    // Example: source LOCAL_BACKOFF with a deadline gives "Waiting for Backoff before retrying."
    // even while offline, because this branch is checked first.
    state.retrySource != null && state.nextAttemptAtEpochMillis != null ->
        "Waiting for ${state.retrySource.label} before retrying."
    !state.network.connected ->
        "Offline. New locations keep saving and will be sent automatically later."
    else -> when (state.statusLabel) {
        "New" -> "Ready to begin."
        "Prepared" -> "Ready to record."
        "Tracking" -> "Location collection is active."
        "Stopped" -> "Collection is paused."
        "Waiting to sync" -> "Locations are saved locally."
        "Waiting for server" -> "Saved locally until a network is available."
        else -> "Starting."
    }
}

/**
 * One label/value line of the stats card. The value has no weight, so it is measured at full width
 * first. The weighted label takes the remaining width and wraps when space is short.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color(0xFF526259),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = value,
            color = Ink,
            fontWeight = FontWeight.SemiBold,
        )
    }
}


/**
 * Settings form. The server URL is edited in a local draft and sent through onBaseUrlChanged only
 * on Save. The interval fields send every keystroke straight to their callbacks and show whatever
 * text the state holds.
 */
@Composable
internal fun SettingsScreen(
    state: TrackingUiState,
    onCaptureIntervalChanged: (String) -> Unit,
    onUploadIntervalChanged: (String) -> Unit,
    detailedDiagnostics: Boolean,
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local draft of the URL. It is remembered once, so later changes to baseUrl reach it only
    // through the effect below, which overwrites any unsaved edit.
    var baseUrlInput by remember { mutableStateOf(baseUrl) }
    // Keep the edited value in sync when the saved base URL changes.
    LaunchedEffect(baseUrl) { baseUrlInput = baseUrl }
    // Blank counts as valid so it can be saved; any other text must be accepted by
    // normalizeBaseUrl. Both the field's error state and the Save button's enabled flag follow
    // this value.
    val validBaseUrl = baseUrlInput.isBlank() || normalizeBaseUrl(baseUrlInput) != null
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Settings",
            style = MaterialTheme.typography.headlineLarge,
            color = Ink,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = baseUrlInput,
            onValueChange = { baseUrlInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tracker server base URL") },
            isError = !validBaseUrl,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            supportingText = {
                Text(
                    if (validBaseUrl) {
                        "HTTP(S) URL \u00b7 Blank resets to https://tracker.example"
                    } else {
                        "Enter a valid HTTP(S) URL"
                    }
                )
            },
        )
        Button(
            onClick = { onBaseUrlChanged(baseUrlInput) },
            modifier = Modifier.fillMaxWidth(),
            enabled = validBaseUrl,
        ) {
            Text("Save server URL")
        }
        // A null captureInterval marks the typed text as unusable, and the field then shows an
        // error and a hint. Editing is allowed when there is no track or when its status is
        // anything other than ACTIVE.
        OutlinedTextField(
            value = state.captureIntervalInput,
            onValueChange = onCaptureIntervalChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Location check every") },
            suffix = { Text("s") },
            supportingText =
                if (state.captureInterval == null) {
                    { Text("Enter a valid number of seconds") }
                } else {
                    null
                },
            enabled = state.track?.status != TrackStatus.ACTIVE,
            isError = state.captureInterval == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Same pattern as the capture field, in minutes, using uploadIntervalInput and
        // uploadInterval.
        OutlinedTextField(
            value = state.uploadIntervalInput,
            onValueChange = onUploadIntervalChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Upload recorded locations every") },
            suffix = { Text("min") },
            supportingText =
                if (state.uploadInterval == null) {
                    { Text("Enter a valid number of minutes") }
                } else {
                    null
                },
            enabled = state.track?.status != TrackStatus.ACTIVE,
            isError = state.uploadInterval == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Tapping anywhere on the row toggles the setting through
        // notifyDetailedDiagnosticsChanged, and the Switch toggles it directly. Both send the
        // inverse of the current value. The switch moves only after the caller passes the new
        // value back in.
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth().clickable {
                    notifyDetailedDiagnosticsChanged(onDetailedDiagnosticsChanged, detailedDiagnostics)
                },
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Detailed diagnostics", fontWeight = FontWeight.Bold)
                Text(
                    "Show sanitized request phase, HTTP status, retry timing, and error category.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(16.dp))
            Switch(
                checked = detailedDiagnostics,
                onCheckedChange = onDetailedDiagnosticsChanged,
            )
        }
        Text(
            "Private shared track links, location, and secrets are always hidden from diagnostics.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF526259),
        )
    }
}

/**
 * Dark color used for the navigation bar, the status card and heading text.
 */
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
        // Start opens the explanation dialog only when shouldExplainPreciseLocation says so;
        // otherwise onRequestStart runs at once. Permission is checked at click time, not at
        // composition. Create opens an empty dialog bound to onCreateNew. Rename captures the
        // current track's localId when clicked, so the save acts on that track even if the current
        // track changes while the dialog is open.
        0 -> TrackingScreen(
            state = trackingState,
            onStart = {
                if (shouldExplainPreciseLocation(isPreciseLocationGranted())) {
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

        // Choosing a track in history calls onSelectTrack and then switches to the tracking tab.
        // Rename here uses the tapped TrackSummary rather than the current track.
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
 * True exactly when permission is not granted. For example, false yields true, so Start shows the
 * explanation first.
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
    // Track waiting for delete confirmation; a non-null value opens the dialog below.
    // TrackItemContent is also given this holder.
    val pendingDelete = remember { mutableStateOf<TrackSummary?>(null) }
    // The value returned here is called as trackItemContent(this, index) for each row of the list
    // below.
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
        // The diagnostic line needs both the detailed-diagnostics setting and a non-null
        // diagnostic.
        if (detailedDiagnostics) {
            state.diagnostic?.let { diagnostic ->
                Text(
                    diagnostic,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF8A5700),
                )
            }
        }
        // The empty-state text sits above the list, and the list is still composed with its
        // trailing heading item.
        if (state.tracks.isEmpty()) Text("Tracks will appear here after local setup.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The key lambda casts each entry to TrackSummary and uses its localId.
            items(
                count = state.tracks.size,
                key = ItemKeyAt({ (it as TrackSummary).localId }, state.tracks),
                contentType = ItemContentTypeAt(NullContentType, state.tracks),
            ) { index -> trackItemContent(this, index) }
            item {
                Text(
                    "Server Uploads",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    // While any delete is in progress (deletingTrackId is non-null), Delete and Cancel are
    // disabled and outside taps are ignored. The wording depends on whether the track has a
    // serverTrackId.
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
                    Text("Delete")
                }
            },
            dismissButton = { CancelDeleteButton(state, pendingDelete) },
        )
    }
}


// Deletes the track awaiting confirmation and closes the confirmation dialog.
private fun confirmDeleteTrack(
    onDeleteTrack: (String) -> Unit,
    track: TrackSummary,
    pendingDelete: MutableState<TrackSummary?>,
) {
    // The callback runs before the dialog state is cleared. track is the value the dialog
    // captured, so the confirmed track is the one deleted.
    onDeleteTrack(track.localId)
    pendingDelete.value = null
}

@Composable
private fun CancelDeleteButton(
    state: HistoryUiState,
    pendingDelete: MutableState<TrackSummary?>,
) {
    // Same lock as the Delete button: disabled while any delete is in progress.
    TextButton(
        onClick = { pendingDelete.value = null },
        enabled = state.deletingTrackId == null,
        content = { Text("Cancel") },
    )
}

/**
 * Label for a track in history. A DRAFT that already has a serverTrackId shows "Prepared". Any
 * other status shows its enum name with only the first letter capitalized: ACTIVE gives "Active",
 * and a DRAFT without a server id gives "Draft".
 */
internal fun historyStatus(track: TrackSummary): String {
    return if (track.serverTrackId != null && track.status == TrackStatus.DRAFT) {
        "Prepared"
    } else {
        track.status.name.lowercase().replaceFirstChar { it.uppercase() }
    }
}

/**
 * Sends the inverse of the current value; for example, true sends false. The setting changes only
 * if the caller stores it.
 */
internal fun notifyDetailedDiagnosticsChanged(
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    detailedDiagnostics: Boolean
) {
    onDetailedDiagnosticsChanged(!detailedDiagnostics)
}

/**
 * Formats the time left until deadline, both values in epoch milliseconds. A past deadline counts
 * as zero and prints "0s", and minutes appear only from 60 seconds up. Examples: a gap of 1 ms
 * rounds up to "1s", and 120,000 ms gives "2m 0s".
 */
internal fun retryCountdown(deadline: Long, now: Long): String {
    // Remaining milliseconds rounded up to whole seconds
    val totalSeconds = ((deadline - now).coerceAtLeast(0L) + 999L) / 1000L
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
