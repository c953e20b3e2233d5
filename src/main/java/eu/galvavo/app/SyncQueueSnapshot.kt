/*
 * Immutable counts of sync work that is queued now, running, or scheduled.
 */
package eu.galvavo.app

data class SyncQueueSnapshot(
    val queuedNowCount: Int,
    val runningCount: Int,
    val scheduledCount: Int
)
