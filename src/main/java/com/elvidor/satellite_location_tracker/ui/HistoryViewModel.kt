/*
 * Combines the repository's stream of saved tracks with three local flows into one HistoryUiState
 * stream for the history screen. Select and rename launch repository calls in the ViewModel scope,
 * and a successful rename asks the container, if one was given, for an immediate sync. Delete
 * admits one request at a time: it records the track id, clears old feedback, maps the
 * repository's outcome to a user message, and then releases the id whatever happens.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvidor.satellite_location_tracker.AppContainer
import com.elvidor.satellite_location_tracker.data.TrackDeletionResult
import com.elvidor.satellite_location_tracker.data.Tracks

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Exposes the saved track history and its select, rename and delete actions. */
class HistoryViewModel(
    private val repository: Tracks,
    private val container: AppContainer? = null,
) : ViewModel() {
    /**
     * Non-null while a delete is running; delete uses it as a gate, and the screen reads it as
     * deletingTrackId.
     */
    private val deletingTrackId = MutableStateFlow<String?>(null)
    private val message = MutableStateFlow<String?>(null)
    private val diagnostic = MutableStateFlow<String?>(null)

    /**
     * Eagerly starts collecting when the ViewModel is built, so the empty default state shows only
     * until all four sources have emitted once.
     */
    val state: StateFlow<HistoryUiState> = combine(
        repository.observeAll(),
        deletingTrackId,
        message,
        diagnostic,
    ) { tracks, deletingId, currentMessage, currentDiagnostic ->
        HistoryUiState(tracks, deletingId, currentMessage, currentDiagnostic)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HistoryUiState())

    fun select(localId: String) = viewModelScope.launch { repository.select(localId) }
    fun rename(localId: String, name: String) = viewModelScope.launch {
        val renameResult = runCatching { repository.rename(localId, name) }
        if (renameResult.isSuccess) container?.requestImmediateSync()
        if (renameResult.isFailure) { message.value = "Unable to rename track. Try again." }
    }
    fun delete(localId: String) {
        // A second delete while one is pending is dropped, even when it is for a different track.
        if (deletingTrackId.value != null) return
        deletingTrackId.value = localId
        message.value = null
        diagnostic.value = null
        viewModelScope.launch {
            try {
                when (val result = repository.delete(localId)) {
                    TrackDeletionResult.Deleted -> Unit
                    TrackDeletionResult.ActiveTrack -> {
                        message.value = "Stop tracking before deleting this track."
                    }
                    TrackDeletionResult.InProgress -> {
                        message.value = "Track deletion is already in progress."
                    }
                    is TrackDeletionResult.Failed -> {
                        // A retryable failure points at the connection. Otherwise, a diagnostic
                        // beginning with "Delete setup" reads as unavailable, and anything else
                        // reads as a server refusal.
                        message.value = if (result.retryable) {
                            "Could not delete track. Check your connection and try again."
                        } else if (result.diagnostic.startsWith("Delete setup")) {
                            "Track deletion is unavailable. Track kept on this device."
                        } else {
                            "Server rejected deletion. Track kept on this device."
                        }
                        diagnostic.value = result.diagnostic
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not reported as a
                // failed delete.
                throw exception
            } catch (exception: Exception) {
                message.value = "Could not delete track. Track kept on this device. Try again."
                diagnostic.value = "Delete failed · ${exception::class.simpleName ?: "Local error"}"
            } finally {
                // Runs on success, failure and cancellation, so the gate never stays closed.
                deletingTrackId.value = null
            }
        }
    }
}
