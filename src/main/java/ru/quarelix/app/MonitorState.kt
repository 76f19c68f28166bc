/*
 * Lists the possible check outcomes, each paired with a fixed Russian display label.
 */
package ru.quarelix.app

enum class MonitorState(val label: String) { CURRENT("Есть ответ"), FAILED("Нет ответа"), STALE("Данные устарели"), WAITING("Ожидает проверки"), NO_NETWORK("Нет интернета") }
