/*
 * Relay connection settings: an on/off switch, the relay URL, login credentials and a device id.
 */
package eu.galvavo.app

data class RelayUiSettings(
    val enabled: Boolean,
    val relayUrl: String,
    val username: String,
    val password: String,
    val deviceId: String
)
