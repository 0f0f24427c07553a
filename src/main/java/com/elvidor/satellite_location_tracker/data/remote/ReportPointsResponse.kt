/*
 * Reply counting accepted and duplicate points, plus server time read from a snake_case key.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Json

data class ReportPointsResponse(
    val accepted: Int,
    val duplicates: Int,
    @param:Json(name = "server_time") val serverTime: Long,
)
