package eu.galvavo.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.net.Inet4Address

/**
 * Setup counts as open while the wizard is on screen or has never been completed, so a check run
 * after leaving the wizard to set up by hand still completes it.
 */
internal fun setupLandingVisible(
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
): Boolean = setupWizardVisible.value || !setupWizardCompleted.value

internal fun completeSetupWizard(
    context: Context,
    setupWizardCompleted: MutableState<Boolean>,
    setupWizardVisible: MutableState<Boolean>,
    currentTab: MutableState<HomeTab>,
    message: MutableState<String>,
    successMessage: String,
) {
    galvaVoPreferences(context).edit().putBoolean("setup_wizard_completed", true).apply()
    setupWizardCompleted.value = true
    setupWizardVisible.value = false
    currentTab.value = HomeTab.Gallery
    message.value = successMessage
}

/** Shows the wizard again; the saved settings stay until a new setup replaces them. */
internal fun reopenSetupWizard(setupWizardVisible: MutableState<Boolean>) {
    setupWizardVisible.value = true
}

/** Leaves the wizard to the Sync tab's fields of the chosen side without completing it (setup by hand). */
internal fun leaveSetupWizardForManualSetup(
    setupWizardVisible: MutableState<Boolean>,
    currentTab: MutableState<HomeTab>,
    message: MutableState<String>,
    useRelay: Boolean,
) {
    setupWizardVisible.value = false
    currentTab.value = HomeTab.Sync
    message.value = if (useRelay) {
        "Relay adresini, kullanıcı adını ve şifreyi \"Elle gir\" altında yaz, sonra \"Hesap oluştur\" veya \"Bağlan\"."
    } else {
        "Sunucu adresini ve API anahtarını \"Elle gir\" altında yaz, sonra \"PC'yi ara\" ile bağlan."
    }
}

/**
 * Tests the local connection by listing the photos, then registers the pairing and, while setup is
 * open, completes the wizard. Runs in uiScope and always clears isBusy at the end.
 */
internal fun validateLocalSetupConnection(
    uiScope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    setupCheck: MutableState<SetupCheckState>,
    message: MutableState<String>,
    isBusy: MutableState<Boolean>,
    folderPath: MutableState<String>,
    files: MutableState<List<RemoteFileItem>>,
    localWizardValidated: MutableState<Boolean>,
    context: Context,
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
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    currentTab: MutableState<HomeTab>,
) {
    uiScope.launch {
        isBusy.value = true
        setupCheck.value = SetupCheckState(SetupCheckStatus.Running, "Yerel bağlantı test ediliyor", GalvaVoRepository.normalizeBaseUrl(baseUrl.value))
        runCatching {
            if (apiKey.value.isBlank()) throw IllegalStateException("API anahtarı eksik. QR ile eşleş veya anahtarı elle gir.")
            GalvaVoRepository.fetchFiles(baseUrl.value, apiKey.value, "camera-roll", folderPath.value.trim())
                .filter { !it.isDirectory && isImage(it.name) }
        }.onSuccess { photos ->
            files.value = photos
            localWizardValidated.value = true
            val detail = "${GalvaVoRepository.normalizeBaseUrl(baseUrl.value)} üzerinde ${photos.size} fotoğraf görüldü."
            setupCheck.value = SetupCheckState(SetupCheckStatus.Success, "Yerel bağlantı hazır", detail)
            galvaVoAppRecordConnectionHealth(context, connectionHealth, uiScope, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, "local", SetupCheckStatus.Success, "Yerel bağlantı sağlıklı", detail, recordEvent = true)
            notifyPaired(uiScope, useRelay, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
            if (setupLandingVisible(setupWizardVisible, setupWizardCompleted)) {
                completeSetupWizard(context, setupWizardCompleted, setupWizardVisible, currentTab, message, "Yerel bağlantı hazır: ${photos.size} fotoğraf bulundu.")
            } else {
                message.value = "Yerel bağlantı hazır."
            }
        }.onFailure { error ->
            localWizardValidated.value = false
            val detail = error.message ?: "Sunucuya ulaşılamadı."
            setupCheck.value = SetupCheckState(SetupCheckStatus.Error, "Yerel bağlantı kurulamadı", detail)
            galvaVoAppRecordConnectionHealth(context, connectionHealth, uiScope, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, "local", SetupCheckStatus.Error, "Yerel bağlantı kurulamadı", detail, recordEvent = true)
            message.value = detail
        }
        isBusy.value = false
    }
}

/**
 * Tells the PC this phone is paired (POST /api/pairing/register), then reloads the local management
 * lists. Failures are left to the next refresh.
 */
internal fun notifyPaired(
    uiScope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) {
    uiScope.launch {
        runCatching { GalvaVoRepository.registerPairing(baseUrl.value, apiKey.value, androidDeviceName()) }
        if (useRelay.value) return@launch
        runCatching {
            pairedDevices.value = loadPairedDevices(baseUrl.value, apiKey.value)
            securityEvents.value = loadSecurityEvents(baseUrl.value, apiKey.value)
            trashEntries.value = loadTrashEntries(baseUrl.value, apiKey.value)
            storageSummary.value = loadStorageSummary(baseUrl.value, apiKey.value)
            diagnosticsReport.value = loadDiagnostics(baseUrl.value, apiKey.value)
        }
    }
}

/**
 * The addresses to probe: the saved (or typed) server address, then every host of the phone's own
 * IPv4 network (/24) on that address's port, 5055 when none is saved. The phone's address comes from
 * the link properties of the active network; with none, only the saved address is probed.
 */
internal fun discoveryCandidates(context: Context, savedBaseUrl: String): List<String> {
    val saved = GalvaVoRepository.normalizeBaseUrl(savedBaseUrl)
    val port = Uri.parse(saved).port.takeIf { it > 0 } ?: 5055
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val phone = connectivity?.getLinkProperties(connectivity.activeNetwork)?.linkAddresses
        ?.map { it.address }?.firstOrNull { it is Inet4Address } ?: return listOf(saved)
    val network = phone.hostAddress!!.substringBeforeLast('.')
    return listOf(saved) + (1..254).map { "http://$network.$it:$port" }
}

/**
 * Looks for PCs (GET /api/pairing) at the saved server address, or at the default local address when
 * none is saved, and on the phone's own network, all in parallel. While the wizard is on screen,
 * which cannot list them, the first PC found is used at once. silent = true skips the busy flag and
 * the messages.
 */
internal fun discoverNearbyServer(
    context: Context,
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    discoveredServers: MutableState<List<DiscoveredServer>>,
    setupWizardVisible: MutableState<Boolean>,
    applyDiscoveredServer: (DiscoveredServer) -> Unit,
    silent: Boolean,
) {
    scope.launch {
        if (!silent) {
            busy.value = true
            message.value = "Yerel ağda PC aranıyor..."
        }
        val found = discoveryCandidates(context, baseUrl.value)
            .map { url -> async { runCatching { GalvaVoRepository.discoverServer(url) }.getOrNull() } }
            .awaitAll().filterNotNull().distinctBy { it.baseUrl }
        discoveredServers.value = found
        if (!silent) {
            busy.value = false
            message.value = if (found.isEmpty()) "Yerel ağda PC bulunamadı. Adresi elle gir veya QR tara." else "${found.size} PC bulundu."
        }
        if (found.isNotEmpty() && setupWizardVisible.value) applyDiscoveredServer(found.first())
    }
}

/**
 * Switches to the local connection of a found PC, saves it and runs the local check on it, which lists
 * the folder, registers this phone with the PC and, while setup is open, completes the wizard.
 */
internal fun galvaVoAppApplyDiscoveredServer(
    useRelay: MutableState<Boolean>,
    setupMode: MutableState<SetupMode>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    context: Context,
    folderPath: MutableState<String>,
    discoveredServers: MutableState<List<DiscoveredServer>>,
    wizardLocalValidated: MutableState<Boolean>,
    localSetupCheck: MutableState<SetupCheckState>,
    message: MutableState<String>,
    scope: CoroutineScope,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    currentTab: MutableState<HomeTab>,
    busy: MutableState<Boolean>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    server: DiscoveredServer,
) {
    useRelay.value = false
    setupMode.value = SetupMode.Local
    baseUrl.value = server.baseUrl
    if (server.apiKey.isNotBlank()) apiKey.value = server.apiKey
    persistConnection(context, baseUrl, apiKey, folderPath)
    saveUseRelay(context, false)
    saveSetupMode(context, SetupMode.Local)
    discoveredServers.value = emptyList()
    validateLocalSetupConnection(
        scope, baseUrl, apiKey, localSetupCheck, message, busy, folderPath, galleryFiles, wizardLocalValidated, context,
        connectionHealth, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, useRelay, pairedDevices,
        securityEvents, trashEntries, storageSummary, diagnosticsReport, setupWizardVisible, setupWizardCompleted, currentTab,
    )
}

/**
 * Records the outcome of a connection check: the snapshot shown in the header and Sync tab, the last
 * success time per mode, and the sync centre built from it. recordEvent also saves it, so it is shown
 * again after a restart.
 */
internal fun galvaVoAppRecordConnectionHealth(
    context: Context,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    scope: CoroutineScope,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    mode: String,
    status: SetupCheckStatus,
    title: String,
    detail: String,
    recordEvent: Boolean,
) {
    val previous = connectionHealth.value ?: loadConnectionHealth(context)
    val now = System.currentTimeMillis()
    val success = status == SetupCheckStatus.Success
    val snapshot = ConnectionHealthSnapshot(
        status = status.name,
        mode = mode,
        title = title,
        detail = detail,
        updatedAtMillis = now,
        lastLocalSuccessAtMillis = if (success && mode == "local") now else previous?.lastLocalSuccessAtMillis ?: 0L,
        lastRelaySuccessAtMillis = if (success && mode == "relay") now else previous?.lastRelaySuccessAtMillis ?: 0L,
    )
    connectionHealth.value = snapshot
    galvaVoAppRefreshSyncStatus(scope, context, autoBackupSnapshot, documentSyncSnapshot, connectionHealth, syncCenterSnapshot)
    if (recordEvent) {
        galvaVoPreferences(context).edit()
            .putString("connection_health_status", snapshot.status)
            .putString("connection_health_mode", snapshot.mode)
            .putString("connection_health_title", snapshot.title)
            .putString("connection_health_detail", snapshot.detail)
            .putLong("connection_health_updated_at", snapshot.updatedAtMillis)
            .putLong("connection_health_local_success_at", snapshot.lastLocalSuccessAtMillis)
            .putLong("connection_health_relay_success_at", snapshot.lastRelaySuccessAtMillis)
            .apply()
    }
}

internal fun loadConnectionHealth(context: Context): ConnectionHealthSnapshot? {
    val prefs = galvaVoPreferences(context)
    val status = prefs.getString("connection_health_status", null) ?: return null
    return ConnectionHealthSnapshot(
        status = status,
        mode = prefs.getString("connection_health_mode", "").orEmpty(),
        title = prefs.getString("connection_health_title", "").orEmpty(),
        detail = prefs.getString("connection_health_detail", "").orEmpty(),
        updatedAtMillis = prefs.getLong("connection_health_updated_at", 0L),
        lastLocalSuccessAtMillis = prefs.getLong("connection_health_local_success_at", 0L),
        lastRelaySuccessAtMillis = prefs.getLong("connection_health_relay_success_at", 0L),
    )
}
