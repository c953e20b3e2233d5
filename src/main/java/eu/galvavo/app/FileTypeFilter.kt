/*
 * Sorts file names into list filter categories by their lowercase extension, and gives each
 * category a display label. matches() is the single test that list filtering calls.
 */
package eu.galvavo.app

/**
 * Type filter of the documents list, by file extension.
 */
internal enum class FileTypeFilter {
    All,
    Images,
    Videos,
    Pdf,
    Text,
    Other,
}

internal fun FileTypeFilter.label(): String = when (this) {
    FileTypeFilter.All -> "Tüm tipler"
    FileTypeFilter.Images -> "Görseller"
    FileTypeFilter.Videos -> "Videolar"
    FileTypeFilter.Pdf -> "PDF"
    FileTypeFilter.Text -> "Metin"
    FileTypeFilter.Other -> "Diğer"
}

private val videoExtensions = setOf("mp4", "mov", "m4v", "3gp", "mkv", "webm", "avi")
private val textExtensions = setOf("txt", "md", "csv", "log", "json", "xml")

internal fun FileTypeFilter.matches(fileName: String): Boolean {
    // Takes the text after the last dot, or an empty string if there is no dot. For example,
    // "Report.PDF" gives "pdf" and "README" gives "", which no extension set here contains.
    val extension = fileName.substringAfterLast('.', "").lowercase()
    return when (this) {
        FileTypeFilter.All -> true
        // Images is decided by isImage on the whole name, not by the extension computed above.
        FileTypeFilter.Images -> isImage(fileName)
        FileTypeFilter.Videos -> extension in videoExtensions
        FileTypeFilter.Pdf -> extension == "pdf"
        FileTypeFilter.Text -> extension in textExtensions
        // Other accepts only names that none of the four named categories accept.
        FileTypeFilter.Other -> !isImage(fileName) && extension !in videoExtensions &&
            extension != "pdf" && extension !in textExtensions
    }
}
