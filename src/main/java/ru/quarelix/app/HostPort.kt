/*
 * Holds a host and port; toString brackets hosts containing a colon, so ::1 renders as [::1]:port.
 */
package ru.quarelix.app

internal data class HostPort(val host: String, val port: Int) {
    override fun toString(): String {
        val renderedHost = if (host.contains(':')) "[$host]" else host
        return "$renderedHost:$port"
    }
}
