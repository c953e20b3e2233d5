package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the picked files to the "documents" target in the current folder, then reloads that
 * listing and the paired devices.
 */
private suspend fun uploadDocuments(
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
    connectionAssistState: MutableState<SetupCheckState?>,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    setPairedDevices: (List<PairedDeviceSummary>) -> Unit,
    setSecurityEvents: (List<SecurityEventSummary>) -> Unit,
    setTrashEntries: (List<TrashEntrySummary>) -> Unit,
    setDiagnosticsReport: (DiagnosticsReportSummary?) -> Unit,
    folderPath: MutableState<String>,
    setDocumentFiles: (List<RemoteFileItem>) -> Unit,
    storageSummary: MutableState<StorageSummary?>,
) {
    // Busy is raised before any work. Only the failure branch clears it here; on success, setBusy
    // is handed to refreshDocuments instead.
    setBusy(true)
    setMessage("${uris.size} dosya yukleniyor...")
    runCatching {
        // The upload reads folderPath once. The refresh below reads it again, so both use the same
        // folder only if it stays unchanged meanwhile.
        uploadUris(uris, "documents", context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, setMessage, relayDevices, folderPath.value, storageSummary)
    }.onSuccess { result ->
        clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
        setMessage(result.summary("dosya"))
        // The summary is set first. Both refreshes also receive setMessage, so a later message
        // from them can replace it.
        refreshDocuments(scope, context, folderPath.value, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, setBusy, setMessage, relayDevices, setDocumentFiles, setPairedDevices, setSecurityEvents, setTrashEntries, setDiagnosticsReport, storageSummary)
        refreshPairedDevices(scope, context, baseUrl, apiKey, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, connectionAssistVersion, connectionAssistState, setMessage, relayDevices, setPairedDevices, setSecurityEvents, setTrashEntries, setDiagnosticsReport, storageSummary)
    }.onFailure { error ->
        if (useRelay.value) showRelayRetryFailureAssist(scope, connectionAssistVersion, connectionAssistState, error)
        // If the error has no message, this fixed text is shown. The relay retry assist above
        // appears only in relay mode.
        setMessage(error.message ?: "Dosya yukleme basarisiz.")
        setBusy(false)
    }
}
