/*
 * Reports whether a restore happened, where the file landed, and whether it was renamed.
 */
package eu.galvavo.app

data class TrashRestoreResult(
    val restored: Boolean,
    val restoredRelativePath: String,
    val conflictRenamed: Boolean,
)
