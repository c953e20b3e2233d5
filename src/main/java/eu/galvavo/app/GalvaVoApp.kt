package eu.galvavo.app

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import kotlinx.coroutines.launch
import java.io.File

/**
 * The app: owns every state and launcher, loads the saved settings, registers the effects and
 * shows the scaffold whose content is GalvaVoAppScaffoldContent.
 */
@Composable
internal fun GalvaVoApp(sharedUpload: SharedUploadPayload? = null) {
    val context = LocalContext.current
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    val scannerOptions = remember {
        GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    }
    val savedConnection = remember { loadConnectionSettings(context) }
    val savedRelay = remember { loadRelayUiSettings(context) }
    val savedBackup = remember { loadAutoBackupSnapshot(context) }
    val savedDocumentSync = remember { loadDocumentSyncSnapshot(context) }
    val idleCheck = SetupCheckState(SetupCheckStatus.Idle, "", "")

    val baseUrl = remember { mutableStateOf(savedConnection.baseUrl) }
    val apiKey = remember { mutableStateOf(savedConnection.apiKey) }
    val folderPath = remember { mutableStateOf(savedConnection.folderPath) }
    val useRelay = remember { mutableStateOf(savedRelay.enabled) }
    val relayUrl = remember { mutableStateOf(savedRelay.relayUrl) }
    val relayUsername = remember { mutableStateOf(savedRelay.username) }
    val relayPassword = remember { mutableStateOf(savedRelay.password) }
    val selectedRelayDeviceId = remember { mutableStateOf(savedRelay.deviceId) }
    val relayAccessToken = remember { mutableStateOf("") }
    val relayDevices = remember { mutableStateOf(emptyList<RelayDeviceSummary>()) }
    val setupMode = remember { mutableStateOf(loadSetupMode(context)) }
    val setupWizardCompleted = remember { mutableStateOf(loadSetupWizardCompleted(context)) }
    val setupWizardVisible = remember { mutableStateOf(!setupWizardCompleted.value) }
    val wizardLocalValidated = remember { mutableStateOf(false) }
    val wizardRelayValidated = remember { mutableStateOf(false) }
    val localSetupCheck = remember { mutableStateOf(idleCheck) }
    val relaySetupCheck = remember { mutableStateOf(idleCheck) }
    val connectionAssistState = remember { mutableStateOf(idleCheck) }
    val connectionAssistVersion = remember { mutableStateOf(0) }
    val discoveredServers = remember { mutableStateOf(emptyList<DiscoveredServer>()) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val currentTab = remember { mutableStateOf(HomeTab.Gallery) }

    val galleryFiles = remember { mutableStateOf(emptyList<RemoteFileItem>()) }
    val documentFiles = remember { mutableStateOf(emptyList<RemoteFileItem>()) }
    val selectedPhoto = remember { mutableStateOf<RemoteFileItem?>(null) }
    val pendingDownload = remember { mutableStateOf<Pair<String, RemoteFileItem>?>(null) }
    val offlineFiles = remember { mutableStateOf(loadOfflineEntries(context)) }
    val offlineFilesVersion = remember { mutableStateOf(0) }

    val connectionHealth = remember { mutableStateOf(loadConnectionHealth(context)) }
    val autoBackupSnapshot = remember { mutableStateOf<AutoBackupSnapshot?>(savedBackup) }
    val documentSyncSnapshot = remember { mutableStateOf<DocumentSyncSnapshot?>(savedDocumentSync) }
    val syncCenterSnapshot = remember { mutableStateOf<SyncCenterSnapshot?>(null) }
    val autoBackupEnabled = remember { mutableStateOf(savedBackup.enabled) }
    val autoBackupWifiOnly = remember { mutableStateOf(savedBackup.wifiOnly) }
    val autoBackupChargingOnly = remember { mutableStateOf(savedBackup.chargingOnly) }
    val autoBackupBatteryNotLow = remember { mutableStateOf(savedBackup.batteryNotLow) }
    val documentSyncEnabled = remember { mutableStateOf(savedDocumentSync.enabled) }
    val documentSyncWifiOnly = remember { mutableStateOf(savedDocumentSync.wifiOnly) }
    val documentSyncChargingOnly = remember { mutableStateOf(savedDocumentSync.chargingOnly) }
    val documentSyncBatteryNotLow = remember { mutableStateOf(savedDocumentSync.batteryNotLow) }
    val documentSyncOverwriteRemote = remember { mutableStateOf(savedDocumentSync.overwriteRemote) }
    val documentSyncDeleteRemote = remember { mutableStateOf(savedDocumentSync.deleteRemote) }
    val pairedDevices = remember { mutableStateOf(emptyList<PairedDeviceSummary>()) }
    val securityEvents = remember { mutableStateOf(emptyList<SecurityEventSummary>()) }
    val trashEntries = remember { mutableStateOf(emptyList<TrashEntrySummary>()) }
    val storageSummary = remember { mutableStateOf<StorageSummary?>(null) }
    val diagnosticsReport = remember { mutableStateOf<DiagnosticsReportSummary?>(null) }
    val appLockEnabled = remember { mutableStateOf(loadAppLockEnabled(context)) }
    val appUnlocked = remember { mutableStateOf(false) }
    val appLockPromptPurpose = remember { mutableStateOf("") }
    val screenProtectionEnabled = remember { mutableStateOf(loadScreenProtectionEnabled(context)) }

    val vaultStatus = remember { mutableStateOf<VaultStatusSummary?>(null) }
    val vaultItems = remember { mutableStateOf(emptyList<VaultItemSummary>()) }
    val vaultPreview = remember { mutableStateOf<Pair<VaultItemSummary, File>?>(null) }
    val vaultSession = remember { mutableStateOf("") }
    val pendingVaultDownload = remember { mutableStateOf<VaultItemSummary?>(null) }

    val appLockLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        galvaVoAppHandleAppLockResult(context, result.resultCode, appLockPromptPurpose, appLockEnabled, appUnlocked, message)
    }
    val uploadGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            uploadGallery(uris, context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, busy, message, relayDevices, pairedDevices, securityEvents, trashEntries, diagnosticsReport, folderPath, galleryFiles, storageSummary)
        }
    }
    val uploadDocumentsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            uploadDocuments(uris, context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, busy, message, relayDevices, pairedDevices, securityEvents, trashEntries, diagnosticsReport, folderPath, documentFiles, storageSummary)
        }
    }
    val syncPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) {
            galvaVoAppRunGallerySync(
                scope = scope, useRelay = useRelay, relayUrl = relayUrl, relayUsername = relayUsername, relayPassword = relayPassword,
                baseUrl = baseUrl, apiKey = apiKey, message = message, busy = busy, context = context,
                connectionAssistVersion = connectionAssistVersion, connectionAssistState = connectionAssistState,
                autoBackupSnapshot = autoBackupSnapshot, documentSyncSnapshot = documentSyncSnapshot,
                connectionHealth = connectionHealth, syncCenterSnapshot = syncCenterSnapshot, galleryFiles = galleryFiles,
                folderPath = folderPath, selectedRelayDeviceId = selectedRelayDeviceId, relayAccessToken = relayAccessToken,
                relayDevices = relayDevices, pairedDevices = pairedDevices, securityEvents = securityEvents,
                trashEntries = trashEntries, storageSummary = storageSummary, diagnosticsReport = diagnosticsReport
            )
        } else {
            message.value = "Galeri izni verilmedi."
        }
    }
    val downloadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        handleDownloadResult(uri, pendingDownload, scope, context, busy, message, useRelay, relayUrl, folderPath, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, baseUrl, apiKey)
    }
    val vaultUploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            vaultUploadLauncherAction(busy, uris, context, useRelay, relayUrl, selectedRelayDeviceId, vaultSession, relayUsername, relayPassword, relayAccessToken, scope, connectionAssistVersion, connectionAssistState, message, relayDevices, baseUrl, apiKey, vaultStatus, vaultItems)
        }
    }
    val vaultDownloadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val item = pendingVaultDownload.value
        pendingVaultDownload.value = null
        if (uri != null && item != null) scope.launch {
            VaultDownloadAction(busy, item, context, uri, useRelay, relayUrl, selectedRelayDeviceId, vaultSession, relayUsername, relayPassword, relayAccessToken, scope, connectionAssistVersion, connectionAssistState, message, relayDevices, baseUrl, apiKey)()
        }
    }
    val documentTreeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        galvaVoAppHandleDocumentTreeResult(context, uri, documentSyncEnabled, documentSyncWifiOnly, documentSyncChargingOnly, documentSyncBatteryNotLow, documentSyncSnapshot, message)
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        galvaVoAppNotificationPermissionResult(granted, message)
    }

    val showSetupLanding = setupWizardVisible.value

    LaunchedEffect(Unit) {
        GalvaVoRepository.configureClientIdentity(context)
        context.configureMobileBridgeWorker()
    }
    // The connection and relay settings are saved whenever they change, so a restart and the
    // background workers see what the user typed or picked.
    LaunchedEffect(baseUrl.value, apiKey.value, folderPath.value) {
        persistConnection(context, baseUrl, apiKey, folderPath)
    }
    LaunchedEffect(useRelay.value, relayUrl.value, relayUsername.value, relayPassword.value, selectedRelayDeviceId.value) {
        persistRelaySettings(context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId)
    }
    LaunchedEffect(setupMode.value) {
        saveSetupMode(context, setupMode.value)
    }
    LaunchedEffect(sharedUpload) {
        if (sharedUpload != null) {
            uploadSharedPayload(sharedUpload, currentTab, scope, context, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken, selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, busy, message, relayDevices, pairedDevices, securityEvents, trashEntries, diagnosticsReport, folderPath, galleryFiles, documentFiles, storageSummary)
        }
    }
    AppLockRelockEffect(appLockEnabled, appLockPromptPurpose, appUnlocked)
    ScreenProtectionEffect(activity, screenProtectionEnabled.value)
    SyncStatusResumeEffect(!showSetupLanding) {
        galvaVoAppRefreshSyncStatus(scope, context, autoBackupSnapshot, documentSyncSnapshot, connectionHealth, syncCenterSnapshot)
    }

    Scaffold { innerPadding ->
        GalvaVoAppScaffoldContent(
            showSetupLanding, context, appLockEnabled, appUnlocked, appLockPromptPurpose, appLockLauncher, currentTab,
            setupMode, useRelay, activity, scannerOptions, scope, baseUrl, folderPath, setupWizardVisible,
            setupWizardCompleted, wizardLocalValidated, relayUrl, relayUsername, selectedRelayDeviceId,
            wizardRelayValidated, message, busy, apiKey, localSetupCheck, galleryFiles, connectionHealth,
            autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, pairedDevices, securityEvents, trashEntries,
            storageSummary, diagnosticsReport, relayPassword, relayAccessToken, documentFiles, connectionAssistVersion,
            connectionAssistState, relayDevices, relaySetupCheck, discoveredServers, uploadGalleryLauncher,
            syncPermissionLauncher, downloadLauncher, uploadDocumentsLauncher, vaultUploadLauncher,
            vaultDownloadLauncher, autoBackupEnabled, autoBackupWifiOnly, autoBackupChargingOnly,
            autoBackupBatteryNotLow, documentSyncEnabled, documentSyncWifiOnly, documentSyncChargingOnly,
            documentSyncBatteryNotLow, documentSyncOverwriteRemote, documentSyncDeleteRemote, documentTreeLauncher,
            notificationPermissionLauncher, screenProtectionEnabled, selectedPhoto, offlineFilesVersion, offlineFiles,
            pendingDownload, vaultStatus, vaultItems, vaultPreview, vaultSession, pendingVaultDownload,
        ).Content(innerPadding)
    }
}
