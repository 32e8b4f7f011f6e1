package com.galvavel.leafble.protocol

/**
 * Keeps the last [capacity] values added, oldest first.
 */
class RssiHistory<T>(private val capacity: Int) {
    val items = ArrayList<T?>()

    val size: Int
        get() = items.size

    fun add(item: T) {
        if (items.size >= capacity) {
            items.removeAt(0)
        }
        items.add(item)
    }
}
