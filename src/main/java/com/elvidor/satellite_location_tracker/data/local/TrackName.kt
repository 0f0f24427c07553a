/*
 * Checks and cleans track names so they hold only ASCII letters and digits, at most 25 characters.
 */
package com.elvidor.satellite_location_tracker.data.local

const val MAX_TRACK_NAME_LENGTH = 25

fun isValidTrackName(name: String): Boolean =
    name.length <= MAX_TRACK_NAME_LENGTH && name.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

fun requireValidTrackName(name: String): String {
    require(isValidTrackName(name)) {
        "Track names must contain only letters and numbers and be at most $MAX_TRACK_NAME_LENGTH characters"
    }
    return name
}

/**
 * Filters before truncating, so "a-b c" becomes "abc", and the result always passes
 * isValidTrackName.
 */
fun sanitizeTrackName(name: String): String =
    name.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }.take(MAX_TRACK_NAME_LENGTH)
