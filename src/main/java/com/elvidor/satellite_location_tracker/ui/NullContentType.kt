/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.elvidor.satellite_location_tracker.ui

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
