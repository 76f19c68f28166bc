/*
 * Holds the join and leave counts for the bin beginning at start.
 */
package ru.quarelix.app

data class RustActivityBin(
    val start: Long,
    val joined: Int,
    val left: Int,
)
