/*
 * Deletes one vault item by passing its id, as an "items/<id>" suffix, to GalvaVoRepository
 * together with the relay address, the access token and the current vault session.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState

internal class DeleteVaultItemAction(
    private val item: VaultItemSummary,
    private val relayUrl: MutableState<String>,
    private val selectedRelayDeviceId: MutableState<String>,
    private val useRelay: MutableState<Boolean>,
    private val vaultSession: MutableState<String>,
) {
    /**
     * Both arguments come from the caller. resolution.deviceId goes to vaultPath beside the
     * selected-device and useRelay state, and any exception from the repository call reaches the
     * caller.
     */
    suspend operator fun invoke(accessToken: String, resolution: RelayDeviceResolution) {
        // Always sends bearerAuth = true, even when useRelay is false. The vault session is read at
        // call time.
        GalvaVoRepository.deleteVaultItem(
            baseUrl = relayUrl.readRelayUrl(),
            path = vaultPath(
                selectedDeviceId = selectedRelayDeviceId,
                useRelay = useRelay,
                suffix = "items/${item.id}",
                resolvedDeviceId = resolution.deviceId,
            ),
            auth = accessToken,
            bearerAuth = true,
            sessionToken = vaultSession.readVaultSession(),
        )
    }
}
