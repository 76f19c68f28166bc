/*
 * Holds a titled issue with details, optionally tied to one metric.
 */
package ru.quarelix.app

data class RustConcern(val title: String, val details: String, val metric: RustMetric? = null)
