/*
 * Request body with short JSON keys: a version that defaults to 1, plus the points.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Json

data class ReportPointsRequest(
    @param:Json(name = "v") val version: Int = 1,
    @param:Json(name = "p") val points: List<CompactPoint>,
)
