/*
 * Lays out the Sync tab as a lazy grid: a full-width toolbar built by SyncTabToolbar, then the
 * sync centre panel, then the security, trusted-device, security-event, storage, diagnostics,
 * trash, notification and app-lock panels, but only while showAdvancedSettings is true. The
 * composable owns five local UI flags and hands each of them to the toolbar as MutableState. Every
 * other value arrives as a parameter, and every action leaves through a callback.
 * autoBackupReadiness and documentSyncReadiness turn the current settings into the SetupCheckState
 * the toolbar shows for each feature.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The Sync tab: the control-centre toolbar (SyncTabContent) and the sync centre always, the
 * management, notification and lock panels after "Detaylar". All work goes through the
 * callbacks; SyncTabContent and the panels get the values and callbacks they show.
 */
@Composable
internal fun SyncTab(
    useRelay: Boolean,
    onUseRelayChange: (Boolean) -> Unit,
    baseUrl: String,
    onBaseUrlChange: (String) -> Unit,
    apiKey: String,
    onApiKeyChange: (String) -> Unit,
    relayUrl: String,
    onRelayUrlChange: (String) -> Unit,
    relayUsername: String,
    onRelayUsernameChange: (String) -> Unit,
    relayPassword: String,
    onRelayPasswordChange: (String) -> Unit,
    relayDeviceId: String,
    relayDevices: List<RelayDeviceSummary>,
    onRelayDeviceChange: (String) -> Unit,
    onRelayConnect: () -> Unit,
    onLoadRelayDevices: () -> Unit,
    onRemoveRelayDevice: (RelayDeviceSummary) -> Unit,
    onRefreshSyncStatus: () -> Unit,
    folderPath: String,
    onFolderPathChange: (String) -> Unit,
    autoBackupEnabled: Boolean,
    onAutoBackupEnabledChange: (Boolean) -> Unit,
    autoBackupWifiOnly: Boolean,
    onAutoBackupWifiOnlyChange: (Boolean) -> Unit,
    autoBackupChargingOnly: Boolean,
    onAutoBackupChargingOnlyChange: (Boolean) -> Unit,
    autoBackupBatteryNotLow: Boolean,
    onAutoBackupBatteryNotLowChange: (Boolean) -> Unit,
    autoBackupSnapshot: AutoBackupSnapshot?,
    onSaveAutoBackupSettings: () -> Unit,
    onRunBackupNow: () -> Unit,
    documentSyncEnabled: Boolean,
    onDocumentSyncEnabledChange: (Boolean) -> Unit,
    documentSyncWifiOnly: Boolean,
    onDocumentSyncWifiOnlyChange: (Boolean) -> Unit,
    documentSyncChargingOnly: Boolean,
    onDocumentSyncChargingOnlyChange: (Boolean) -> Unit,
    documentSyncBatteryNotLow: Boolean,
    onDocumentSyncBatteryNotLowChange: (Boolean) -> Unit,
    documentSyncSnapshot: DocumentSyncSnapshot?,
    documentSyncOverwriteRemote: Boolean,
    onDocumentSyncOverwriteRemoteChange: (Boolean) -> Unit,
    documentSyncDeleteRemote: Boolean,
    onDocumentSyncDeleteRemoteChange: (Boolean) -> Unit,
    onPickDocumentFolder: () -> Unit,
    onClearDocumentFolder: () -> Unit,
    onSaveDocumentSyncSettings: () -> Unit,
    onRunDocumentSyncNow: () -> Unit,
    discoveredServers: List<DiscoveredServer>,
    onDiscoverLocal: () -> Unit,
    onUseDiscoveredServer: (DiscoveredServer) -> Unit,
    pairedDevices: List<PairedDeviceSummary>,
    securityEvents: List<SecurityEventSummary>,
    trashEntries: List<TrashEntrySummary>,
    storageSummary: StorageSummary?,
    diagnosticsReport: DiagnosticsReportSummary?,
    onRefreshPairedDevices: () -> Unit,
    onRevokePairedDevice: (PairedDeviceSummary) -> Unit,
    onClearSecurityEvents: () -> Unit,
    onRestoreTrashEntry: (TrashEntrySummary) -> Unit,
    onEmptyTrash: () -> Unit,
    onRefreshDiagnostics: () -> Unit,
    notificationsAllowed: Boolean,
    onRequestNotificationPermission: () -> Unit,
    onSendTestNotification: () -> Unit,
    onOpenNotificationAccess: () -> Unit,
    onSendClipboard: () -> Unit,
    onScanQr: () -> Unit,
    onOpenSetupWizard: () -> Unit,
    appLockEnabled: Boolean,
    deviceLockAvailable: Boolean,
    onAppLockEnabledChange: (Boolean) -> Unit,
    screenProtectionEnabled: Boolean,
    onScreenProtectionEnabledChange: (Boolean) -> Unit,
    connectionHealth: ConnectionHealthSnapshot?,
    syncCenterSnapshot: SyncCenterSnapshot?,
    busy: Boolean,
    message: String,
    onRelayRegister: () -> Unit,
    onForgetRelaySettings: () -> Unit,
    onRevokeAllOtherPairedDevices: () -> Unit,
    onClearThumbnailCache: () -> Unit,
) {
    // These are flags for the toolbar's collapsible sections. remember keeps them only across
    // recompositions, so they start out false (collapsed) again whenever SyncTab enters the
    // composition anew. They go to the toolbar as MutableState, so the toolbar can both read them
    // and flip them.
    val showManualConnectionSettings = remember { mutableStateOf(false) }
    val showBackupOptions = remember { mutableStateOf(false) }
    val showDocumentOptions = remember { mutableStateOf(false) }
    // This flag is also read below to decide whether the advanced panels are added to the grid.
    // Toggling it in the toolbar therefore adds or removes those items on the next recomposition.
    val showAdvancedSettings = remember { mutableStateOf(false) }
    // This confirmation flag is handed to the toolbar together with onForgetRelaySettings. Like
    // the other flags, it resets to false whenever SyncTab is newly composed.
    val confirmForgetRelay = remember { mutableStateOf(false) }
    // A switch takes effect at once: the new value is set, then the section's settings are saved
    // (which also (re)schedules or cancels the background work).
    fun ((Boolean) -> Unit).thenSave(save: () -> Unit): (Boolean) -> Unit = { this(it); save() }

    // The toolbar is rebuilt on each recomposition from the current parameters. Every backup and
    // document-sync switch is wrapped with thenSave, so turning on Wi-Fi-only backup runs
    // onAutoBackupWifiOnlyChange(true) and then onSaveAutoBackupSettings(). Text fields, run-now
    // actions and onUseRelayChange are passed unwrapped. onQueueBackgroundBackup and
    // onQueueBackgroundDocumentSync reuse the two save callbacks. Both readiness values are
    // recomputed here from the same flags, so the status line follows a switch as soon as the
    // parent passes the new value back.
    val toolbar = SyncTabToolbar(
        useRelay = useRelay,
        busy = busy,
        onUseRelayChange = onUseRelayChange,
        onScanQr = onScanQr,
        onOpenSetupWizard = onOpenSetupWizard,
        connectionHealth = connectionHealth,
        showManualConnectionSettings = showManualConnectionSettings,
        relayUrl = relayUrl,
        onRelayUrlChange = onRelayUrlChange,
        relayUsername = relayUsername,
        onRelayUsernameChange = onRelayUsernameChange,
        relayPassword = relayPassword,
        onRelayPasswordChange = onRelayPasswordChange,
        relayDevices = relayDevices,
        relayDeviceId = relayDeviceId,
        onRelayDeviceChange = onRelayDeviceChange,
        onRemoveRelayDevice = onRemoveRelayDevice,
        discoveredServers = discoveredServers,
        baseUrl = baseUrl,
        onBaseUrlChange = onBaseUrlChange,
        apiKey = apiKey,
        onApiKeyChange = onApiKeyChange,
        folderPath = folderPath,
        onFolderPathChange = onFolderPathChange,
        autoBackupEnabled = autoBackupEnabled,
        onAutoBackupEnabledChange = onAutoBackupEnabledChange.thenSave(onSaveAutoBackupSettings),
        autoBackupReadiness = autoBackupReadiness(autoBackupEnabled, autoBackupWifiOnly, autoBackupChargingOnly, autoBackupBatteryNotLow),
        showBackupOptions = showBackupOptions,
        autoBackupWifiOnly = autoBackupWifiOnly,
        onAutoBackupWifiOnlyChange = onAutoBackupWifiOnlyChange.thenSave(onSaveAutoBackupSettings),
        autoBackupChargingOnly = autoBackupChargingOnly,
        onAutoBackupChargingOnlyChange = onAutoBackupChargingOnlyChange.thenSave(onSaveAutoBackupSettings),
        autoBackupBatteryNotLow = autoBackupBatteryNotLow,
        onAutoBackupBatteryNotLowChange = onAutoBackupBatteryNotLowChange.thenSave(onSaveAutoBackupSettings),
        autoBackupSnapshot = autoBackupSnapshot,
        onRunBackupNow = onRunBackupNow,
        onQueueBackgroundBackup = onSaveAutoBackupSettings,
        documentSyncEnabled = documentSyncEnabled,
        onDocumentSyncEnabledChange = onDocumentSyncEnabledChange.thenSave(onSaveDocumentSyncSettings),
        documentSyncReadiness = documentSyncReadiness(documentSyncEnabled, documentSyncSnapshot),
        showDocumentOptions = showDocumentOptions,
        documentSyncWifiOnly = documentSyncWifiOnly,
        onDocumentSyncWifiOnlyChange = onDocumentSyncWifiOnlyChange.thenSave(onSaveDocumentSyncSettings),
        documentSyncChargingOnly = documentSyncChargingOnly,
        onDocumentSyncChargingOnlyChange = onDocumentSyncChargingOnlyChange.thenSave(onSaveDocumentSyncSettings),
        documentSyncBatteryNotLow = documentSyncBatteryNotLow,
        onDocumentSyncBatteryNotLowChange = onDocumentSyncBatteryNotLowChange.thenSave(onSaveDocumentSyncSettings),
        documentSyncSnapshot = documentSyncSnapshot,
        onPickDocumentFolder = onPickDocumentFolder,
        onClearDocumentFolder = onClearDocumentFolder,
        documentSyncOverwriteRemote = documentSyncOverwriteRemote,
        onDocumentSyncOverwriteRemoteChange = onDocumentSyncOverwriteRemoteChange.thenSave(onSaveDocumentSyncSettings),
        documentSyncDeleteRemote = documentSyncDeleteRemote,
        onDocumentSyncDeleteRemoteChange = onDocumentSyncDeleteRemoteChange.thenSave(onSaveDocumentSyncSettings),
        onRunDocumentSyncNow = onRunDocumentSyncNow,
        onQueueBackgroundDocumentSync = onSaveDocumentSyncSettings,
        message = message,
        onRefreshPairedDevices = onRefreshPairedDevices,
        showAdvancedSettings = showAdvancedSettings,
        onRelayConnect = onRelayConnect,
        onRelayRegister = onRelayRegister,
        confirmForgetRelay = confirmForgetRelay,
        onForgetRelaySettings = onForgetRelaySettings,
        onDiscoverLocal = onDiscoverLocal,
        onUseDiscoveredServer = onUseDiscoveredServer,
    )

    // Adaptive(320.dp) fits as many columns of at least 320dp as the width allows. At 700dp wide
    // with 10dp spacing that is (700+10)/(320+10) = 2 columns of 345dp; on a narrow phone it is a
    // single column.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(320.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The maxLineSpan span makes the toolbar take a whole row whatever the column count is.
        // The object SyncTabToolbar returned is invoked with this item scope.
        item(span = { GridItemSpan(maxLineSpan) }) { toolbar(this) }
        // This panel is always present, right after the toolbar. It receives the refresh callbacks
        // for both the sync status and the relay device list.
        item { SyncCenterPanel(syncCenterSnapshot, useRelay, busy, onRefreshSyncStatus, onLoadRelayDevices) }
        if (showAdvancedSettings.value) {
            item {
                // The security item object becomes the receiver through with, so its invoke runs
                // inside this grid item. It gets only connection values and no callbacks.
                with(SyncTabSecurityPanelItem(useRelay, baseUrl, apiKey, relayUrl, relayUsername, relayDeviceId, connectionHealth)) { invoke() }
            }
            item {
                // This item gets both securityEvents and the revoke callbacks. The created object
                // is invoked with the item scope, in the same way as the toolbar.
                SyncTabTrustedDevicesItem(
                    useRelay, pairedDevices, securityEvents, busy, onRefreshPairedDevices, onRevokePairedDevice, onRevokeAllOtherPairedDevices,
                )(this)
            }
            item { SecurityEventsPanel(securityEvents, busy, onClearSecurityEvents) }
            // The storage and diagnostics cells appear only once their summaries are loaded. While
            // a summary is null, no empty cell is left in the grid for it.
            if (storageSummary != null) {
                item { SyncTabStorageItem(useRelay, storageSummary, busy, onRefreshPairedDevices, onClearThumbnailCache)(this) }
            }
            if (diagnosticsReport != null) {
                item { SyncTabDiagnosticsItem(useRelay, diagnosticsReport, busy, onRefreshDiagnostics)(this) }
            }
            // The trash and notification panels are added every time the advanced view is open.
            // Their lists and flags are passed through as they are.
            item { TrashPanel(trashEntries, busy, onRestoreTrashEntry, onEmptyTrash) }
            item {
                NotificationsPanel(
                    notificationsAllowed, busy, onRequestNotificationPermission, onSendTestNotification, onOpenNotificationAccess, onSendClipboard,
                )
            }
            // This is the last cell of the advanced view. It is built and invoked through with,
            // like the security item.
            item {
                with(
                    SyncTabAppLockItem(
                        appLockEnabled, deviceLockAvailable, busy, onAppLockEnabledChange, screenProtectionEnabled, onScreenProtectionEnabledChange,
                    )
                ) { invoke() }
            }
        }
    }
}

/**
 * When disabled, the result is Idle with a prompt text. When enabled, it is always Success
 * whatever conditions are set, and only the description changes. Each true flag adds its label in
 * Wi-Fi, charging, battery order: wifiOnly=true, chargingOnly=false, batteryNotLow=true gives
 * "Koşul: Wi-Fi, pil düşük değilken". With no flags set, the description says it runs on any
 * network and at any battery level.
 */
internal fun autoBackupReadiness(enabled: Boolean, wifiOnly: Boolean, chargingOnly: Boolean, batteryNotLow: Boolean): SetupCheckState {
    if (!enabled) return SetupCheckState(SetupCheckStatus.Idle, "Kapalı", "Açınca yeni fotoğraflar arka planda PC'ye gider.")
    val conditions = listOfNotNull(
        "Wi-Fi".takeIf { wifiOnly },
        "şarjda".takeIf { chargingOnly },
        "pil düşük değilken".takeIf { batteryNotLow },
    )
    return SetupCheckState(
        SetupCheckStatus.Success,
        "Açık",
        if (conditions.isEmpty()) "Her ağda ve her pil durumunda çalışır." else "Koşul: ${conditions.joinToString(", ")}",
    )
}

/**
 * The branches are checked in order, and disabled wins over everything, so a disabled sync with no
 * folder still shows Idle. When enabled, a null snapshot counts the same as one whose hasFolder()
 * is false, because the safe call yields null and null != true; both give Warning. Only a
 * confirmed folder gives Success, and a blank treeLabel is replaced by the generic "Seçilen
 * klasör" label.
 */
internal fun documentSyncReadiness(enabled: Boolean, snapshot: DocumentSyncSnapshot?): SetupCheckState = when {
    !enabled -> SetupCheckState(SetupCheckStatus.Idle, "Kapalı", "Açınca seçtiğin klasör Dosyalar'a gider.")
    snapshot?.hasFolder() != true -> SetupCheckState(SetupCheckStatus.Warning, "Klasör seçilmedi", "Senkron ayarlarından bir telefon klasörü seç.")
    else -> SetupCheckState(SetupCheckStatus.Success, "Açık", "Klasör: ${snapshot.treeLabel.ifBlank { "Seçilen klasör" }}")
}
