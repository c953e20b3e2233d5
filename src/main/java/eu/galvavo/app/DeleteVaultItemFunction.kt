/*
 * Packages deleteVaultItem as a callback that takes one VaultItemSummary, so a caller supplies
 * only the item and every other input comes from holders fixed at construction. The fields are
 * MutableState references, not snapshots of their values. Each invoke therefore passes the values
 * current at call time, and any writes deleteVaultItem makes to them reach every composable
 * reading the same holders.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor order differs from the argument order in the call below. Because the call uses
 * named arguments, reordering these fields changes nothing at the call site.
 */
internal class DeleteVaultItemFunction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val selectedRelayDeviceId: MutableState<String>,
    private val vaultSession: MutableState<String>,
    private val context: Context,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val message: MutableState<String>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val vaultStatus: MutableState<VaultStatusSummary?>,
    private val vaultItems: MutableState<List<VaultItemSummary>>,
) : (VaultItemSummary) -> Unit {
    /**
     * Returns Unit, so the caller sees outcomes only through the shared holders and whatever side
     * effects deleteVaultItem has.
     */
    override fun invoke(item: VaultItemSummary) {
        deleteVaultItem(
            scope = scope,
            busy = busy,
            useRelay = useRelay,
            relayUrl = relayUrl,
            selectedRelayDeviceId = selectedRelayDeviceId,
            vaultSession = vaultSession,
            context = context,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            message = message,
            relayDevices = relayDevices,
            baseUrl = baseUrl,
            apiKey = apiKey,
            vaultStatus = vaultStatus,
            vaultItems = vaultItems,
            item = item,
        )
    }
}
