/*
 * Records one named player event at a timestamp; joined marks a join.
 */
package ru.quarelix.app

data class PlayerActivity(val timestamp: Long, val name: String, val joined: Boolean)
