/*
 * Holds a storage cleanup's outcome: how many items were deleted and how many bytes were freed.
 */
package eu.galvavo.app

data class StorageCleanupResult(
    val deletedCount: Int,
    val freedBytes: Long,
)
