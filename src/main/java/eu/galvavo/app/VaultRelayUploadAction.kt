package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Relay upload of a local URI to the vault "items" path on the resolved device. It authenticates
 * with the relay access token sent as auth.
 */
internal class VaultRelayUploadAction(
    private val context: Context,
    private val uri: Uri,
    private val relayUrlState: MutableState<String>,
    private val selectedRelayDeviceIdState: MutableState<String>,
    private val useRelayState: MutableState<Boolean>,
    private val vaultSessionState: MutableState<String>
) {
    suspend operator fun invoke(
        accessToken: String,
        resolved: RelayDeviceResolution
    ) {
        GalvaVoRepository.uploadVaultFile(
            context = context,
            baseUrl = relayUrlState.readRelayUrl(),
            path = useRelayState.vaultPath(selectedRelayDeviceIdState, "items", resolved.deviceId),
            auth = accessToken,
            bearerAuth = true,
            sessionToken = vaultSessionState.readVaultSession(),
            uri = uri
        )
    }
}
