/*
 * Describes one vault item: its name, content type, size and UTC time added.
 */
package eu.galvavo.app

data class VaultItemSummary(
    val id: String,
    val name: String,
    val contentType: String,
    val size: Long,
    val addedAtUtc: String,
)
