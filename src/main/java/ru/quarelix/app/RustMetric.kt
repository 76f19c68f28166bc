/*
 * Lists the tracked server metrics, each with a display title and unit, and reads each metric's
 * value from a sample.
 */
package ru.quarelix.app

enum class RustMetric(val title: String, val unit: String) {
    PLAYERS("Онлайн", "игроков"),
    FPS("FPS", "кадров/с"),
    MEMORY("Память", "МБ"),
    ENTITIES("Объекты", "объектов"),
    LATENCY("Опрос RCON", "мс"),
    PING("Ping игроков", "мс"),
    QUEUE("Очередь", "игроков");

    /**
     * An offline sample yields null for every metric, even when its fields are set; integer fields
     * are widened to Double.
     */
    fun value(sample: RustSample): Double? =
        if (!sample.online) null else when (this) {
            PLAYERS -> sample.players?.toDouble()
            FPS -> sample.fps
            MEMORY -> sample.memoryMb?.toDouble()
            ENTITIES -> sample.entities?.toDouble()
            LATENCY -> sample.latencyMs?.toDouble()
            PING -> sample.averagePing
            QUEUE -> sample.queued?.toDouble()
        }
}
