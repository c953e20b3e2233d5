/*
 * Turns previewVaultItem into a callback that takes one VaultItemSummary, holding the coroutine
 * scope, the context and fifteen state holders that the call forwards unchanged. Its connection
 * inputs match those of DeleteVaultItemFunction. In place of the status and item-list holders, it
 * carries vaultPreview.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * vaultPreview holds a nullable Pair of the item and a File. Because the holder itself is passed,
 * previewVaultItem can set or clear it, and composables reading it see the change.
 */
internal class PreviewVaultItemFunction(
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val selectedRelayDeviceId: MutableState<String>,
    private val vaultSession: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val vaultPreview: MutableState<Pair<VaultItemSummary, File>?>,
) : (VaultItemSummary) -> Unit {
    /**
     * No values are copied here, so any relay, session or credential values changed after
     * construction are what the next invoke passes along.
     */
    override fun invoke(item: VaultItemSummary) {
        previewVaultItem(
            scope = scope,
            message = message,
            context = context,
            busy = busy,
            useRelay = useRelay,
            relayUrl = relayUrl,
            selectedRelayDeviceId = selectedRelayDeviceId,
            vaultSession = vaultSession,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            relayDevices = relayDevices,
            baseUrl = baseUrl,
            apiKey = apiKey,
            vaultPreview = vaultPreview,
            item = item,
        )
    }
}
