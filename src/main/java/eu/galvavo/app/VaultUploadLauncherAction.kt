/*
 * Uploads picked content URIs to the vault one at a time, then refreshes the vault status and item
 * list. Each file goes either through runRelayUiAction, which runs a VaultRelayUploadAction with
 * the token and resolution it supplies, or directly to baseUrl with the API key and vault session.
 * All inputs and results are Compose states shared with the UI, and busy marks the whole run. An
 * exception escaping an upload or the refresh stops the remaining files, skips the refresh and is
 * reported through message.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun vaultUploadLauncherAction(
    busy: MutableState<Boolean>,
    uris: List<Uri>,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    vaultSession: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    vaultStatus: MutableState<VaultStatusSummary?>,
    vaultItems: MutableState<List<VaultItemSummary>>
) {
    // Set before any network work so the UI sees the operation as running until the final reset.
    busy.value = true
    var uploaded = 0
    runCatching {
        uris.forEach { uri ->
            if (useRelay.value) {
                runRelayUiAction(
                    context = context,
                    useRelay = useRelay,
                    relayUrl = relayUrl,
                    relayUsername = relayUsername,
                    relayPassword = relayPassword,
                    selectedRelayDeviceId = selectedRelayDeviceId,
                    relayAccessToken = relayAccessToken,
                    scope = scope,
                    connectionAssistVersion = connectionAssistVersion,
                    connectionAssistState = connectionAssistState,
                    message = message,
                    relayDevices = relayDevices,
                    actionLabel = "Vault dosyasi yukleniyor"
                ) { token, resolution ->
                    VaultRelayUploadAction(
                        context = context,
                        uri = uri,
                        relayUrlState = relayUrl,
                        selectedRelayDeviceIdState = selectedRelayDeviceId,
                        useRelayState = useRelay,
                        vaultSessionState = vaultSession
                    )(token, resolution)
                }
            } else {
                // The direct path authenticates with the API key as a non-bearer credential and
                // sends the vault session token alongside it.
                GalvaVoRepository.uploadVaultFile(
                    context = context,
                    baseUrl = baseUrl.value,
                    path = vaultPath(selectedRelayDeviceId, useRelay, "items"),
                    auth = apiKey.value,
                    bearerAuth = false,
                    sessionToken = vaultSession.value,
                    uri = uri
                )
            }
            // Counts only files whose upload call returned; with three URIs and a failure on the
            // second, the count stops at one and the success message is never shown.
            uploaded++
        }
        // Runs once after all uploads, including for an empty list, so the status and items
        // reflect every file added.
        refreshVaultInternal(
            vaultSession = vaultSession,
            useRelay = useRelay,
            baseUrl = baseUrl,
            selectedRelayDeviceId = selectedRelayDeviceId,
            apiKey = apiKey,
            relayUrl = relayUrl,
            context = context,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            relayAccessToken = relayAccessToken,
            scope = scope,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            message = message,
            relayDevices = relayDevices,
            vaultStatus = vaultStatus,
            vaultItems = vaultItems
        )
    }.onSuccess {
        // An empty URI list still reaches here and reports zero items added.
        message.value = "$uploaded oge Vault'a eklendi."
    }.onFailure {
        // The relay failure assist is shown only if relay mode is on at the moment the error is
        // handled.
        if (useRelay.value) {
            showRelayRetryFailureAssist(
                scope = scope,
                connectionAssistVersion = connectionAssistVersion,
                connectionAssistState = connectionAssistState,
                error = it
            )
        }
        // Falls back to a fixed text when the error carries no message.
        message.value = it.message ?: "Vault yuklemesi basarisiz."
    }
    // Reached after both success and failure, because runCatching captures the error instead of
    // rethrowing it.
    busy.value = false
}
