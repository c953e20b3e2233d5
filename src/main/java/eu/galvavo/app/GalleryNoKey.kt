package eu.galvavo.app

// Default key selector: grid items get no explicit key.
object GalleryNoKey : (Any?) -> Any? {
    /**
     * The item is ignored, and every item maps to null.
     */
    override fun invoke(_item: Any?): Any? = null
}
