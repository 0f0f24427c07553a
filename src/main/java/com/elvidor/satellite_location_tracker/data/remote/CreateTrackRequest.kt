/*
 * JSON body for creating a track, with snake_case keys; name is optional.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Json

data class CreateTrackRequest(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "created_at") val createdAt: Long,
    val name: String = ""
)
