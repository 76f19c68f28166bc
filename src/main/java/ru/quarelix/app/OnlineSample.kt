/*
 * Records one player count reading taken at the given timestamp.
 */
package ru.quarelix.app

data class OnlineSample(val timestamp: Long, val players: Int)
