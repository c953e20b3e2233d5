/*
 * Immutable record of a relay device's identity, nullable endpoint URLs, claim and tunnel state,
 * and libraries.
 */
package eu.galvavo.app

data class RelayDeviceSummary(
    val deviceId: String,
    val deviceName: String,
    val publicBaseUrl: String?,
    val localApiBaseUrl: String?,
    val isClaimed: Boolean,
    val tunnelConnected: Boolean,
    val libraryIds: Set<String>,
    val lastSeenUtc: String?
)
