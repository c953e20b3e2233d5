/*
 * Key function that yields null for every item, so it supplies no custom key.
 */
package eu.galvavo.app

object OfflineItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
