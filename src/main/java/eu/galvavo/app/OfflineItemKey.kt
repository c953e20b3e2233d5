/*
 * Adapts an entry-based key function to an index lookup; an index outside items throws.
 */
package eu.galvavo.app

internal class OfflineItemKey(
    private val key: (OfflineFileEntry) -> Any?,
    private val items: List<OfflineFileEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
