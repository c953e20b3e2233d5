package eu.galvavo.app

/**
 * Sort order of the gallery and document lists.
 */
internal enum class FileSortMode {
    Newest,
    Name,
    Size,
}

internal fun FileSortMode.label(): String = when (this) {
    FileSortMode.Newest -> "En yeni"
    FileSortMode.Name -> "Ada göre"
    FileSortMode.Size -> "Boyuta göre"
}

/**
 * Search (name, case-insensitive), favourites and type filter, then the chosen order.
 * Newest compares the ISO-8601 lastModifiedUtc strings; Size puts unknown sizes last.
 */
internal fun List<RemoteFileItem>.filterAndSort(
    query: String,
    favoriteOnly: Boolean,
    sortMode: FileSortMode,
    typeFilter: FileTypeFilter = FileTypeFilter.All,
): List<RemoteFileItem> {
    val needle = query.trim()
    val filtered = filter { item ->
        (needle.isEmpty() || item.name.contains(needle, ignoreCase = true)) &&
            (!favoriteOnly || item.isFavorite) &&
            typeFilter.matches(item.name)
    }
    return when (sortMode) {
        FileSortMode.Newest -> filtered.sortedByDescending { it.lastModifiedUtc }
        FileSortMode.Name -> filtered.sortedBy { it.name.lowercase() }
        FileSortMode.Size -> filtered.sortedByDescending { it.size ?: -1L }
    }
}
