/*
 * Groups count, minimum, average, maximum and delta figures into one value.
 */
package ru.quarelix.app

data class RustMetricSummary(
    val count: Int,
    val min: Double,
    val average: Double,
    val max: Double,
    val delta: Double,
)
