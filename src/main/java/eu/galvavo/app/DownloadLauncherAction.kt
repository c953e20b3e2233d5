/*
 * Downloads one remote file into a Uri the caller supplies. When invoked, useRelay picks the
 * route: through runRelayUiAction with a relay token and resolved device, or directly with baseUrl
 * and apiKey. Around either route the action raises the busy flag and shows status messages. On
 * success it clears the connection-assist state. On failure it shows the relay retry assist (relay
 * mode only) and the error text. The busy flag is lowered in finally whatever the outcome.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState field is read when invoke runs, not when the action is built, so settings
 * changed in between take effect.
 */
internal class DownloadLauncherAction(
    private val file: RemoteFileItem,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val context: Context,
    private val libraryId: String,
    private val uri: Uri,
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val folderPath: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val selectedRelayDeviceId: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val scope: CoroutineScope,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
) {
    suspend operator fun invoke() {
        // busy is raised before the first network work, and only the finally block lowers it
        // again.
        busy.setBusy(true)
        message.setMessage("${file.name} indiriliyor...")
        try {
            // useRelay is read here and read again in the catch block. If it changes during the
            // download, the failure branch can take a different path from the download branch.
            if (useRelay.readUseRelay()) {
                // The lambda receives the access token and device resolution from
                // runRelayUiAction. The file path is rebuilt from the current folder path inside
                // the lambda.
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
                    actionLabel = "${file.name} indiriliyor",
                ) { accessToken, resolution ->
                    GalvaVoRepository.downloadFileViaRelay(
                        context = context,
                        relayUrl = relayUrl.readRelayUrl(),
                        accessToken = accessToken,
                        deviceId = resolution.deviceId,
                        libraryId = libraryId,
                        filePath = file.fullFilePath(folderPath.readFolderPath()),
                        destination = uri,
                    )
                }
            } else {
                // The direct route uses only baseUrl and apiKey; no relay token or device
                // resolution is involved.
                GalvaVoRepository.downloadFile(
                    context = context,
                    baseUrl = baseUrl.readBaseUrl(),
                    apiKey = apiKey.readApiKey(),
                    libraryId = libraryId,
                    filePath = file.fullFilePath(folderPath.readFolderPath()),
                    destination = uri,
                )
            }
            // Reached only when the download call returned without throwing, so any earlier
            // connection-assist hint is cleared after a real success.
            clearConnectionAssistState(
                connectionAssistVersion = connectionAssistVersion,
                connectionAssistState = connectionAssistState,
            )
            message.setMessage("${file.name} kaydedildi.")
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation is not shown as a download
            // failure. The finally block still resets busy.
            throw throwable
        } catch (throwable: Throwable) {
            if (useRelay.readUseRelay()) {
                showRelayRetryFailureAssist(
                    scope = scope,
                    connectionAssistVersion = connectionAssistVersion,
                    connectionAssistState = connectionAssistState,
                    error = throwable,
                )
            }
            // The generic failure text is used only when the throwable carries no message.
            message.setMessage(throwable.message ?: "Indirme basarisiz.")
        } finally {
            // Runs after success, after a handled failure and after cancellation alike.
            busy.setBusy(false)
        }
    }
}
