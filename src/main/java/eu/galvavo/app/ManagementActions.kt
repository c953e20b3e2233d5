package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** The five management views of the local PC, read one after the other. */
internal suspend fun loadLocalStatusBundle(baseUrl: String, apiKey: String): LocalStatusBundle =
    LocalStatusBundle(
        pairedDevices = loadPairedDevices(baseUrl, apiKey),
        securityEvents = loadSecurityEvents(baseUrl, apiKey),
        trashEntries = loadTrashEntries(baseUrl, apiKey),
        storageSummary = loadStorageSummary(baseUrl, apiKey) ?: error("Depolama ozeti alinamadi."),
        diagnosticsReport = loadDiagnostics(baseUrl, apiKey),
    )

private fun applyLocalStatusBundle(
    bundle: LocalStatusBundle,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) {
    pairedDevices.value = bundle.pairedDevices
    securityEvents.value = bundle.securityEvents
    trashEntries.value = bundle.trashEntries
    storageSummary.value = bundle.storageSummary
    diagnosticsReport.value = bundle.diagnosticsReport
}

/**
 * Reloads paired devices, security events, trash, storage and diagnostics. Over the relay only the
 * security events and the storage upload policy are served; the lists the relay does not carry are
 * emptied. The busy flag is left alone, and so is the message unless the refresh fails.
 */
internal fun refreshPairedDevices(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    context: Context,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    scope.launch {
        runCatching {
            if (useRelay.value) {
                val previousMessage = message.value
                val remoteEvents = Ref.ObjectRef<List<SecurityEventSummary>>()
                val remoteStorageSummary = Ref.ObjectRef<StorageSummary>()
                runRelayUiAction(
                    context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
                    scope, connectionAssistVersion, connectionAssistState, message, relayDevices,
                    "Guvenlik ve depolama bilgisi aliniyor",
                ) { accessToken, resolution -> refreshPairedDevicesRelay(accessToken, resolution, remoteEvents, remoteStorageSummary, relayUrl) }
                pairedDevices.value = emptyList()
                securityEvents.value = remoteEvents.element
                trashEntries.value = emptyList()
                storageSummary.value = remoteStorageSummary.element
                diagnosticsReport.value = null
                message.value = previousMessage
            } else {
                applyLocalStatusBundle(loadLocalStatusBundle(baseUrl.value, apiKey.value), pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
            }
        }.onFailure { error ->
            message.value = error.message ?: "Yonetim bilgileri alinamadi."
        }
    }
}

/**
 * Shared frame of the local management operations: busy while the request runs, then the message,
 * then every management view reloaded so the lists show the change.
 */
private fun runManagementOperation(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    failureMessage: String,
    onSuccess: () -> Unit = {},
    operation: suspend () -> String,
) {
    scope.launch {
        busy.value = true
        runCatching {
            message.value = operation()
            onSuccess()
            applyLocalStatusBundle(
                loadLocalStatusBundle(baseUrl.value, apiKey.value),
                pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
            )
        }.onFailure { error ->
            message.value = error.message ?: failureMessage
        }
        busy.value = false
    }
}

internal fun galvaVoAppRevokePairedDevice(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    device: PairedDeviceSummary,
) = runManagementOperation(
    scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
    "Cihaz erisimi kaldirilamadi.",
) {
    if (GalvaVoRepository.revokePairedDevice(baseUrl.value, apiKey.value, device.deviceId)) {
        "${device.deviceName} erisimi kaldirildi."
    } else {
        "${device.deviceName} zaten kaldirilmis."
    }
}

internal fun galvaVoAppRevokeAllOtherPairedDevices(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) = runManagementOperation(
    scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
    "Diger cihazlar kaldirilamadi.",
) {
    val result = GalvaVoRepository.revokeAllOtherPairedDevices(baseUrl.value, apiKey.value)
    "${result.revokedCount} cihazin erisimi kaldirildi, ${result.activeRemainingCount} etkin cihaz kaldi."
}

/**
 * Restores one trashed file, then reloads the gallery or the documents list it went back to.
 */
internal fun galvaVoAppRestoreTrashEntry(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    folderPath: MutableState<String>,
    context: Context,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    entry: TrashEntrySummary,
) = runManagementOperation(
    scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
    "Cop kutusundan geri yukleme basarisiz.",
    onSuccess = {
        when (entry.libraryId) {
            "camera-roll" -> refreshGallery(scope, useRelay, relayUrl, relayUsername, relayPassword, baseUrl, apiKey, galleryFiles, message, busy, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
            "documents" -> refreshDocuments(scope, useRelay, relayUrl, relayUsername, relayPassword, baseUrl, apiKey, documentFiles, message, busy, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
        }
    },
) {
    val result = GalvaVoRepository.restoreTrashEntry(baseUrl.value, apiKey.value, entry.id)
    when {
        !result.restored -> "${entry.fileName} geri yuklenemedi."
        result.conflictRenamed -> "${entry.fileName} ayni adda dosya oldugu icin ${result.restoredRelativePath} olarak geri yuklendi."
        else -> "${entry.fileName} geri yuklendi: ${result.restoredRelativePath}"
    }
}

internal fun galvaVoAppEmptyTrash(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) = runManagementOperation(
    scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
    "Cop kutusu bosaltilamadi.",
) {
    val result = GalvaVoRepository.emptyTrash(baseUrl.value, apiKey.value)
    "Cop kutusu bosaltildi: ${result.deletedCount} dosya, ${formatBytes(result.freedBytes)} bosaldi."
}

internal fun galvaVoAppClearThumbnailCache(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) = runManagementOperation(
    scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport,
    "Onizleme onbellegi temizlenemedi.",
) {
    val result = GalvaVoRepository.clearThumbnailCache(baseUrl.value, apiKey.value)
    "Onizleme onbellegi temizlendi: ${result.deletedCount} dosya, ${formatBytes(result.freedBytes)} bosaldi."
}

/** The PC keeps its security log; only the list shown here is emptied. */
internal fun galvaVoAppClearSecurityEvents(
    securityEvents: MutableState<List<SecurityEventSummary>>,
    message: MutableState<String>,
) {
    securityEvents.value = emptyList()
    message.value = "Guvenlik olaylari listesi temizlendi."
}

internal fun galvaVoAppRefreshDiagnostics(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    useRelay: MutableState<Boolean>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    if (useRelay.value) {
        message.value = "Tanilama raporu yalnizca yerel baglantida alinir."
        return
    }
    scope.launch {
        busy.value = true
        runCatching { loadDiagnostics(baseUrl.value, apiKey.value) }
            .onSuccess {
                diagnosticsReport.value = it
                message.value = "Tanilama raporu guncellendi: ${it.overallStatus}."
            }
            .onFailure { message.value = it.message ?: "Tanilama raporu alinamadi." }
        busy.value = false
    }
}
