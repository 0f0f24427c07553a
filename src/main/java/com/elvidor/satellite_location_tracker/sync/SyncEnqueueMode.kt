/*
 * Names the two ways sync work can be enqueued.
 */
package com.elvidor.satellite_location_tracker.sync

enum class SyncEnqueueMode {
  EXTERNAL_REPLACE,
  WORKER_SUCCESSOR,
}
