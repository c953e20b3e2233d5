/*
 * Runs the relay check that follows a QR scan and updates the shared Compose state with the
 * outcome. It sets busy and a progress message, then calls galvaVoAppHydrateRelayDataAfterQr
 * inside runCatching, so any exception thrown there goes to the failure branch. On success the
 * relay is marked validated, and setupLandingVisible chooses the next step: either finish the
 * setup wizard with a success check and a health record, or go straight to the gallery. Both
 * branches clear busy.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun galvaVoAppStartQrScannerRelaySetup(
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    relayUrl: MutableState<String>,
    folderPath: MutableState<String>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    storageSummary: MutableState<StorageSummary?>,
    scope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    context: Context,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    wizardRelayValidated: MutableState<Boolean>,
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    relaySetupCheck: MutableState<SetupCheckState>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    currentTab: MutableState<HomeTab>,
) {
    // Busy is set before the suspend call and is cleared only in the onSuccess and onFailure
    // blocks, so every exit path has to reset it.
    busy.value = true
    message.value = "Relay QR bilgileri yüklendi, bağlantı test ediliyor..."
    runCatching {
        galvaVoAppHydrateRelayDataAfterQr(relayUrl, folderPath, galleryFiles, documentFiles, storageSummary, scope, useRelay, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, diagnosticsReport, context, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    }.onSuccess {
        // This flag is set on any success, whichever branch runs next.
        wizardRelayValidated.value = true
        // When the wizard landing is showing, the wizard is finished; otherwise the user goes
        // directly to the gallery.
        if (setupLandingVisible(setupWizardVisible, setupWizardCompleted)) {
            relaySetupCheck.value = SetupCheckState(
                SetupCheckStatus.Success,
                "Relay bağlantı hazır",
                "${selectedRelayDeviceId.value.ifBlank { "Seçili cihaz" }} üzerinde ${galleryFiles.value.size} fotoğraf ve ${documentFiles.value.size} belge görüldü.",
            )
            // This health record uses the "relay" key and recordEvent = true, with the same counts
            // as the setup check.
            galvaVoAppRecordConnectionHealth(context, connectionHealth, scope, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, "relay", SetupCheckStatus.Success, "Relay bağlantı sağlıklı", "${selectedRelayDeviceId.value.ifBlank { "Seçili cihaz" }} üzerinde ${galleryFiles.value.size} fotoğraf ve ${documentFiles.value.size} belge listelendi.", recordEvent = true)
            completeSetupWizard(context, setupWizardCompleted, setupWizardVisible, currentTab, message, "${galleryFiles.value.size} fotoğraf ve ${documentFiles.value.size} belgeyle relay eşleşmesi tamamlandı.")
        } else {
            currentTab.value = HomeTab.Gallery
            message.value = "${galleryFiles.value.size} fotoğraf ve ${documentFiles.value.size} belgeyle relay bağlantısı hazır."
        }
        busy.value = false
    }.onFailure { error ->
        message.value = error.message ?: "Relay QR bilgileri kaydedildi ama bağlantı test edilemedi."
        busy.value = false
    }
}
