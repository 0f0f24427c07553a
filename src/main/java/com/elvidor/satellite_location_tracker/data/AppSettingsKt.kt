@file:JvmName("AppSettingsKt")

package com.elvidor.satellite_location_tracker.data

import java.net.URI

// Returns null when the input is not a usable HTTP(S) base URL.
fun normalizeBaseUrl(input: String): String? = runCatching {
    val trimmed = input.trim()
    require(trimmed.isNotEmpty())
    val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
    // Trailing slashes are stripped so "host/" and "host" normalize to the same value.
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
