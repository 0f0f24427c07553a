package com.elvidor.satellite_location_tracker.ui

/** State for a dialog that asks for a track name. */
private data class NameDialogState(
    val title: String,
    val initialName: String,
    val onConfirm: (String) -> Unit,
)
