/*
 * Builds a callback that takes a passphrase and hands it to unlockVault along with the captured
 * scope, context and state holders. Building the callback has no effect; each later invocation
 * makes one call.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Parameters are forwarded in the order declared, with vaultStatus and vaultItems last and the
 * passphrase after them. Because the holders are captured by reference, unlockVault receives the
 * same objects the caller keeps.
 */
internal fun unlockVaultRef(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultItems: MutableState<List<VaultItemSummary>>): (String) -> Unit = { passphrase -> unlockVault(scope, busy, vaultSession, useRelay, baseUrl, selectedRelayDeviceId, apiKey, relayUrl, context, relayUsername, relayPassword, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices, vaultStatus, vaultItems, passphrase) }
