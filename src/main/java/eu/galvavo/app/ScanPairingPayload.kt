/*
 * Holds optional local pairing data and relay settings, both defaulting to null, so either, both
 * or neither may be present.
 */
package eu.galvavo.app

internal data class ScanPairingPayload(
    val localPairing: LocalPairingQrPayload? = null,
    val relaySettings: RelayUiSettings? = null
)
