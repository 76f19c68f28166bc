package ru.quarelix.app

/**
 * The events that the servers raise under the settings, most severe first. Titles stay the same
 * while a condition lasts, so background monitoring can tell new events from known ones.
 */
internal fun monitorEvents(servers: List<Server>, settings: MonitorSettings): List<MonitorEvent> = servers.flatMap { server ->
    buildList {
        fun warn(title: String, details: String) = add(MonitorEvent(EventLevel.Warning, title, details, server.name))
        if (settings.offlineEvent && !server.online && !server.awaitingCheck) {
            add(MonitorEvent(EventLevel.Critical, "Сервер не отвечает", "Последняя проверка не получила ответа", server.name))
        }
        if (settings.diskEvent && server.disk >= settings.diskThreshold) warn("Диск почти заполнен", "Занято ${server.disk}% при пороге ${settings.diskThreshold}%")
        if (settings.memoryEvent && server.memory >= settings.memoryThreshold) warn("Мало памяти", "Занято ${server.memory}% при пороге ${settings.memoryThreshold}%")
        val swap = if (server.swapTotal > 0) (server.swapUsed * 100 / server.swapTotal).toInt() else 0
        if (settings.swapEvent && server.swapTotal > 0 && swap >= settings.swapThreshold) warn("Активно используется swap", "Занято $swap% при пороге ${settings.swapThreshold}%")
        if (settings.stoppedGuestEvent) server.guests.filter { it.status == "stopped" }.forEach { warn("Гость остановлен: ${it.name}", "${it.type} ${it.id} на узле ${it.node}") }
        if (settings.gameCapacityEvent && server.online && server.playersMax > 0 &&
            server.playersOnline * 100 >= settings.gameCapacityThreshold * server.playersMax
        ) warn("Сервер почти заполнен", "Игроков ${server.playersOnline} из ${server.playersMax} при пороге ${settings.gameCapacityThreshold}%")
    }
}.sortedBy { it.level }
