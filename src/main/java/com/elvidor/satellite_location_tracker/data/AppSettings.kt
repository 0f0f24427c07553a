/*
 * Keeps two user settings, a detailed-diagnostics flag and a server base URL, in private shared
 * preferences and mirrors each in a StateFlow. Stored values are read once at construction. Each
 * setter saves with an asynchronous apply and then updates its flow. Base URLs pass through
 * normalizeBaseUrl both when loaded and when set.
 */
package com.elvidor.satellite_location_tracker.data

import android.content.Context
import java.net.URI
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
     * A missing stored URL, or one that no longer normalizes, falls back to DEFAULT_BASE_URL.
     */
    private val _baseUrl = MutableStateFlow(
        preferences.getString(BASE_URL, null)
            ?.let(::normalizeBaseUrl)
            ?: DEFAULT_BASE_URL
    )
    val detailedDiagnostics: StateFlow<Boolean> = _detailedDiagnostics
    val baseUrl: StateFlow<String> = _baseUrl

    fun setDetailedDiagnostics(enabled: Boolean) {
        preferences.edit().putBoolean(DETAILED_DIAGNOSTICS, enabled).apply()
        _detailedDiagnostics.value = enabled
    }

    fun setBaseUrl(value: String) {
        // A blank input resets to the default. An invalid one returns early and leaves both
        // preferences and the flow unchanged.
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

// Returns null when the input is not a usable HTTP(S) base URL.
fun normalizeBaseUrl(input: String): String? = runCatching {
    // Any failed require or URI parse error inside runCatching becomes null.
    val trimmed = input.trim()
    require(trimmed.isNotEmpty())
    val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
    val normalized = withScheme.trimEnd('/')
    val uri = URI(normalized)
    require(uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
        "Only HTTP(S) URLs are supported"
    }
    require(!uri.host.isNullOrEmpty()) { "The URL must include a host" }
    require(uri.userInfo == null) { "The URL must not include credentials" }
    require(uri.query == null && uri.fragment == null) {
        "The URL must not include a query or fragment"
    }
    normalized
}.getOrNull()
