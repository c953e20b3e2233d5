/*
 * Lists the "camera-roll" library for the current folder, keeping only image files. The file also
 * holds refreshRemoteLibrary, the loader shared by the gallery and documents refreshes. A refresh
 * launches a coroutine that raises busy and then fetches the listing in one of two ways: through
 * runRelayUiAction with a library-specific relay step, or directly from baseUrl with apiKey. It
 * filters the files into the target state, sets a status message and lowers busy. In relay mode
 * the step hands its result back through a Ref.ObjectRef that refreshRemoteLibrary creates and
 * reads after the action.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This relay step only stores what the relay returns for the folder. Filtering to images happens
 * afterwards in refreshRemoteLibrary through keep.
 */
internal suspend fun refreshGallery(
    galleryFiles: Ref.ObjectRef<List<RemoteFileItem>>,
    relayUrl: MutableState<String>,
    folderPath: MutableState<String>,
    accessToken: String,
    relayDevice: RelayDeviceResolution,
) {
    galleryFiles.element = GalvaVoRepository.fetchFilesViaRelay(
        relayUrl = relayUrl.readRelayUrl(),
        accessToken = accessToken,
        deviceId = relayDevice.deviceId,
        libraryId = "camera-roll",
        folder = folderPath.normalizedFolder(),
    )
}

/**
 * Reloads the PC's photos (images in "camera-roll", current folder) into galleryFiles, through the
 * relay or directly. Runs in scope with busy raised.
 */
internal fun refreshGallery(
    scope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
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
    // keep rejects directories and any name isImage does not accept, so subfolders never appear in
    // the gallery list.
    refreshRemoteLibrary(
        libraryId = "camera-roll",
        noun = "fotograf",
        keep = { !it.isDirectory && isImage(it.name) },
        relayStep = { listing, accessToken, resolution -> refreshGallery(listing, relayUrl, folderPath, accessToken, resolution) },
        target = galleryFiles,
        scope, context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
        baseUrl, apiKey, folderPath, connectionAssistVersion, connectionAssistState, message, busy, relayDevices,
    )
}

/**
 * The shared body of refreshGallery and refreshDocuments. Relay mode goes through runRelayUiAction
 * with the library's relay step; a failure keeps the previous list and reports the error.
 */
internal fun refreshRemoteLibrary(
    libraryId: String,
    noun: String,
    keep: (RemoteFileItem) -> Boolean,
    relayStep: suspend (Ref.ObjectRef<List<RemoteFileItem>>, String, RelayDeviceResolution) -> Unit,
    target: MutableState<List<RemoteFileItem>>,
    scope: CoroutineScope,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    scope.launch {
        busy.setBusy(true)
        try {
            // Relay mode is read once here, so toggling it while a refresh runs does not change
            // the path this run takes.
            val files = if (useRelay.readUseRelay()) {
                // listing starts as the current list. If the relay action returns without running
                // the step, the old list is written back unchanged instead of being cleared.
                val listing = Ref.ObjectRef<List<RemoteFileItem>>().apply { element = target.value }
                runRelayUiAction(
                    context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
                    scope, connectionAssistVersion, connectionAssistState, message, relayDevices,
                    actionLabel = "Liste yukleniyor",
                ) { accessToken, resolution -> relayStep(listing, accessToken, resolution) }
                // This is read only after runRelayUiAction returns, so it holds whatever the step
                // last assigned.
                listing.element
            } else {
                // The direct path has no token or device resolution; it calls the repository with
                // the stored base URL, API key, library id and normalized folder.
                GalvaVoRepository.fetchFiles(baseUrl.readBaseUrl(), apiKey.readApiKey(), libraryId, folderPath.normalizedFolder())
            }
            // The same filter applies to both paths. For example, a folder holding 2 subfolders
            // and 10 files leaves 10 documents, or only the images among those files for the
            // gallery.
            target.value = files.filter(keep)
            // This is reached only on success, so a failed refresh leaves any connection-assist
            // state in place.
            clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
            // A result message set before the refresh (an upload summary) stays unless the list is
            // empty, where the empty state shows the message.
            if (target.value.isEmpty() || message.value.isBlank() || message.value.endsWith("...")) {
                // For example, with 12 images kept and a message of "Liste yukleniyor...", this
                // shows "12 fotograf listelendi."; with nothing kept it always shows the
                // empty-folder text.
                message.setMessage(
                    if (target.value.isEmpty()) "Bu klasorde $noun yok." else "${target.value.size} $noun listelendi."
                )
            }
        } catch (error: Throwable) {
            // target keeps its previous list here, because the assignment only follows a fetch
            // that completed. A null error message falls back to the generic text.
            message.setMessage(error.message ?: "Liste yuklenemedi.")
        } finally {
            // busy is lowered after success and failure alike, so an exception cannot leave the
            // busy indicator raised.
            busy.setBusy(false)
        }
    }
}
