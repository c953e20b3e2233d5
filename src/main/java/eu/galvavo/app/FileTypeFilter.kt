package eu.galvavo.app

/**
 * Private top-level, so only this file can use it.
 */
private enum class FileTypeFilter {
    All,
    Images,
    Videos,
    Pdf,
    Text,
    Other,
}
