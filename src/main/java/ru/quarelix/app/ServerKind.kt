/*
 * Connection kinds, saved by name; renaming one makes old entries load as Agent.
 */
package ru.quarelix.app

enum class ServerKind {
    Direct,
    TcpEndpoint,
    Agent,
    Proxmox,
    MinecraftJava,
    MinecraftBedrock,
    SteamGame,
    RustRcon
}
