/*
 * Connects the app to a relay server, then reloads the screens that depend on it, working only
 * through Compose MutableState holders passed in by the caller. It first clears the relay access
 * token, runs the selected-device claim step and loads the relay device list. Only if both steps
 * finish without throwing does it complete the setup wizard or report the device count, then
 * refresh gallery, documents and paired devices. Errors from the first two steps become a user
 * message instead of being thrown.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Apart from scope and context, every parameter is shared UI state that is read and overwritten in
 * place, so the caller sees messages, tokens and lists change as the function runs; most are only
 * forwarded to helpers that take overlapping subsets.
 */
internal suspend fun connectRelayAndRefresh(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    wizardRelayValidated: MutableState<Boolean>,
    currentTab: MutableState<HomeTab>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    folderPath: MutableState<String>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    documentFiles: MutableState<List<RemoteFileItem>>,
) {
    // Busy is set before any network work; this function clears it only on failure, and on success
    // it stays set when handed to the refresh helpers.
    busy.value = true
    message.value = "Relay bağlantısı kuruluyor..."
    // runCatching covers only the claim and the device load; an exception thrown inside the
    // onSuccess block, including from the refresh calls, is not caught here.
    runCatching {
        // Cleared first so a token from an earlier connection is not carried into this attempt.
        relayAccessToken.value = ""
        // Runs before the device load, which receives the same token state that this call may have
        // just written.
        claimSelectedRelayDeviceIfNeeded(
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            scope = scope,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            message = message,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
        )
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
    }.onSuccess {
        // The wizard path needs both the landing screen showing and at least one device: with 3
        // devices it marks the relay validated and completes setup with a message naming 3
        // devices; with 0 devices it takes the else branch even during setup.
        if (setupLandingVisible(setupWizardVisible, setupWizardCompleted) && relayDevices.value.isNotEmpty()) {
            wizardRelayValidated.value = true
            completeSetupWizard(
                context = context,
                setupWizardCompleted = setupWizardCompleted,
                setupWizardVisible = setupWizardVisible,
                currentTab = currentTab,
                message = message,
                successMessage = "Relay bağlandı ve ${relayDevices.value.size} cihaz hazır.",
            )
        } else {
            // An empty list gives the connected-but-no-device text, while 2 devices give "2 cihaz
            // bulundu.".
            message.value = if (relayDevices.value.isEmpty()) "Relay bağlandı ama cihaz bulunamadı." else "${relayDevices.value.size} cihaz bulundu."
        }

        // The three refreshes run in a fixed order, gallery, documents, then paired devices, and
        // only after a successful connection; each receives the same busy and message states this
        // function set.
        refreshGallery(
            scope = scope,
            useRelay = useRelay,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            baseUrl = baseUrl,
            apiKey = apiKey,
            galleryFiles = galleryFiles,
            message = message,
            busy = busy,
            folderPath = folderPath,
            context = context,
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            relayDevices = relayDevices,
            pairedDevices = pairedDevices,
            securityEvents = securityEvents,
            trashEntries = trashEntries,
            storageSummary = storageSummary,
            diagnosticsReport = diagnosticsReport,
        )
        refreshDocuments(
            scope = scope,
            useRelay = useRelay,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            baseUrl = baseUrl,
            apiKey = apiKey,
            documentFiles = documentFiles,
            message = message,
            busy = busy,
            folderPath = folderPath,
            context = context,
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            relayDevices = relayDevices,
            pairedDevices = pairedDevices,
            securityEvents = securityEvents,
            trashEntries = trashEntries,
            storageSummary = storageSummary,
            diagnosticsReport = diagnosticsReport,
        )
        refreshPairedDevices(
            scope = scope,
            baseUrl = baseUrl,
            apiKey = apiKey,
            pairedDevices = pairedDevices,
            securityEvents = securityEvents,
            trashEntries = trashEntries,
            storageSummary = storageSummary,
            diagnosticsReport = diagnosticsReport,
            useRelay = useRelay,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            context = context,
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            message = message,
            relayDevices = relayDevices,
        )
    }.onFailure { error ->
        message.value = error.message ?: "Relay bağlantısı başarısız."
        // The error's own message is shown, or a fixed connection-failed text when it has none;
        // busy is cleared and none of the refreshes run.
        busy.value = false
    }
}
