package eu.galvavo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Uses the "documents" library type against the current relay and folder.
 */
suspend fun refreshDocuments(
    documentsFiles: Ref.ObjectRef<List<RemoteFileItem>>,
    galvaVoAppSelectedRelayUrlDelegate: MutableState<String>,
    galvaVoAppDocumentsFolderPathDelegate: MutableState<String>,
    accessToken: String,
    relayDevice: RelayDeviceResolution,
) {
    // Replaces the whole list; if the fetch throws, the previous list is kept.
    documentsFiles.element = GalvaVoRepository.fetchFilesViaRelay(
        relayUrl = relayUrl(galvaVoAppSelectedRelayUrlDelegate),
        accessToken = accessToken,
        targetDeviceId = relayDevice.deviceId,
        libraryType = "documents",
        folderPath = normalizedFolder(galvaVoAppDocumentsFolderPathDelegate),
    )
}
