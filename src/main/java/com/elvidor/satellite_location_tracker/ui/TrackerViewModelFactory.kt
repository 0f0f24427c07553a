/*
 * Builds the app's two ViewModel types, hands each the container's track repository and the
 * container itself, and throws for any other class.
 */
package com.elvidor.satellite_location_tracker.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.elvidor.satellite_location_tracker.AppContainer

/** App-level factory that gives each ViewModel the container's shared repository. */
class TrackerViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when {
        // isAssignableFrom also matches a requested supertype, and the unchecked cast holds
        // because each branch returns the class it tested.
        modelClass.isAssignableFrom(TrackingViewModel::class.java) ->
            TrackingViewModel(container.trackRepository, container) as T
        modelClass.isAssignableFrom(HistoryViewModel::class.java) ->
            HistoryViewModel(container.trackRepository, container) as T
        else -> error("Unknown ViewModel ${modelClass.name}")
    }
}
