/*
 * Binds one entry to the remove callback as a parameterless click handler.
 */
package eu.galvavo.app

internal class OfflineFileRemoveAction(
    private val onRemove: (OfflineFileEntry) -> Unit,
    private val file: OfflineFileEntry
) : () -> Unit {
    override fun invoke() = onRemove(file)
}
