package eu.galvavo.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Holds the state, launchers and options of the app; Content() is the Scaffold content.
internal class GalvaVoAppScaffoldContent(
    private val showSetupLanding: Boolean,
    private val context: Context,
    private val appLockEnabledState: MutableState<Boolean>,
    private val appUnlockedState: MutableState<Boolean>,
    private val appLockPromptPurposeState: MutableState<String>,
    private val appLockLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val currentTabState: MutableState<HomeTab>,
    private val setupModeState: MutableState<SetupMode>,
    private val useRelayState: MutableState<Boolean>,
    private val activity: Activity,
    private val scannerOptions: GmsBarcodeScannerOptions,
    private val scope: CoroutineScope,
    private val baseUrlState: MutableState<String>,
    private val folderPathState: MutableState<String>,
    private val setupWizardVisibleState: MutableState<Boolean>,
    private val setupWizardCompletedState: MutableState<Boolean>,
    private val wizardLocalValidatedState: MutableState<Boolean>,
    private val relayUrlState: MutableState<String>,
    private val relayUsernameState: MutableState<String>,
    private val selectedRelayDeviceIdState: MutableState<String>,
    private val wizardRelayValidatedState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val apiKeyState: MutableState<String>,
    private val localSetupCheckState: MutableState<SetupCheckState>,
    private val galleryFilesState: MutableState<List<RemoteFileItem>>,
    private val connectionHealthState: MutableState<ConnectionHealthSnapshot?>,
    private val autoBackupSnapshotState: MutableState<AutoBackupSnapshot?>,
    private val documentSyncSnapshotState: MutableState<DocumentSyncSnapshot?>,
    private val syncCenterSnapshotState: MutableState<SyncCenterSnapshot?>,
    private val pairedDevicesState: MutableState<List<PairedDeviceSummary>>,
    private val securityEventsState: MutableState<List<SecurityEventSummary>>,
    private val trashEntriesState: MutableState<List<TrashEntrySummary>>,
    private val storageSummaryState: MutableState<StorageSummary?>,
    private val diagnosticsReportState: MutableState<DiagnosticsReportSummary?>,
    private val relayPasswordState: MutableState<String>,
    private val relayAccessTokenState: MutableState<String>,
    private val documentFilesState: MutableState<List<RemoteFileItem>>,
    private val connectionAssistVersionState: MutableState<Int>,
    private val connectionAssistCheckState: MutableState<SetupCheckState>,
    private val relayDevicesState: MutableState<List<RelayDeviceSummary>>,
    private val relaySetupCheckState: MutableState<SetupCheckState>,
    private val discoveredServersState: MutableState<List<DiscoveredServer>>,
    private val uploadGalleryLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val syncPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val downloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val uploadDocumentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val vaultUploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val vaultDownloadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val autoBackupEnabledState: MutableState<Boolean>,
    private val autoBackupWifiOnlyState: MutableState<Boolean>,
    private val autoBackupChargingOnlyState: MutableState<Boolean>,
    private val autoBackupBatteryNotLowState: MutableState<Boolean>,
    private val documentSyncEnabledState: MutableState<Boolean>,
    private val documentSyncWifiOnlyState: MutableState<Boolean>,
    private val documentSyncChargingOnlyState: MutableState<Boolean>,
    private val documentSyncBatteryNotLowState: MutableState<Boolean>,
    private val documentSyncOverwriteRemoteState: MutableState<Boolean>,
    private val documentSyncDeleteRemoteState: MutableState<Boolean>,
    private val documentTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val screenProtectionEnabledState: MutableState<Boolean>,
    private val selectedPhotoState: MutableState<RemoteFileItem?>,
    private val offlineFilesVersionState: MutableState<Int>,
    private val offlineFilesState: MutableState<List<OfflineFileEntry>>,
    private val pendingDownloadState: MutableState<Pair<String, RemoteFileItem>?>,
    private val vaultStatusState: MutableState<VaultStatusSummary?>,
    private val vaultItemsState: MutableState<List<VaultItemSummary>>,
    private val vaultPreviewState: MutableState<Pair<VaultItemSummary, File>?>,
    private val vaultSessionState: MutableState<String>,
    private val pendingVaultDownloadState: MutableState<VaultItemSummary?>
) {

    /**
     * The Scaffold content: builds the callbacks from the app's actions over the held state and
     * shows GalvaVoAppBody.
     */
    @Composable
    fun Content(innerPadding: PaddingValues) {
        val startGallerySync = {
            GalvaVoAppActions.startGallerySyncOrRequestPermission(context, syncPermissionLauncher, scope, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, baseUrlState, apiKeyState, messageState, busyState, connectionAssistVersionState, connectionAssistCheckState, autoBackupSnapshotState, documentSyncSnapshotState, connectionHealthState, syncCenterSnapshotState, galleryFilesState, folderPathState, selectedRelayDeviceIdState, relayAccessTokenState, relayDevicesState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState)
        }
        val applyDiscoveredServer = ApplyDiscoveredServerRef(useRelayState, setupModeState, baseUrlState, apiKeyState, context, folderPathState, discoveredServersState, wizardLocalValidatedState, localSetupCheckState, messageState, scope, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, setupWizardVisibleState, setupWizardCompletedState, connectionHealthState, autoBackupSnapshotState, documentSyncSnapshotState, syncCenterSnapshotState, currentTabState, busyState, galleryFilesState)
        val refreshSyncStatus = {
            galvaVoAppRefreshSyncStatus(scope, context, autoBackupSnapshotState, documentSyncSnapshotState, connectionHealthState, syncCenterSnapshotState)
        }
        GalvaVoAppBody(
            innerPadding, showSetupLanding, context, appLockEnabledState, appUnlockedState, currentTabState, setupModeState,
            useRelayState, baseUrlState, folderPathState, wizardLocalValidatedState, relayUrlState, relayUsernameState,
            selectedRelayDeviceIdState, wizardRelayValidatedState, messageState, busyState, apiKeyState,
            localSetupCheckState, galleryFilesState, connectionHealthState, autoBackupSnapshotState,
            documentSyncSnapshotState, syncCenterSnapshotState, pairedDevicesState, securityEventsState,
            trashEntriesState, storageSummaryState, diagnosticsReportState, relayPasswordState, relayAccessTokenState,
            documentFilesState, connectionAssistCheckState, relayDevicesState, relaySetupCheckState,
            discoveredServersState, uploadGalleryLauncher, uploadDocumentsLauncher, vaultUploadLauncher,
            autoBackupEnabledState, autoBackupWifiOnlyState, autoBackupChargingOnlyState, autoBackupBatteryNotLowState,
            documentSyncEnabledState, documentSyncWifiOnlyState, documentSyncChargingOnlyState,
            documentSyncBatteryNotLowState, documentSyncOverwriteRemoteState, documentSyncDeleteRemoteState,
            documentTreeLauncher, screenProtectionEnabledState, selectedPhotoState, offlineFilesState, vaultStatusState,
            vaultItemsState, vaultPreviewState,
            scanPairingQr = {
                scanPairingQr(activity, scannerOptions, messageState) { text ->
                    handleScannedPairingText(text, scope, context, busyState, messageState, setupModeState, useRelayState, baseUrlState, apiKeyState, folderPathState, relayUrlState, relayUsernameState, relayPasswordState, selectedRelayDeviceIdState, relayAccessTokenState, relayDevicesState, connectionAssistVersionState, connectionAssistCheckState, setupWizardVisibleState, setupWizardCompletedState, wizardLocalValidatedState, wizardRelayValidatedState, localSetupCheckState, relaySetupCheckState, galleryFilesState, documentFilesState, connectionHealthState, autoBackupSnapshotState, documentSyncSnapshotState, syncCenterSnapshotState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, currentTabState)
                }
            },
            discoverNearbyServer = { silent ->
                discoverNearbyServer(context, scope, baseUrlState, busyState, messageState, discoveredServersState, setupWizardVisibleState, applyDiscoveredServer, silent)
            },
            currentRemoteDeviceId = { currentRemoteDeviceId(selectedRelayDeviceIdState, relayDevicesState) },
            fullFilePath = { item -> item.fullFilePath(folderPathState.value) },
            toggleFavorite = { library, item ->
                toggleFavorite(library, item, scope, context, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, relayAccessTokenState, selectedRelayDeviceIdState, baseUrlState, apiKeyState, folderPathState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, galleryFilesState, documentFilesState)
            },
            isOfflineAvailable = { library, item -> isOfflineAvailable(offlineFilesState, folderPathState, library, item) },
            saveOfflineFile = { library, item ->
                saveOfflineFile(library, item, scope, context, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, relayAccessTokenState, selectedRelayDeviceIdState, baseUrlState, apiKeyState, folderPathState, connectionAssistVersionState, connectionAssistCheckState, messageState, busyState, relayDevicesState, offlineFilesState, offlineFilesVersionState)
            },
            openOfflineFile = { library, item -> openOfflineFile(context, messageState, offlineFilesState, offlineFilesVersionState, folderPathState, library, item) },
            loadGallery = GalleryRefreshAction(scope, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, baseUrlState, apiKeyState, galleryFilesState, messageState, busyState, folderPathState, context, selectedRelayDeviceIdState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, relayDevicesState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState),
            startGalleryBackup = startGallerySync,
            loadDocuments = {
                refreshDocuments(scope, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, baseUrlState, apiKeyState, documentFilesState, messageState, busyState, folderPathState, context, selectedRelayDeviceIdState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, relayDevicesState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState)
            },
            downloadDocument = { item -> GalvaVoAppActions.onDownloadFileClicked(downloadLauncher, pendingDownloadState, item) },
            refreshVault = {
                refreshVault(scope, busyState, vaultSessionState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, vaultStatusState, vaultItemsState)
            },
            setupVault = setupVaultRef(scope, busyState, vaultSessionState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, vaultStatusState, vaultItemsState),
            unlockVault = unlockVaultRef(scope, busyState, vaultSessionState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, vaultStatusState, vaultItemsState),
            recoverVault = recoverVaultRef(scope, busyState, vaultStatusState, vaultSessionState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, vaultItemsState),
            changeVaultPassphrase = changeVaultPasswordRef(scope, busyState, vaultSessionState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState),
            lockVault = lockVaultRef(context, scope, vaultSessionState, vaultItemsState, vaultStatusState, vaultPreviewState, pendingVaultDownloadState, useRelayState, baseUrlState, selectedRelayDeviceIdState, apiKeyState, relayUrlState, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState),
            openVaultPreview = PreviewVaultItemFunction(scope, messageState, context, busyState, useRelayState, relayUrlState, selectedRelayDeviceIdState, vaultSessionState, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, relayDevicesState, baseUrlState, apiKeyState, vaultPreviewState),
            downloadVaultItem = { item -> GalvaVoAppActions.onVaultDownloadClicked(vaultDownloadLauncher, pendingVaultDownloadState, item) },
            closeVaultPreview = { GalvaVoAppActions.onVaultPreviewDismissed(context, vaultPreviewState) },
            deleteVaultItem = DeleteVaultItemFunction(scope, busyState, useRelayState, relayUrlState, selectedRelayDeviceIdState, vaultSessionState, context, relayUsernameState, relayPasswordState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState, baseUrlState, apiKeyState, vaultStatusState, vaultItemsState),
            openOfflineEntry = OpenOfflineEntryFunction(context, messageState, offlineFilesState, offlineFilesVersionState),
            shareOfflineEntry = ShareOfflineEntryFunction(context, messageState, offlineFilesState, offlineFilesVersionState),
            deleteOfflineEntry = RemoveOfflineEntryFunction(context, offlineFilesState, offlineFilesVersionState, messageState),
            clearOfflineFiles = ClearAllOfflineEntriesFunction(context, offlineFilesState, offlineFilesVersionState, messageState),
            refreshOfflineFiles = RefreshOfflineFilesFunction(context, offlineFilesState, offlineFilesVersionState),
            connectRelay = {
                GalvaVoAppActions.validateRelayCredentials(scope, relayUrlState, relayUsernameState, relayPasswordState, messageState, busyState, relayAccessTokenState, selectedRelayDeviceIdState, connectionAssistVersionState, connectionAssistCheckState, context, useRelayState, relayDevicesState, setupWizardVisibleState, setupWizardCompletedState, wizardRelayValidatedState, currentTabState, baseUrlState, apiKeyState, galleryFilesState, folderPathState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, documentFilesState)
            },
            loadRelayDevices = {
                loadRelayDevices(scope, context, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, selectedRelayDeviceIdState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, busyState, relayDevicesState)
            },
            deleteRelayDevice = RemoveRelayDeviceHandler(scope, relayUrlState, relayUsernameState, relayPasswordState, messageState, busyState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, selectedRelayDeviceIdState, context, useRelayState, relayDevicesState),
            refreshSyncStatus = refreshSyncStatus,
            saveAutoBackupSettings = {
                galvaVoAppSaveAutoBackupSettings(context, autoBackupEnabledState, autoBackupWifiOnlyState, autoBackupChargingOnlyState, autoBackupBatteryNotLowState, autoBackupSnapshotState, messageState)
            },
            runAutoBackupNow = {
                GalvaVoAppActions.startGallerySyncFromSettings(context, syncPermissionLauncher, scope, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, baseUrlState, apiKeyState, messageState, busyState, connectionAssistVersionState, connectionAssistCheckState, autoBackupSnapshotState, documentSyncSnapshotState, connectionHealthState, syncCenterSnapshotState, galleryFilesState, folderPathState, selectedRelayDeviceIdState, relayAccessTokenState, relayDevicesState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState)
            },
            refreshDocumentSyncSnapshot = { documentSyncSnapshotState.value = loadDocumentSyncSnapshot(context) },
            saveDocumentSyncSettings = {
                galvaVoAppSaveDocumentSyncSettings(context, documentSyncEnabledState, documentSyncWifiOnlyState, documentSyncChargingOnlyState, documentSyncBatteryNotLowState, documentSyncOverwriteRemoteState, documentSyncDeleteRemoteState, documentSyncSnapshotState, messageState)
            },
            runDocumentSyncNow = {
                galvaVoAppRunDocumentSyncNow(scope, context, busyState, messageState, documentSyncOverwriteRemoteState, documentSyncDeleteRemoteState, documentSyncSnapshotState)
            },
            connectDiscoveredServer = applyDiscoveredServer,
            loadManagementData = RefreshPairedDevicesRef(scope, baseUrlState, apiKeyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, context, selectedRelayDeviceIdState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, messageState, relayDevicesState),
            revokePairedDevice = RevokePairedDeviceRef(scope, baseUrlState, apiKeyState, messageState, busyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState),
            clearSecurityEvents = { galvaVoAppClearSecurityEvents(securityEventsState, messageState) },
            restoreTrashEntry = RestoreTrashEntryRef(scope, baseUrlState, apiKeyState, messageState, busyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, galleryFilesState, folderPathState, context, selectedRelayDeviceIdState, relayAccessTokenState, connectionAssistVersionState, connectionAssistCheckState, relayDevicesState, documentFilesState),
            emptyTrash = {
                galvaVoAppEmptyTrash(scope, baseUrlState, apiKeyState, messageState, busyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState)
            },
            refreshDiagnostics = { galvaVoAppRefreshDiagnostics(scope, baseUrlState, apiKeyState, useRelayState, diagnosticsReportState, messageState, busyState) },
            requestNotificationPermission = { galvaVoAppRequestNotificationPermission(context, notificationPermissionLauncher, messageState) },
            sendTestNotification = { galvaVoAppSendTestNotification(context, messageState) },
            reopenSetupWizard = { reopenSetupWizard(setupWizardVisibleState) },
            setAppLockEnabled = { enabled -> galvaVoAppSetAppLockEnabled(context, enabled, appLockPromptPurposeState, appLockLauncher, messageState) },
            setScreenProtectionEnabled = { enabled -> galvaVoAppSetScreenProtectionEnabled(context, enabled, screenProtectionEnabledState, messageState) },
            requestAppUnlock = { galvaVoAppRequestAppUnlock(context, appLockPromptPurposeState, appLockLauncher, messageState) },
            openManualSetup = { leaveSetupWizardForManualSetup(setupWizardVisibleState, currentTabState, messageState, useRelayState.value) },
            registerRelay = {
                GalvaVoAppActions.validateAndRegisterRelay(scope, relayUrlState, relayUsernameState, relayPasswordState, messageState, busyState, relayAccessTokenState, selectedRelayDeviceIdState, connectionAssistVersionState, connectionAssistCheckState, context, useRelayState, relayDevicesState, setupWizardVisibleState, setupWizardCompletedState, wizardRelayValidatedState, currentTabState, baseUrlState, apiKeyState, galleryFilesState, folderPathState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState, documentFilesState)
            },
            forgetRelaySettings = {
                forgetRelaySettings(context, useRelayState, relayUrlState, relayUsernameState, relayPasswordState, selectedRelayDeviceIdState, relayAccessTokenState, relayDevicesState, messageState)
            },
            revokeAllOtherPairedDevices = RevokeAllOtherPairedDevicesRef(scope, baseUrlState, apiKeyState, messageState, busyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState),
            clearThumbnailCache = {
                galvaVoAppClearThumbnailCache(scope, baseUrlState, apiKeyState, messageState, busyState, pairedDevicesState, securityEventsState, trashEntriesState, storageSummaryState, diagnosticsReportState)
            },
        )
    }
}
