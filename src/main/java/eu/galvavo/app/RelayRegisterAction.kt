/*
 * Registers a new relay account, stores the returned access token, then runs the device-claim and
 * device-list steps in that order inside one runCatching, so any exception from these steps ends
 * in a single failure message. On success it either finishes the setup wizard or only posts a
 * message, depending on whether the setup landing is visible and the relay device list is
 * non-empty. It then starts the gallery, document and paired-device refreshes. All state lives in
 * Compose MutableState holders supplied by the caller, so every write here reaches the UI that
 * owns them.
 */
package eu.galvavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal suspend fun relayRegisterAction(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    scope: CoroutineScope,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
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
    // The busy flag and a progress message are set before the suspending register call, so the
    // user sees feedback while it runs.
    busy.value = true
    message.value = "Hesap oluşturuluyor..."
    runCatching {
        // The token is written to relayAccessToken before the next calls, which receive that same
        // holder and can read the new value.
        val accessToken = GalvaVoRepository.relayRegister(relayUrl.value, relayUsername.value, relayPassword.value)
        relayAccessToken.value = accessToken
        // The claim runs before the device list is loaded, so the list fetched next can reflect
        // any claim made here; an exception from either call skips the rest and goes to onFailure.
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
        // Finishing the wizard needs both a visible setup landing and at least one relay device.
        // For example, with two devices the wizard closes with a message quoting 2. With zero
        // devices, the user is instead told to enter a device ID and connect again.
        if (setupLandingVisible(setupWizardVisible, setupWizardCompleted) && relayDevices.value.isNotEmpty()) {
            wizardRelayValidated.value = true
            completeSetupWizard(
                context = context,
                setupWizardCompleted = setupWizardCompleted,
                setupWizardVisible = setupWizardVisible,
                currentTab = currentTab,
                message = message,
                successMessage = "Relay hesabı oluştu ve ${relayDevices.value.size} cihaz hazır.",
            )
        } else {
            message.value = if (relayDevices.value.isEmpty()) {
                "Hesap oluştu. Şimdi cihaz ID girip tekrar bağlanabilirsin."
            } else {
                "Hesap oluştu ve ${relayDevices.value.size} cihaz hazır."
            }
        }
        // The three refreshes start only after the final message is set, and each receives the
        // shared state holders and the scope.
        refreshGallery(scope, useRelay, relayUrl, relayUsername, relayPassword, baseUrl, apiKey, galleryFiles, message, busy, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
        refreshDocuments(scope, useRelay, relayUrl, relayUsername, relayPassword, baseUrl, apiKey, documentFiles, message, busy, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
        refreshPairedDevices(scope, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, useRelay, relayUrl, relayUsername, relayPassword, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    }.onFailure {
        // Falls back to a fixed text when the exception carries no message.
        message.value = it.message ?: "Hesap oluşturma başarısız."
        // On success the refresh calls take over the busy flag
        busy.value = false
    }
}
