/*
 * Suspend operations that create tracks and report, rename or delete them by track id and token;
 * rename and delete fail by default unless an implementation overrides them.
 */
package com.elvidor.satellite_location_tracker.data.remote

interface TrackingApi {
    suspend fun createTrack(request: CreateTrackRequest): ApiResult<CreateTrackResponse>

    suspend fun reportPoints(
        trackId: String,
        token: String,
        request: ReportPointsRequest,
    ): ApiResult<ReportPointsResponse>

    suspend fun renameTrack(
        trackId: String,
        token: String,
        request: RenameTrackRequest,
    ): ApiResult<Unit> = ApiResult.Failure(null, "Rename unavailable")

    suspend fun deleteTrack(
        trackId: String,
        token: String,
    ): ApiResult<Unit> = ApiResult.Failure(null, "Delete unavailable")
}
