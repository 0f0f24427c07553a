package com.elvidor.satellite_location_tracker.ui

import com.elvidor.satellite_location_tracker.data.local.MAX_TRACK_NAME_LENGTH

/** State for a dialog that asks for a track name. */
internal data class NameDialogState(
    val title: String,
    val initialName: String,
    val onConfirm: (String) -> Unit,
) {
    val body: String get() = "Letters and numbers only, up to $MAX_TRACK_NAME_LENGTH characters."
}
