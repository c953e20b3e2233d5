/*
 * Logs in to the relay, stores the new access token in shared state, then deletes the given device
 * using that token.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState

internal suspend fun removeRelayDeviceFromRelay(
    relayUrl: MutableState<String>,
    relayUsername: String,
    relayPassword: String,
    relayAccessToken: MutableState<String>,
    device: RelayDeviceSummary
) {
    val accessToken = GalvaVoRepository.relayLogin(
        relayUrl = relayUrl.value,
        username = relayUsername,
        password = relayPassword
    )
    // The token is saved before the delete, so it remains stored even if the deletion fails.
    relayAccessToken.value = accessToken
    GalvaVoRepository.deleteRelayDevice(relayUrl.value, accessToken, device.deviceId)
}
