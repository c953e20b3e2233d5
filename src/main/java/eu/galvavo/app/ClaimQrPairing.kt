/*
 * Redeems the one-time pairing token from a scanned QR payload and, on success, copies the
 * returned base URL, API key and folder path into the shared state and saves them. The flow then
 * splits. While the setup landing is showing, the wizard's local connection check takes over and
 * receives every state holder it updates. Otherwise the paired-device notification starts, the
 * wizard is marked validated and the Gallery tab is opened. A failed claim marks the wizard
 * unvalidated and shows the error text.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun claimQrPairing(
    payload: LocalPairingQrPayload,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
    context: Context,
    isBusy: MutableState<Boolean>,
    message: MutableState<String>,
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    uiScope: CoroutineScope,
    setupCheck: MutableState<SetupCheckState>,
    files: MutableState<List<RemoteFileItem>>,
    localWizardValidated: MutableState<Boolean>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    useRelay: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    currentTab: MutableState<HomeTab>
) {
    // isBusy is cleared by the local check in the wizard, and here on the other paths.
    isBusy.value = true
    message.value = "Tek kullanimlik eslesme dogrulaniyor..."
    runCatching {
        // The claim goes to the server named in the QR payload, not to the base URL held in state,
        // so a stale stored address does not affect pairing.
        GalvaVoRepository.claimPairing(
            baseUrl = payload.baseUrl,
            pairingToken = payload.pairingToken,
            deviceName = androidDeviceName()
        )
    }.onSuccess { settings ->
        baseUrl.value = settings.baseUrl
        apiKey.value = settings.apiKey
        folderPath.value = settings.folderPath
        // Saved only after all three fields hold the claimed values, so the stored connection
        // matches what the server returned.
        persistConnection(context, baseUrl, apiKey, folderPath)
        // Once the check is launched, it is responsible for clearing isBusy and setting the
        // message and validation flag on this path.
        if (setupLandingVisible(setupWizardVisible, setupWizardCompleted)) {
            validateLocalSetupConnection(
                uiScope,
                baseUrl,
                apiKey,
                setupCheck,
                message,
                isBusy,
                folderPath,
                files,
                localWizardValidated,
                context,
                connectionHealth,
                autoBackupSnapshot,
                documentSyncSnapshot,
                syncCenterSnapshot,
                useRelay,
                pairedDevices,
                securityEvents,
                trashEntries,
                storageSummary,
                diagnosticsReport,
                setupWizardVisible,
                setupWizardCompleted,
                currentTab
            )
        } else {
            notifyPaired(
                uiScope,
                useRelay,
                baseUrl,
                apiKey,
                pairedDevices,
                securityEvents,
                trashEntries,
                storageSummary,
                diagnosticsReport
            )
            // No connection test runs on this path, so the wizard is treated as validated as soon
            // as the claim succeeds.
            localWizardValidated.value = true
            currentTab.value = HomeTab.Gallery
            message.value = "Yerel ba\u011flant\u0131 bilgileri QR ile dolduruldu."
            // Cleared here because no later check will clear it on this path.
            isBusy.value = false
        }
    }.onFailure {
        localWizardValidated.value = false
        // The fixed hint is used only when the exception has no message of its own.
        message.value = it.message ?: "Eslesme bileti gecersiz veya suresi dolmus. PC'de QR sayfasini yenile."
        isBusy.value = false
    }
}
