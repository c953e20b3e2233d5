/*
 * Describes one paired device, with its last contact and optional revocation time.
 */
package eu.galvavo.app

data class PairedDeviceSummary(
    val deviceId: String,
    val deviceName: String,
    val platform: String,
    val pairedAtUtc: String,
    val lastSeenUtc: String,
    val lastRemoteAddress: String?,
    val revokedAtUtc: String?,
)
