/*
 * Snapshot of one guest on a node: status, CPU, memory, disk and uptime, with network counters
 * defaulting to zero.
 */
package ru.quarelix.app

data class GuestInfo(
    val id: Int,
    val name: String,
    val type: String,
    val node: String,
    val status: String,
    val cpu: Int,
    val cpuCores: Int,
    val memoryUsed: Long,
    val memoryTotal: Long,
    val diskUsed: Long,
    val diskTotal: Long,
    val uptime: Long,
    val networkIn: Long = 0,
    val networkOut: Long = 0
)
