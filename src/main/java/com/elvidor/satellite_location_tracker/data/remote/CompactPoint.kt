/*
 * A location point that Moshi maps to one-letter JSON keys; altitude and accuracy are optional and
 * default to null.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Json

data class CompactPoint(
    @Json(name = "i") val id: String,
    @Json(name = "t") val capturedAt: Long,
    @Json(name = "x") val latitudeE7: Int,
    @Json(name = "y") val longitudeE7: Int,
    @Json(name = "a") val altitudeDecimeters: Int? = null,
    @Json(name = "c") val accuracyDecimeters: Int? = null
)
