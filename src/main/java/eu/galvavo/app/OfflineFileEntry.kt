/*
 * Holds one saved offline file's library, path, optional size and save time.
 */
package eu.galvavo.app

internal data class OfflineFileEntry(
    val libraryId: String,
    val name: String,
    val relativePath: String,
    val size: Long?,
    val savedAtUtc: String,
)
