package com.elvidor.satellite_location_tracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.normalizeBaseUrl

private val Ink = Color(0xFF17221C)

@Composable
private fun SettingsScreen(
    state: TrackingUiState,
    onCaptureIntervalChanged: (String) -> Unit,
    onUploadIntervalChanged: (String) -> Unit,
    detailedDiagnostics: Boolean,
    onDetailedDiagnosticsChanged: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is a local draft, so typing does not save on each keystroke. Only the Save button
    // commits it, and a change to the saved baseUrl replaces any unsaved edits.
    var baseUrlInput by remember { mutableStateOf(baseUrl) }
    // Keep the edited value in sync when the saved base URL changes.
    LaunchedEffect(baseUrl) { baseUrlInput = baseUrl }
    // Blank input counts as valid and is passed to onBaseUrlChanged unchanged; any other input is
    // invalid when normalizeBaseUrl returns null, which disables Save.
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
        // The raw text and the parsed captureInterval are kept apart, so invalid text stays
        // visible while a null parse shows the error.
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
                    // A null supportingText removes the helper slot rather than leaving an empty
                    // line.
                    null
                },
            enabled = state.track?.status != TrackStatus.ACTIVE,
            isError = state.captureInterval == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // This mirrors the capture field: a null uploadInterval means the text did not parse, and
        // the field is locked during an active track.
        OutlinedTextField(
            value = state.uploadIntervalInput,
            onValueChange = onUploadIntervalChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Upload recorded locations every") },
            suffix = { Text("s") },
            supportingText =
                if (state.uploadInterval == null) {
                    { Text("Enter a valid number of seconds") }
                } else {
                    null
                },
            enabled = state.track?.status != TrackStatus.ACTIVE,
            isError = state.uploadInterval == null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth().clickable {
                    // Tapping anywhere in the row flips the same flag the Switch controls, giving
                    // a larger touch target.
                    onDetailedDiagnosticsChanged(!detailedDiagnostics)
                },
        ) {
            // weight(1f) gives the text the leftover width, so the Switch stays at the end and the
            // description wraps.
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
