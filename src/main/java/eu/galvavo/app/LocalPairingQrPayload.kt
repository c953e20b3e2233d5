/*
 * Holds the base URL and pairing token carried by a pairing QR payload.
 */
package eu.galvavo.app

internal data class LocalPairingQrPayload(
    val baseUrl: String,
    val pairingToken: String,
)
