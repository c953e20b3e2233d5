/*
 * Maps a grid index to its entry's content type by looking it up in the captured items list.
 */
package eu.galvavo.app

internal class OfflineItemContentType(
    private val contentType: (OfflineFileEntry) -> Any?,
    private val items: List<OfflineFileEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
