/*
 * Merges the selected track, the typed interval text, a starting flag, an error message, the
 * stored sync schedule and a network snapshot into one StateFlow of TrackingUiState for the UI. On
 * creation it makes sure a draft track exists and fills the interval inputs from whichever track
 * is selected. The interval setters check the text and save it only while the track is not active.
 * Start, stop, create, rename and retry each run in viewModelScope, and failures are reported
 * through the message flow.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.elvidor.satellite_location_tracker.AppContainer
import com.elvidor.satellite_location_tracker.data.Tracks
import com.elvidor.satellite_location_tracker.data.local.SyncScheduleEntity
import com.elvidor.satellite_location_tracker.data.local.TrackStatus
import com.elvidor.satellite_location_tracker.data.local.TrackSummary
import com.elvidor.satellite_location_tracker.sync.NetworkSnapshot

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrackingViewModel(
    private val tracks: Tracks,
    private val container: AppContainer? = null
) : ViewModel() {
    /**
     * Kept as text so partial or out-of-range input stays visible while typing; init and createNew
     * overwrite it with values from the track.
     */
    private val captureInterval = MutableStateFlow("30")
    private val uploadInterval = MutableStateFlow("5")
    private val starting = MutableStateFlow(false)
    private val message = MutableStateFlow<String?>(null)
    private val trackState = combine(
        tracks.observeSelected(),
        captureInterval,
        uploadInterval,
        starting,
        message
    ) { track: TrackSummary?, captureText, uploadText, isStarting, errorMessage ->
        TrackingUiState(
            track = track,
            captureIntervalInput = captureText,
            uploadIntervalInput = uploadText,
            starting = isStarting,
            message = errorMessage
        )
    }
    /**
     * Without a container, one null schedule is emitted, so state shows retryAttempt 0 and
     * syncInFlight false.
     */
    private val syncSchedule: Flow<SyncScheduleEntity?> =
        container?.database?.trackerDao()?.observeSyncSchedule() ?: flowOf<SyncScheduleEntity?>(null)
    private val networkSnapshot: Flow<NetworkSnapshot> =
        container?.networkState?.snapshot ?: flowOf(NetworkSnapshot())

    /**
     * Started eagerly with a default TrackingUiState, so state.value may hold no track before the
     * first emissions arrive; start, rename and persistIntervals then return without acting.
     */
    val state: StateFlow<TrackingUiState> = combine(
        trackState,
        syncSchedule,
        networkSnapshot
    ) { base, schedule, network ->
        base.copy(
            network = network,
            retryAttempt = schedule?.retryAttempt ?: 0,
            nextAttemptAtEpochMillis = schedule?.nextAttemptAtEpochMillis,
            retrySource = schedule?.retrySource,
            syncInFlight = schedule?.inFlight == true
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        TrackingUiState()
    )

    init {
        viewModelScope.launch {
            tracks.ensureDraft()
            // Keyed on localId, so the inputs are refilled only when a different track is
            // selected, not on every update of the same track, such as the write made by
            // persistIntervals.
            tracks.observeSelected().distinctUntilChangedBy { it?.localId }.collect { track ->
                if (track != null) {
                    captureInterval.value = track.captureIntervalSeconds.toString()
                    uploadInterval.value = track.uploadIntervalMinutes.toString()
                }
            }
        }
    }

    fun setCaptureInterval(value: String) {
        // Empty text passes, since all is true for an empty string; "12345" fails on length and
        // "3a" on the letter.
        if (value.length <= 4 && value.all(Char::isDigit)) {
            captureInterval.value = value
            persistIntervals()
        }
    }

    fun setUploadInterval(value: String) {
        if (value.length <= 2 && value.all(Char::isDigit)) {
            uploadInterval.value = value
            persistIntervals()
        }
    }

    fun start(onStarted: () -> Unit) {
        val current = state.value
        val track = current.track ?: return
        // Returns without any message when the track or either interval in the state is null.
        val capture = current.captureInterval ?: return
        val upload = current.uploadInterval ?: return
        starting.value = true
        message.value = null
        viewModelScope.launch {
            runCatching {
                tracks.start(track.localId, capture, upload)
            }.onSuccess {
                onStarted()
            }.onFailure {
                message.value = "Unable to start tracking. Try again."
            }
            // Cleared after both success and failure, so the starting flag does not stay set.
            starting.value = false
        }
    }

    fun stop(onStopped: () -> Unit) {
        viewModelScope.launch {
            runCatching {
                tracks.stop()
            }.onSuccess {
                onStopped()
            }.onFailure {
                message.value = "Unable to stop tracking. Try again."
            }
        }
    }

    fun createNew() {
        viewModelScope.launch {
            runCatching {
                tracks.createNew()
            }.onSuccess { track ->
                captureInterval.value = track.captureIntervalSeconds.toString()
                uploadInterval.value = track.uploadIntervalMinutes.toString()
            }.onFailure {
                message.value = "Unable to create a track. Try again."
            }
        }
    }

    fun createNew(name: String) {
        viewModelScope.launch {
            runCatching {
                tracks.createNew(name)
            }.onSuccess { track ->
                captureInterval.value = track.captureIntervalSeconds.toString()
                uploadInterval.value = track.uploadIntervalMinutes.toString()
                // Only this named overload asks for an immediate sync after creating a track.
                container?.requestImmediateSync()
            }.onFailure {
                message.value = "Unable to create a track. Try again."
            }
        }
    }

    fun rename(name: String) {
        val track = state.value.track ?: return
        viewModelScope.launch {
            runCatching {
                tracks.rename(track.localId, name)
            }.onSuccess {
                container?.requestImmediateSync()
            }.onFailure {
                message.value = "Unable to rename track. Try again."
            }
        }
    }

    /** Reads the database, so the answer does not wait for the state flow's first emission. */
    suspend fun hasLocalActiveTracking(): Boolean =
        container?.database?.trackerDao()?.hasActiveTrack() == true

    /**
     * Returns the Job so a caller can wait for or cancel the retry; without a container the job
     * does nothing.
     */
    fun retryNow(): Job = viewModelScope.launch {
        container?.syncScheduler?.retryNow()
    }

    private fun persistIntervals() {
        val track = state.value.track ?: return
        // For example, "20" parses to 20, which is outside 30..3600, so nothing is saved even
        // though the input still shows "20"; empty text fails toIntOrNull and also returns.
        val capture = captureInterval.value.toIntOrNull()?.takeIf { it in 30..3600 } ?: return
        val upload = uploadInterval.value.toIntOrNull()?.takeIf { it in 1..60 } ?: return
        // Intervals of an active track are left unchanged
        if (track.status != TrackStatus.ACTIVE) {
            viewModelScope.launch {
                tracks.updateIntervals(track.localId, capture, upload)
            }
        }
    }
}
