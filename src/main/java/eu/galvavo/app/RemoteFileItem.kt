/*
 * A file or directory entry located by its relative path; size is nullable and favorite defaults
 * to false.
 */
package eu.galvavo.app

data class RemoteFileItem(
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val size: Long?,
    val lastModifiedUtc: String,
    val isFavorite: Boolean = false
)
