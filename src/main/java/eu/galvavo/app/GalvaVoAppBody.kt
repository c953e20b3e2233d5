/*
 * Lays out the app's main screen from state and callbacks that are all passed in, and holds no
 * data of its own beyond a resume counter. When showSetupLanding is true it shows only the setup
 * wizard. Otherwise it shows a header, the one tab chosen by currentTab and a tab bar, with a
 * photo viewer and the lock overlay stacked over them in the outer Box. Tabs read values from the
 * MutableState parameters and write user edits straight back into them, while network, storage and
 * file work goes through the callbacks. The galleryPreviewUrls builder is shared by the gallery
 * grid and the photo viewer, so both request the same URLs.
 */
package eu.galvavo.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Scaffold content of GalvaVoApp: the setup wizard while setup is shown, otherwise the
 * header, the selected home tab and the tab bar, with the app lock overlay on top.
 * Operations owned by GalvaVoApp come in as callbacks.
 */
@Composable
internal fun GalvaVoAppBody(
    innerPadding: PaddingValues,
    showSetupLanding: Boolean,
    context: Context,
    appLockEnabled: MutableState<Boolean>,
    appUnlocked: MutableState<Boolean>,
    currentTab: MutableState<HomeTab>,
    setupMode: MutableState<SetupMode>,
    useRelay: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    folderPath: MutableState<String>,
    wizardLocalValidated: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    wizardRelayValidated: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    apiKey: MutableState<String>,
    localSetupCheck: MutableState<SetupCheckState>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    relaySetupCheck: MutableState<SetupCheckState>,
    discoveredServers: MutableState<List<DiscoveredServer>>,
    uploadGalleryLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    uploadDocumentsLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    vaultUploadLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    autoBackupEnabled: MutableState<Boolean>,
    autoBackupWifiOnly: MutableState<Boolean>,
    autoBackupChargingOnly: MutableState<Boolean>,
    autoBackupBatteryNotLow: MutableState<Boolean>,
    documentSyncEnabled: MutableState<Boolean>,
    documentSyncWifiOnly: MutableState<Boolean>,
    documentSyncChargingOnly: MutableState<Boolean>,
    documentSyncBatteryNotLow: MutableState<Boolean>,
    documentSyncOverwriteRemote: MutableState<Boolean>,
    documentSyncDeleteRemote: MutableState<Boolean>,
    documentTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    screenProtectionEnabled: MutableState<Boolean>,
    selectedPhoto: MutableState<RemoteFileItem?>,
    offlineFiles: MutableState<List<OfflineFileEntry>>,
    vaultStatus: MutableState<VaultStatusSummary?>,
    vaultItems: MutableState<List<VaultItemSummary>>,
    vaultPreview: MutableState<Pair<VaultItemSummary, File>?>,
    scanPairingQr: () -> Unit,
    discoverNearbyServer: (Boolean) -> Unit,
    currentRemoteDeviceId: () -> String,
    fullFilePath: (RemoteFileItem) -> String,
    toggleFavorite: (String, RemoteFileItem) -> Unit,
    isOfflineAvailable: (String, RemoteFileItem) -> Boolean,
    saveOfflineFile: (String, RemoteFileItem) -> Unit,
    openOfflineFile: (String, RemoteFileItem) -> Unit,
    loadGallery: () -> Unit,
    startGalleryBackup: () -> Unit,
    loadDocuments: () -> Unit,
    downloadDocument: (RemoteFileItem) -> Unit,
    refreshVault: () -> Unit,
    setupVault: (String, List<Pair<String, String>>) -> Unit,
    unlockVault: (String) -> Unit,
    recoverVault: (List<String>) -> Unit,
    changeVaultPassphrase: (String) -> Unit,
    lockVault: () -> Unit,
    openVaultPreview: (VaultItemSummary) -> Unit,
    downloadVaultItem: (VaultItemSummary) -> Unit,
    closeVaultPreview: () -> Unit,
    deleteVaultItem: (VaultItemSummary) -> Unit,
    openOfflineEntry: (OfflineFileEntry) -> Unit,
    shareOfflineEntry: (OfflineFileEntry) -> Unit,
    deleteOfflineEntry: (OfflineFileEntry) -> Unit,
    clearOfflineFiles: () -> Unit,
    refreshOfflineFiles: () -> Unit,
    connectRelay: () -> Unit,
    loadRelayDevices: () -> Unit,
    deleteRelayDevice: (RelayDeviceSummary) -> Unit,
    refreshSyncStatus: () -> Unit,
    saveAutoBackupSettings: () -> Unit,
    runAutoBackupNow: () -> Unit,
    refreshDocumentSyncSnapshot: () -> Unit,
    saveDocumentSyncSettings: () -> Unit,
    runDocumentSyncNow: () -> Unit,
    connectDiscoveredServer: (DiscoveredServer) -> Unit,
    loadManagementData: () -> Unit,
    revokePairedDevice: (PairedDeviceSummary) -> Unit,
    clearSecurityEvents: () -> Unit,
    restoreTrashEntry: (TrashEntrySummary) -> Unit,
    emptyTrash: () -> Unit,
    refreshDiagnostics: () -> Unit,
    requestNotificationPermission: () -> Unit,
    sendTestNotification: () -> Unit,
    reopenSetupWizard: () -> Unit,
    setAppLockEnabled: (Boolean) -> Unit,
    setScreenProtectionEnabled: (Boolean) -> Unit,
    requestAppUnlock: () -> Unit,
    openManualSetup: () -> Unit,
    registerRelay: () -> Unit,
    forgetRelaySettings: () -> Unit,
    revokeAllOtherPairedDevices: () -> Unit,
    clearThumbnailCache: () -> Unit,
) {
    // Returns a low and a high resolution URL plus request headers for one photo, at a width the
    // caller chooses. The lambda closes over the MutableState objects, so useRelay, the token, the
    // base URL and the API key are read when it is called, not when it is created. A mode switch
    // made in the Sync tab therefore takes effect on the next call.
    val galleryPreviewUrls: (RemoteFileItem, Int) -> ProgressiveImageUrls = { photo, highResWidth ->
        // Thumbnail first, then the wider image; relay and local servers use different URLs
        if (useRelay.value) {
            // Relay requests carry headers built from the relay access token, and the same token
            // is also passed into both URL builders.
            val headers = GalvaVoRepository.relayMediaHeaders(relayAccessToken.value)
            // Both relay URLs share the relay URL, the token, the current remote device id, the
            // "camera-roll" root and the photo's full path. Only the last two arguments differ:
            // the first call passes 72 and 28, the second passes highResWidth and 72.
            ProgressiveImageUrls(
                GalvaVoRepository.buildRelayThumbnailUrl(
                    relayUrl.value,
                    relayAccessToken.value,
                    currentRemoteDeviceId(),
                    "camera-roll",
                    fullFilePath(photo),
                    72,
                    28,
                ),
                GalvaVoRepository.buildRelayThumbnailUrl(
                    relayUrl.value,
                    relayAccessToken.value,
                    currentRemoteDeviceId(),
                    "camera-roll",
                    fullFilePath(photo),
                    highResWidth,
                    72,
                ),
                headers,
            )
        } else {
            // The local branch uses the API key for both the headers and the URLs, and it needs no
            // device id, unlike the relay branch.
            val headers = GalvaVoRepository.localMediaHeaders(apiKey.value)
            // Follows the same pattern as the relay branch: fixed 72 and 28 for the first URL, and
            // highResWidth and 72 for the second, both under "camera-roll".
            ProgressiveImageUrls(
                GalvaVoRepository.buildThumbnailUrl(
                    baseUrl.value,
                    apiKey.value,
                    "camera-roll",
                    fullFilePath(photo),
                    72,
                    28,
                ),
                GalvaVoRepository.buildThumbnailUrl(
                    baseUrl.value,
                    apiKey.value,
                    "camera-roll",
                    fullFilePath(photo),
                    highResWidth,
                    72,
                ),
                headers,
            )
        }
    }
    // Children of this Box are drawn in order, so the Column comes first, the photo viewer sits
    // above it and the lock overlay is drawn last, on top of everything. The scaffold's
    // innerPadding is applied here once, so nothing inside needs to repeat it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackgroundBrush())
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Horizontal padding is 6.dp only when the home screen is showing the Gallery tab. During
        // setup, or on the Documents tab for example, it is 14.dp. Vertical padding stays 12.dp in
        // every case.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (!showSetupLanding && currentTab.value == HomeTab.Gallery) 6.dp else 14.dp,
                    vertical = 12.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The setup branch replaces the header, tabs and tab bar entirely, so none of their
            // composed state, resumeCount included, survives while the wizard is shown.
            if (showSetupLanding) {
                // Arguments go by position, so their order must match SetupWizard's parameter
                // list. The wizard receives plain values, and its edits come back only through the
                // mode lambda and the callbacks.
                SetupWizard(
                    setupMode.value,
                    { mode ->
                        setupMode.value = mode
                        // Keeps useRelay tied to the chosen mode: Relay sets it true and any other
                        // mode sets it false, which decides which branch galleryPreviewUrls takes
                        // later.
                        useRelay.value = mode == SetupMode.Relay
                    },
                    scanPairingQr,
                    { discoverNearbyServer(false) },
                    wizardLocalValidated.value,
                    localSetupCheck.value,
                    wizardRelayValidated.value,
                    relaySetupCheck.value,
                    busy.value,
                    message.value,
                    openManualSetup,
                )
            } else {
                // The header receives the list sizes rather than the lists, so it can show counts;
                // for example, 120 gallery items and no documents pass 120 and 0.
                AppHeader(
                    currentTab.value,
                    useRelay.value,
                    busy.value,
                    message.value,
                    connectionAssistState.value,
                    galleryFiles.value.size,
                    documentFiles.value.size,
                )
                Spacer(Modifier.height(8.dp))
                // weight(1f) gives this Box all the height left after the header, the two 8.dp
                // spacers and the tab bar. This keeps the tab bar at the bottom while the tab
                // content fills the middle.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Counts the returns to the foreground (ON_RESUME). The Sync branch reads it, so
                    // what the Sync tab reads from the system settings is read again.
                    val resumeCount = remember { mutableIntStateOf(0) }
                    // Because resumeCount is remembered inside the home branch, it starts again at
                    // 0 whenever this branch returns to composition after the setup wizard has
                    // been shown.
                    SyncStatusResumeEffect(true) { resumeCount.intValue++ }
                    // Only the selected tab is composed. Switching tabs removes the previous tab
                    // from composition, so any state that tab remembers itself is lost, while the
                    // shared data lives on in the parameters.
                    when (currentTab.value) {
                        HomeTab.Gallery -> GalleryTab(
                            galleryFiles.value,
                            galleryPreviewUrls,
                            { selectedPhoto.value = it },
                            { item -> toggleFavorite("camera-roll", item) },
                            { item -> isOfflineAvailable("camera-roll", item) },
                            { item -> saveOfflineFile("camera-roll", item) },
                            { item -> openOfflineFile("camera-roll", item) },
                            { uploadGalleryLauncher.launch(arrayOf("image/*")) },
                            loadGallery,
                            startGalleryBackup,
                            galleryFiles.value.size,
                            busy.value,
                            connectionAssistState.value,
                            message.value,
                        )
                        // Same shape as the gallery tab, but with the "documents" root, a per-item
                        // download callback, and a picker limited to images, videos, PDF and plain
                        // text.
                        HomeTab.Documents -> DocumentsTab(
                            documentFiles.value,
                            { item -> toggleFavorite("documents", item) },
                            { item -> isOfflineAvailable("documents", item) },
                            { item -> saveOfflineFile("documents", item) },
                            { item -> openOfflineFile("documents", item) },
                            downloadDocument,
                            { uploadDocumentsLauncher.launch(arrayOf("image/*", "video/*", "application/pdf", "text/plain")) },
                            loadDocuments,
                            documentFiles.value.size,
                            busy.value,
                            connectionAssistState.value,
                            message.value,
                        )
                        HomeTab.Vault -> VaultTab(
                            vaultStatus.value,
                            vaultItems.value,
                            vaultPreview.value,
                            busy.value,
                            message.value,
                            refreshVault,
                            setupVault,
                            unlockVault,
                            recoverVault,
                            changeVaultPassphrase,
                            lockVault,
                            { vaultUploadLauncher.launch(arrayOf("*/*")) },
                            openVaultPreview,
                            downloadVaultItem,
                            closeVaultPreview,
                            deleteVaultItem,
                        )
                        // The offline tab works on stored OfflineFileEntry values rather than
                        // remote items, so no root string is passed to its callbacks.
                        HomeTab.Offline -> OfflineTab(
                            offlineFiles.value,
                            openOfflineEntry,
                            shareOfflineEntry,
                            deleteOfflineEntry,
                            clearOfflineFiles,
                            refreshOfflineFiles,
                            message.value,
                        )
                        // canPostNotifications and deviceCredentialAvailable are called during
                        // composition, and again when the app resumes (resumeCount is read next
                        // to them), so a system setting changed in the background shows.
                        HomeTab.Sync -> SyncTab(
                            useRelay.value,
                            {
                                // Switching the connection kind keeps setupMode in step: true maps
                                // to Relay and false to Local, the reverse of the wizard's
                                // mapping.
                                useRelay.value = it
                                setupMode.value = if (it) SetupMode.Relay else SetupMode.Local
                                // Clearing the token here and in the relay URL, username and
                                // password setters means a token held for earlier relay settings
                                // is not sent with new ones. galleryPreviewUrls and the relay
                                // headers both read this value.
                                relayAccessToken.value = ""
                            },
                            baseUrl.value,
                            { baseUrl.value = it },
                            apiKey.value,
                            { apiKey.value = it },
                            relayUrl.value,
                            {
                                // Editing the relay URL drops the current token in the same step,
                                // as the username and password setters below also do.
                                relayUrl.value = it
                                relayAccessToken.value = ""
                            },
                            relayUsername.value,
                            {
                                relayUsername.value = it
                                relayAccessToken.value = ""
                            },
                            relayPassword.value,
                            {
                                relayPassword.value = it
                                relayAccessToken.value = ""
                            },
                            selectedRelayDeviceId.value,
                            relayDevices.value,
                            { selectedRelayDeviceId.value = it },
                            connectRelay,
                            loadRelayDevices,
                            deleteRelayDevice,
                            refreshSyncStatus,
                            folderPath.value,
                            { folderPath.value = it },
                            autoBackupEnabled.value,
                            { autoBackupEnabled.value = it },
                            autoBackupWifiOnly.value,
                            { autoBackupWifiOnly.value = it },
                            autoBackupChargingOnly.value,
                            { autoBackupChargingOnly.value = it },
                            autoBackupBatteryNotLow.value,
                            { autoBackupBatteryNotLow.value = it },
                            autoBackupSnapshot.value,
                            saveAutoBackupSettings,
                            runAutoBackupNow,
                            documentSyncEnabled.value,
                            { documentSyncEnabled.value = it },
                            documentSyncWifiOnly.value,
                            { documentSyncWifiOnly.value = it },
                            documentSyncChargingOnly.value,
                            { documentSyncChargingOnly.value = it },
                            documentSyncBatteryNotLow.value,
                            { documentSyncBatteryNotLow.value = it },
                            documentSyncSnapshot.value,
                            documentSyncOverwriteRemote.value,
                            { documentSyncOverwriteRemote.value = it },
                            documentSyncDeleteRemote.value,
                            { documentSyncDeleteRemote.value = it },
                            { documentTreeLauncher.launch(null) },
                            {
                                // The clear action runs its steps in order. It calls
                                // clearDocumentSyncSelection, then reapplies configureDocumentSync
                                // with the four toggle values read at click time, then requests a
                                // snapshot refresh, and it sets the status message last.
                                clearDocumentSyncSelection(context)
                                configureDocumentSync(
                                    context,
                                    documentSyncEnabled.value,
                                    documentSyncWifiOnly.value,
                                    documentSyncChargingOnly.value,
                                    documentSyncBatteryNotLow.value,
                                )
                                refreshDocumentSyncSnapshot()
                                message.value = "Belge senkron klasoru temizlendi."
                            },
                            saveDocumentSyncSettings,
                            runDocumentSyncNow,
                            discoveredServers.value,
                            { discoverNearbyServer(false) },
                            connectDiscoveredServer,
                            pairedDevices.value,
                            securityEvents.value,
                            trashEntries.value,
                            storageSummary.value,
                            diagnosticsReport.value,
                            loadManagementData,
                            revokePairedDevice,
                            clearSecurityEvents,
                            restoreTrashEntry,
                            emptyTrash,
                            refreshDiagnostics,
                            canPostNotifications(context).also { resumeCount.intValue },
                            requestNotificationPermission,
                            sendTestNotification,
                            { GalvaVoNotificationListener.openAccessSettings(context) },
                            {
                                // captureClipboard's Boolean picks the path. True enqueues the
                                // mobile bridge worker and posts a queued notice; false posts a
                                // different notice and enqueues nothing.
                                if (CompanionEventStore.captureClipboard(context)) {
                                    enqueueMobileBridgeWorker(context)
                                    message.value = "Telefon panosu PC'ye gonderilmek uzere kuyruga alindi."
                                } else {
                                    message.value = "Panoda yeni bir metin veya baglanti bulunamadi."
                                }
                            },
                            scanPairingQr,
                            reopenSetupWizard,
                            appLockEnabled.value,
                            deviceCredentialAvailable(context),
                            setAppLockEnabled,
                            screenProtectionEnabled.value,
                            setScreenProtectionEnabled,
                            connectionHealth.value,
                            syncCenterSnapshot.value,
                            busy.value,
                            message.value,
                            registerRelay,
                            forgetRelaySettings,
                            revokeAllOtherPairedDevices,
                            clearThumbnailCache,
                        )
                    }
                }
                // Mirrors the spacer above the tab area, so the weighted Box sits 8.dp from both
                // the header and the tab bar.
                Spacer(Modifier.height(8.dp))
                // Selecting a tab writes currentTab, which recomposes the when above, the
                // horizontal padding and the viewer condition. selectedPhoto is not cleared, so a
                // photo left open reappears when the user returns to Gallery.
                HomeTabBar(currentTab.value) { currentTab.value = it }
            }
        }
        // The full-screen viewer of the photo picked in the gallery; it follows favourite changes.
        selectedPhoto.value?.takeIf { !showSetupLanding && currentTab.value == HomeTab.Gallery }?.let { photo ->
            val shown = galleryFiles.value.firstOrNull { it.relativePath == photo.relativePath } ?: photo
            // If the selected photo is no longer in galleryFiles, shown falls back to the stored
            // copy, so the viewer still opens. The close callback sets selectedPhoto to null,
            // which removes the viewer on the next composition.
            PhotoViewer(
                shown,
                galleryPreviewUrls,
                isOfflineAvailable("camera-roll", shown),
                { toggleFavorite("camera-roll", shown) },
                { saveOfflineFile("camera-roll", shown) },
                { openOfflineFile("camera-roll", shown) },
                { selectedPhoto.value = null },
            )
        }
        // The overlay needs all three conditions: setup not shown, lock enabled and app not
        // unlocked. For example, enabled true and unlocked false shows it, while the same values
        // during setup do not. The content underneath stays composed beneath it.
        if (!showSetupLanding && appLockEnabled.value && !appUnlocked.value) {
            // requestAppUnlock is the overlay's only action, and this function never changes
            // appUnlocked itself.
            AppLockOverlay(requestAppUnlock)
        }
    }
}
