package ru.quarelix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

fun isGame(kind: ServerKind) =
    kind == ServerKind.MinecraftJava || kind == ServerKind.MinecraftBedrock || kind == ServerKind.SteamGame || kind == ServerKind.RustRcon

/**
 * Whether the phone has a network with internet now; recomposes when the default network changes.
 */
@Composable
fun phoneInternet(): Boolean {
    val manager = LocalContext.current.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    fun current() = manager.getNetworkCapabilities(manager.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    var connected by remember { mutableStateOf(current()) }
    DisposableEffect(manager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { connected = current() }
            override fun onLost(network: Network) { connected = current() }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { connected = current() }
        }
        manager.registerDefaultNetworkCallback(callback)
        onDispose { manager.unregisterNetworkCallback(callback) }
    }
    return connected
}

/**
 * The current time in milliseconds, renewed every 30 seconds while shown.
 */
@Composable
fun monitorClock(): Long = produceState(System.currentTimeMillis()) {
    while (true) {
        delay(30_000)
        value = System.currentTimeMillis()
    }
}.value

/**
 * How long ago time was, in short Russian words; 0 means no measurement yet.
 */
fun measurementAge(time: Long, now: Long): String {
    if (time <= 0L) return "никогда"
    val seconds = ((now - time) / 1000).coerceAtLeast(0)
    return when {
        seconds < 60 -> "только что"
        seconds < 3600 -> "${seconds / 60} мин назад"
        seconds < 86_400 -> "${seconds / 3600} ч назад"
        else -> "${seconds / 86_400} д назад"
    }
}

/**
 * No network outranks everything; a server loaded from storage waits for its first check, a failed
 * one stays failed, and a successful measurement older than staleAfterMs is stale.
 */
fun monitorState(server: Server, connected: Boolean, now: Long, staleAfterMs: Long): MonitorState = when {
    !connected -> MonitorState.NO_NETWORK
    server.awaitingCheck -> MonitorState.WAITING
    !server.online -> MonitorState.FAILED
    now - server.updatedAt > staleAfterMs -> MonitorState.STALE
    else -> MonitorState.CURRENT
}
