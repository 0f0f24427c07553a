/*
 * Holds the compressed bytes together with the size before compression.
 */
package com.elvidor.satellite_location_tracker.data.remote

data class GzipBody(
    val bytes: ByteArray,
    val uncompressedSize: Int
)
