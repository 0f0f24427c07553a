/*
 * Receiver for RequestMetric values; implementations decide where each recorded metric goes.
 */
package com.elvidor.satellite_location_tracker.data.remote

interface RequestMetricsSink {
    fun record(metric: RequestMetric)
}
