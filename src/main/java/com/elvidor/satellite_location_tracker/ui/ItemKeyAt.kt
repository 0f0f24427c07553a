/*
 * Turns a per-item key function into a lookup by index; the index must lie within items.
 */
package com.elvidor.satellite_location_tracker.ui

class ItemKeyAt(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(
        index: Int,
    ): Any {
        return key(items[index])
    }
}
