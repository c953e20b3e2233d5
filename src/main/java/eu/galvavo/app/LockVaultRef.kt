/*
 * Builds a no-argument callback that calls lockVault with the context, scope and state holders
 * captured here. Building it has no effect; the work happens only when the callback is invoked,
 * once per invocation.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other builders, this one takes the context first and has no busy flag, and it also
 * carries the preview and pending-download holders. Every argument is forwarded in the order
 * declared. The holders are captured as objects, so lockVault receives the same instances the
 * caller keeps.
 */
internal fun lockVaultRef(context: Context, scope: CoroutineScope, vaultSession: MutableState<String>, vaultItems: MutableState<List<VaultItemSummary>>, vaultStatus: MutableState<VaultStatusSummary?>, vaultPreview: MutableState<Pair<VaultItemSummary, File>?>, pendingVaultDownload: MutableState<VaultItemSummary?>, useRelay: MutableState<Boolean>, baseUrl: MutableState<String>, selectedRelayDeviceId: MutableState<String>, apiKey: MutableState<String>, relayUrl: MutableState<String>, relayUsername: MutableState<String>, relayPassword: MutableState<String>, relayAccessToken: MutableState<String>, connectionAssistVersion: MutableState<Int>, connectionAssistState: MutableState<SetupCheckState>, message: MutableState<String>, relayDevices: MutableState<List<RelayDeviceSummary>>): () -> Unit = { lockVault(context, scope, vaultSession, vaultItems, vaultStatus, vaultPreview, pendingVaultDownload, useRelay, baseUrl, selectedRelayDeviceId, apiKey, relayUrl, relayUsername, relayPassword, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices) }
