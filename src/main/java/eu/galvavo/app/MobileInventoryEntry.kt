package eu.galvavo.app

import android.net.Uri

/**
 * A phone file listed for the PC; uri is where sendToPc reads it from.
 */
internal data class MobileInventoryEntry(
    val id: String,
    val name: String,
    val relativePath: String,
    val contentType: String,
    val size: Long,
    val modifiedAtUtc: String,
    val kind: String,
    val uri: Uri,
)
