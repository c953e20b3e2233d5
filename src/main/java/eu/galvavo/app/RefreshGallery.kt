package eu.galvavo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Uses the "camera-roll" library type against the current relay and folder.
 */
suspend fun refreshGallery(
    galleryFiles: Ref.ObjectRef<List<RemoteFileItem>>,
    galvaVoAppSelectedRelayUrlDelegate: MutableState<String>,
    galvaVoAppGalleryFolderPathDelegate: MutableState<String>,
    accessToken: String,
    relayDevice: RelayDeviceResolution,
) {
    // Replaces the whole list; if the fetch throws, the previous list is kept.
    galleryFiles.element = GalvaVoRepository.fetchFilesViaRelay(
        relayUrl = relayUrl(galvaVoAppSelectedRelayUrlDelegate),
        accessToken = accessToken,
        targetDeviceId = relayDevice.deviceId,
        libraryType = "camera-roll",
        folderPath = normalizedFolder(galvaVoAppGalleryFolderPathDelegate),
    )
}
