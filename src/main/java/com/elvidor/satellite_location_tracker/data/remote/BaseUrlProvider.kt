/*
 * Functional interface whose current() returns the base URL string on each call.
 */
package com.elvidor.satellite_location_tracker.data.remote

fun interface BaseUrlProvider {
    fun current(): String
}
