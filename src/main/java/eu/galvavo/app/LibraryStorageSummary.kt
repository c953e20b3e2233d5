/*
 * Carries one library's id, name, byte and file totals, and its allowed upload extensions.
 */
package eu.galvavo.app

data class LibraryStorageSummary(
    val id: String,
    val name: String,
    val bytes: Long,
    val fileCount: Long,
    val allowedUploadExtensions: List<String>,
)
