/*
 * Pairs a low and a high bound into one chart range.
 */
package ru.quarelix.app

data class RustChartRange(val low: Double, val high: Double)
