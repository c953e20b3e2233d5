/*
 * Downloads one remote file through the relay into a local file, addressing it by device ID,
 * active library and full path.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun downloadOfflineFile(
    accessToken: String,
    device: RelayDeviceResolution,
    activeLibrary: String,
    file: RemoteFileItem,
    destination: File,
    relayUrl: String,
    folderPath: MutableState<String>
) {
    GalvaVoRepository.downloadFileToLocalFileViaRelay(
        relayUrl = relayUrl,
        accessToken = accessToken,
        deviceId = device.deviceId,
        libraryId = activeLibrary,
        filePath = file.fullFilePath(folderPath.value),
        destination = destination
    )
}
