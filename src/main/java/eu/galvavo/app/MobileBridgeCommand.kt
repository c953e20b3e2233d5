/*
 * Carries a command's id and type, nullable item id and hash, and file name, content type and byte
 * counts.
 */
package eu.galvavo.app

internal data class MobileBridgeCommand(
    val id: String,
    val type: String,
    val itemId: String?,
    val fileName: String,
    val contentType: String,
    val size: Long,
    val sha256: String?,
    val transferredBytes: Long,
)
