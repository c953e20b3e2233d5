/*
 * Fetches two file listings through the relay for a resolved device and stores them in the public
 * remotePhotos and remoteDocuments fields, replacing the values passed to the constructor; the
 * relay URL and the normalized folder are read from the shared states on every call.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState

internal class RelaySetupFilesLoader(
    private val relayUrlState: MutableState<String>,
    private val folderPathState: MutableState<String>,
    var remotePhotos: List<RemoteFileItem>,
    var remoteDocuments: List<RemoteFileItem>
) {
    suspend operator fun invoke(
        accessToken: String,
        resolved: RelayDeviceResolution
    ) {
        // The camera-roll listing keeps only non-directory entries whose name passes isImage,
        // while documents keeps every non-directory entry; the fetches run one after the other, so
        // if either throws, neither field is reassigned.
        remotePhotos = GalvaVoRepository.fetchFilesViaRelay(
            relayUrl = relayUrlState.readRelayUrl(),
            accessToken = accessToken,
            deviceId = resolved.deviceId,
            libraryId = "camera-roll",
            folder = folderPathState.normalizedFolder()
        ).filter { !it.isDirectory && isImage(it.name) }
        remoteDocuments = GalvaVoRepository.fetchFilesViaRelay(
            relayUrl = relayUrlState.readRelayUrl(),
            accessToken = accessToken,
            deviceId = resolved.deviceId,
            libraryId = "documents",
            folder = folderPathState.normalizedFolder()
        ).filter { !it.isDirectory }
    }
}
