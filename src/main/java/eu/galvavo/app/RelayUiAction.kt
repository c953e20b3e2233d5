package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val RelayRetryAssistVisibleMillis = 15_000L

/**
 * Runs one relay step for the UI: logs in when no access token is held, resolves the relay device
 * (the selected one, or a connected one that is then selected and saved) and hands both to action.
 * A failure shows the relay retry assist and is rethrown to the caller. The progress text is cleared
 * when the action succeeds.
 */
internal suspend fun <T> runRelayUiAction(
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    actionLabel: String,
    action: suspend (accessToken: String, resolution: RelayDeviceResolution) -> T,
): T {
    message.setMessage("$actionLabel...")
    var actionStarted = false
    try {
        loadRelayDevicesInternal(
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
        )
        val deviceId = selectedRelayDeviceId.value.trim()
        if (deviceId.isBlank()) {
            throw IllegalStateException("Relay hesabında bağlı cihaz yok. Cihaz ID girip tekrar bağlan.")
        }
        actionStarted = true
        return action(relayAccessToken.value, RelayDeviceResolution(relayDevices.value, deviceId))
            .also { if (message.value == "$actionLabel...") message.value = "" }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // An HTTP answer to the action is the PC's own, forwarded by the relay that took the token
        // just before: it is shown as it is, and the login stays.
        if (actionStarted && error is RelayHttpException) throw error
        // An expired or revoked token is dropped, so the next try logs in again.
        if (error is RelayHttpException && error.statusCode == 401) relayAccessToken.value = ""
        showRelayRetryFailureAssist(scope, connectionAssistVersion, connectionAssistState, error)
        throw error
    }
}

/**
 * Shows the relay failure in connectionAssistState and hides it again after a while, unless a newer
 * assist or a clear came in between (connectionAssistVersion tells them apart).
 */
internal fun showRelayRetryFailureAssist(
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    error: Throwable,
) {
    val version = connectionAssistVersion.value + 1
    connectionAssistVersion.value = version
    connectionAssistState.value = SetupCheckState(
        SetupCheckStatus.Error,
        "Relay bağlantısı kurulamadı",
        (error.message ?: "Relay isteği başarısız.") + " Bağlantıyı kontrol edip tekrar dene.",
    )
    scope.launch {
        delay(RelayRetryAssistVisibleMillis)
        if (connectionAssistVersion.value == version) {
            clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
        }
    }
}

internal fun clearConnectionAssistState(
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
) {
    connectionAssistVersion.value = connectionAssistVersion.value + 1
    connectionAssistState.value = SetupCheckState(SetupCheckStatus.Idle, "", "")
}
