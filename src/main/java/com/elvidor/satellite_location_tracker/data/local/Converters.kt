/*
 * Lets Room store TrackStatus and RetrySource columns as their constant names and read them back,
 * with a null RetrySource kept as null.
 */
package com.elvidor.satellite_location_tracker.data.local

import androidx.room.TypeConverter

class Converters {
    @TypeConverter
    fun statusToString(value: TrackStatus): String = value.name

    @TypeConverter
    fun stringToStatus(value: String): TrackStatus {
        // enumValueOf throws IllegalArgumentException if the stored text matches no TrackStatus
        // constant.
        return enumValueOf(value)
    }

    @TypeConverter
    fun retrySourceToString(value: RetrySource?): String? = value?.name

    @TypeConverter
    fun stringToRetrySource(value: String?): RetrySource? = value?.let { enumValueOf<RetrySource>(it) }
}
