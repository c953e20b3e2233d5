/*
 * Saves one vault item to a destination URI, going through the relay or straight to the base URL
 * depending on the use-relay state read when invoked. The relay branch hands a
 * VaultRelayDownloadAction to runRelayUiAction along with the relay credentials, device list and
 * assist states, while the direct branch calls downloadVaultItem itself with the API key. The busy
 * flag is set before either branch and cleared afterwards, and the outcome is written to the
 * message state.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VaultDownloadAction(
    private val busyState: MutableState<Boolean>,
    private val item: VaultItemSummary,
    private val context: Context,
    private val destination: Uri,
    private val useRelayState: MutableState<Boolean>,
    private val relayUrlState: MutableState<String>,
    private val selectedRelayDeviceIdState: MutableState<String>,
    private val vaultSessionState: MutableState<String>,
    private val relayUsernameState: MutableState<String>,
    private val relayPasswordState: MutableState<String>,
    private val relayAccessTokenState: MutableState<String>,
    private val scope: CoroutineScope,
    private val connectionAssistVersionState: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val messageState: MutableState<String>,
    private val relayDevicesState: MutableState<List<RelayDeviceSummary>>,
    private val baseUrlState: MutableState<String>,
    private val apiKeyState: MutableState<String>
) {
    suspend operator fun invoke() {
        busyState.setBusy(true)
        // Exceptions from either branch become a failure result here, so the busy flag is still
        // cleared at the end instead of staying true.
        runCatching {
            if (useRelayState.readUseRelay()) {
                runRelayUiAction(
                    context = context,
                    useRelay = useRelayState,
                    relayUrl = relayUrlState,
                    relayUsername = relayUsernameState,
                    relayPassword = relayPasswordState,
                    selectedRelayDeviceId = selectedRelayDeviceIdState,
                    relayAccessToken = relayAccessTokenState,
                    scope = scope,
                    connectionAssistVersion = connectionAssistVersionState,
                    connectionAssistState = connectionAssistState,
                    message = messageState,
                    relayDevices = relayDevicesState,
                    actionLabel = item.name + " cihaza kaydediliyor",
                    action = VaultRelayDownloadAction(
                        context = context,
                        item = item,
                        destination = destination,
                        relayUrlState = relayUrlState,
                        selectedRelayDeviceIdState = selectedRelayDeviceIdState,
                        useRelayState = useRelayState,
                        vaultSessionState = vaultSessionState
                    )::invoke
                )
            } else {
                // In the direct branch bearerAuth is false and the API key is sent as auth; no
                // explicit device id is passed to vaultPath, whereas the relay action passes the
                // resolved one.
                GalvaVoRepository.downloadVaultItem(
                    context = context,
                    baseUrl = baseUrlState.readBaseUrl(),
                    path = useRelayState.vaultPath(selectedRelayDeviceIdState, "items/${item.id}/content"),
                    auth = apiKeyState.readApiKey(),
                    bearerAuth = false,
                    sessionToken = vaultSessionState.readVaultSession(),
                    destination = destination
                )
            }
        }.onSuccess {
            messageState.setMessage("${item.name} cihaza kaydedildi.")
        }.onFailure { error ->
            if (useRelayState.readUseRelay()) {
                // The use-relay state is read a second time here, so if it changed while the
                // download ran, the assist follows the new value.
                showRelayRetryFailureAssist(scope, connectionAssistVersionState, connectionAssistState, error)
            }
            // A fixed message is shown when the exception carries none.
            messageState.setMessage(error.message ?: "Vault dosyasi kaydedilemedi.")
        }
        busyState.setBusy(false)
    }
}
