/*
 * One game server player with ping, connection time and optional health.
 */
package ru.quarelix.app

data class GamePlayer(
    val id: String,
    val name: String,
    val ping: Int = 0,
    val connected: String = "",
    val connectedSeconds: Long = 0,
    val health: Double? = null
)
