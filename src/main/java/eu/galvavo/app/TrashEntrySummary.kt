/*
 * Holds one trashed file's identity, its original library path, size and trash time.
 */
package eu.galvavo.app

data class TrashEntrySummary(
    val id: String,
    val libraryId: String,
    val originalRelativePath: String,
    val fileName: String,
    val size: Long,
    val trashedAtUtc: String,
)
