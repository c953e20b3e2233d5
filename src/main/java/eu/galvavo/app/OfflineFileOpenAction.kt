/*
 * Binds one entry to the open callback as a parameterless click handler.
 */
package eu.galvavo.app

internal class OfflineFileOpenAction(
    private val onOpen: (OfflineFileEntry) -> Unit,
    private val file: OfflineFileEntry
) : () -> Unit {
    override fun invoke() = onOpen(file)
}
