/*
 * Binds one entry to the share callback as a parameterless click handler.
 */
package eu.galvavo.app

internal class OfflineFileShareAction(
    private val onShare: (OfflineFileEntry) -> Unit,
    private val file: OfflineFileEntry
) : () -> Unit {
    override fun invoke() = onShare(file)
}
