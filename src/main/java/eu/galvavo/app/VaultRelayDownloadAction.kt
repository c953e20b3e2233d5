package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Relay step of a vault download. It runs with the access token and device resolution supplied by
 * the relay UI flow.
 */
internal class VaultRelayDownloadAction(
    private val context: Context,
    private val item: VaultItemSummary,
    private val destination: Uri,
    private val relayUrlState: MutableState<String>,
    private val selectedRelayDeviceIdState: MutableState<String>,
    private val useRelayState: MutableState<Boolean>,
    private val vaultSessionState: MutableState<String>
) {
    suspend operator fun invoke(
        accessToken: String,
        resolved: RelayDeviceResolution
    ) {
        // The resolved device id goes to vaultPath together with the selected-device state. The
        // relay access token is sent as auth, with bearerAuth = true.
        GalvaVoRepository.downloadVaultItem(
            context = context,
            baseUrl = relayUrlState.readRelayUrl(),
            path = useRelayState.vaultPath(
                selectedRelayDeviceIdState,
                "items/${item.id}/content",
                resolved.deviceId
            ),
            auth = accessToken,
            bearerAuth = true,
            sessionToken = vaultSessionState.readVaultSession(),
            destination = destination
        )
    }
}
