package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Here vaultStatus comes third, matching recoverVault's order. Many parameters share the type
 * MutableState<String>, so a swap still compiles. The answers list is forwarded unchanged, empty or
 * not.
 */
internal fun recoverVaultRef(scope: CoroutineScope, busy: MutableState<Boolean>, vaultStatus: MutableState<VaultStatusSummary?>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultItems: MutableState<List<VaultItemSummary>>): (List<String>) -> Unit = { answers -> recoverVault(scope, busy, vaultStatus, vaultSession, useRelay, baseUrl, selectedRelayDeviceId, apiKey, relayUrl, context, relayUsername, relayPassword, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices, vaultItems, answers) }
