package com.elvidor.satellite_location_tracker.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppSettings(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val _detailedDiagnostics =
        MutableStateFlow(preferences.getBoolean(DETAILED_DIAGNOSTICS, false))
    /**
     * A stored URL that fails normalizeBaseUrl is replaced by DEFAULT_BASE_URL.
     */
    private val _baseUrl = MutableStateFlow(
        preferences.getString(BASE_URL, null)
            ?.let(::normalizeBaseUrl)
            ?: DEFAULT_BASE_URL
    )
    val detailedDiagnostics: StateFlow<Boolean> = _detailedDiagnostics
    val baseUrl: StateFlow<String> = _baseUrl

    fun setDetailedDiagnostics(enabled: Boolean) {
        // apply() persists asynchronously, while the flow updates immediately.
        preferences.edit().putBoolean(DETAILED_DIAGNOSTICS, enabled).apply()
        _detailedDiagnostics.value = enabled
    }

    fun setBaseUrl(value: String) {
        // Blank input resets to the default; invalid input returns early, leaving both storage and
        // the flow unchanged.
        val normalized = value.ifBlank { DEFAULT_BASE_URL }
            .let(::normalizeBaseUrl)
            ?: return
        preferences.edit().putString(BASE_URL, normalized).apply()
        _baseUrl.value = normalized
    }

    companion object {
        const val PREFERENCES_NAME = "app_settings"
        const val DEFAULT_BASE_URL = "https://tracker.example"
        private const val DETAILED_DIAGNOSTICS = "detailed_diagnostics"
        private const val BASE_URL = "base_url"
    }
}
