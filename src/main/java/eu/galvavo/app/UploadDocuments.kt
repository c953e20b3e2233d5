/*
 * Uploads a list of picked content URIs to the "documents" target, then reloads the document
 * listing and the paired-device data. All state lives in Compose MutableState holders supplied by
 * the caller. The function reads connection settings from them and writes progress, results and
 * errors back into them. It raises busy and shows a count message, then runs uploadUris inside
 * runCatching. On success it clears the connection assist and starts both refreshes. On failure it
 * shows relay retry help (relay mode only), sets an error message and drops busy.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun uploadDocuments(
    uris: List<Uri>,
    context: Context,
    scope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    folderPath: MutableState<String>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    storageSummary: MutableState<StorageSummary?>,
) {
    // Busy is raised before any work. Only the failure branch clears it here; on success, busy
    // is handed to refreshDocuments instead.
    busy.setBusy(true)
    // The count comes straight from the list size, so three URIs give "3 dosya yukleniyor...". An
    // empty list still goes through uploadUris with a count of 0.
    message.setMessage("${uris.size} dosya yukleniyor...")
    runCatching {
        // folderPath is read once here, so the upload uses the folder selected when the call
        // starts, even if that state changes mid-upload. The "documents" string selects the upload
        // target.
        uploadUris(uris, "documents", context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, message, relayDevices, folderPath.value, storageSummary)
    }.onSuccess { result ->
        clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
        message.setMessage(result.summary("dosya"))
        // The summary is set first. Both refreshes also receive message, so a later message
        // from them can replace it.
        refreshDocuments(scope, useRelay, relayUrl, relayUsername, relayPassword, baseUrl, apiKey, documentFiles, message, busy, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
        refreshPairedDevices(scope, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, useRelay, relayUrl, relayUsername, relayPassword, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    }.onFailure { error ->
        if (useRelay.value) showRelayRetryFailureAssist(scope, connectionAssistVersion, connectionAssistState, error)
        // If the thrown error has no message, a fixed fallback text is used, so the progress text
        // is always replaced.
        message.setMessage(error.message ?: "Dosya yukleme basarisiz.")
        busy.setBusy(false)
    }
}
