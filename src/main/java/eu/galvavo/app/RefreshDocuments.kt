/*
 * Lists the "documents" library for the current folder and drops directories. The suspend overload
 * is the relay step: it fetches through the relay with an access token and a resolved device, then
 * writes the result into a shared reference. refreshRemoteLibrary creates that reference and reads
 * it back once the relay action finishes. The outer overload supplies the library id, the noun
 * used in status messages and the directory filter.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The result is written into documentsFiles.element rather than returned, so the step fits the
 * relayStep signature. Because the assignment happens only after the fetch returns, a throwing
 * fetch leaves the element unchanged.
 */
internal suspend fun refreshDocuments(
    documentsFiles: Ref.ObjectRef<List<RemoteFileItem>>,
    relayUrl: MutableState<String>,
    folderPath: MutableState<String>,
    accessToken: String,
    relayDevice: RelayDeviceResolution,
) {
    // The folder is normalized the same way as on the direct path in refreshRemoteLibrary, so both
    // modes request the same folder string.
    documentsFiles.element = GalvaVoRepository.fetchFilesViaRelay(
        relayUrl = relayUrl.readRelayUrl(),
        accessToken = accessToken,
        deviceId = relayDevice.deviceId,
        libraryId = "documents",
        folder = folderPath.normalizedFolder(),
    )
}

/**
 * Reloads the PC's "documents" library (files of the current folder) into documentFiles, through
 * the relay or directly. Same parameters and order as refreshGallery.
 */
internal fun refreshDocuments(
    scope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    folderPath: MutableState<String>,
    context: Context,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) {
    // The positional arguments after target must follow refreshRemoteLibrary's declared order.
    // Several neighbours are MutableState<String>, so swapping two of them would still compile.
    refreshRemoteLibrary(
        libraryId = "documents",
        noun = "dosya",
        keep = { !it.isDirectory },
        relayStep = { listing, accessToken, resolution -> refreshDocuments(listing, relayUrl, folderPath, accessToken, resolution) },
        target = documentFiles,
        scope, context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
        baseUrl, apiKey, folderPath, connectionAssistVersion, connectionAssistState, message, busy, relayDevices,
    )
}
