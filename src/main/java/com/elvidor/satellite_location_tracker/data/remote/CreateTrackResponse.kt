/*
 * Parsed reply to track creation: a track id, a write token and a view URL, read from snake_case
 * keys.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Json

data class CreateTrackResponse(
    @Json(name = "track_id") val trackId: String,
    @Json(name = "write_token") val writeToken: String,
    @Json(name = "view_url") val viewUrl: String
)
