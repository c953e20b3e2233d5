/*
 * Builds a callback that takes a new passphrase and passes it to changeVaultPassword along with
 * the captured scope, context and state holders. Building the callback has no effect; each later
 * invocation makes one call.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are captured as objects, not as their current values. They are forwarded in the
 * order declared here, and vault status and items are not among them.
 */
internal fun changeVaultPasswordRef(scope: CoroutineScope, busy: MutableState<Boolean>, vaultSession: MutableState<String>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, context: Context, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>): (String) -> Unit = { newPassphrase -> changeVaultPassword(scope, busy, vaultSession, useRelay, baseUrl, selectedRelayDeviceId, apiKey, relayUrl, context, relayUsername, relayPassword, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices, newPassphrase) }
