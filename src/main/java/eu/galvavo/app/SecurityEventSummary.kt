/*
 * Immutable record of one security event; the device ID, remote address and address hint may be
 * null.
 */
package eu.galvavo.app

data class SecurityEventSummary(
    val id: String,
    val timestampUtc: String,
    val severity: String,
    val type: String,
    val title: String,
    val detail: String,
    val deviceId: String?,
    val remoteAddress: String?,
    val remoteAddressHint: String?,
)
