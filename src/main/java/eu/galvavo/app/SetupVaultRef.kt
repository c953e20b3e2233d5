/*
 * Builds a two-argument callback taking a passphrase and a list of string pairs, which it forwards
 * with the captured state holders to setupVault. Nothing happens until the callback is invoked,
 * and each invocation makes one call.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The pair list is passed on unchanged, whether empty or not. The vaultStatus and vaultItems
 * holders come last, just before the two callback arguments, in the order declared here.
 */
internal fun setupVaultRef(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultItems: MutableState<List<VaultItemSummary>>): (String, List<Pair<String, String>>) -> Unit = { passphrase, recovery -> setupVault(scope, busy, vaultSession, useRelay, baseUrl, selectedRelayDeviceId, apiKey, relayUrl, context, relayUsername, relayPassword, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices, vaultStatus, vaultItems, passphrase, recovery) }
