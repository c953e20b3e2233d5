/*
 * Holds one immutable report of storage state: per-library usage, disk capacity, upload limits,
 * duplicate-skip settings, trash and thumbnail cache totals, and a UTC timestamp kept as text.
 */
package eu.galvavo.app

/**
 * As a data class, equals, hashCode and copy cover all seventeen constructor properties.
 */
data class StorageSummary(
    val totalBytes: Long,
    val libraries: List<LibraryStorageSummary>,
    val diskFreeBytes: Long,
    val diskTotalBytes: Long,
    val maxUploadFilesPerRequest: Int,
    val maxUploadFileBytes: Long,
    val maxUploadRequestBytes: Long,
    val minFreeDiskBytes: Long,
    val blockedUploadExtensions: List<String>,
    val supportsDuplicateSkip: Boolean,
    val duplicateSkipMode: String,
    val trashBytes: Long,
    val trashCount: Int,
    val trashRetentionDays: Int,
    val thumbnailCacheBytes: Long,
    val thumbnailCacheFileCount: Long,
    val generatedAtUtc: String
)
