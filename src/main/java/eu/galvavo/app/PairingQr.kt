/*
 * Turns a scanned QR text into either a local pairing or a set of relay settings, then acts on it.
 * scanPairingQr opens the Play services scanner and passes the raw text to its callback.
 * handleScannedPairingText reads that text with parseScanPairingPayload, which fills at most one
 * of the two parts. It then switches the mode in Compose state and in saved settings, and launches
 * the slower network step. For a relay QR, galvaVoAppHydrateRelayDataAfterQr loads the device's
 * files through runRelayUiAction and only then the management lists. State is shared through the
 * MutableState holders, which each step reads and writes in place.
 */
package eu.galvavo.app

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reads a pairing QR text: {"type":"personalcloud-pairing","baseUrl","pairingToken"} for a local PC,
 * {"type":"personalcloud-relay","relayUrl","username","password","deviceId"} for the relay. Anything
 * else gives a payload with neither part.
 */
internal fun parseScanPairingPayload(text: String): ScanPairingPayload {
    // Text that is not a JSON object makes the JSONObject constructor throw, and that is caught
    // here. This covers a plain URL or a JSON array, and it gives an empty payload with both parts
    // null. Whitespace around the text is trimmed first.
    val json = runCatching { JSONObject(text.trim()) }.getOrNull() ?: return ScanPairingPayload()
    // optString gives "" for a missing key, so a text without "type" falls to else. In both
    // branches, takeIf drops the part when a required field is blank. The relay branch checks only
    // username and password, so a blank relayUrl or deviceId still yields settings. The password
    // is not trimmed, so any spaces stay part of it.
    return when (json.optString("type")) {
        "personalcloud-pairing" -> ScanPairingPayload(
            localPairing = LocalPairingQrPayload(json.optString("baseUrl").trim(), json.optString("pairingToken").trim())
                .takeIf { it.baseUrl.isNotBlank() && it.pairingToken.isNotBlank() },
        )
        "personalcloud-relay" -> ScanPairingPayload(
            relaySettings = RelayUiSettings(
                enabled = true,
                relayUrl = json.optString("relayUrl").trim(),
                username = json.optString("username").trim(),
                password = json.optString("password"),
                deviceId = json.optString("deviceId").trim(),
            ).takeIf { it.username.isNotBlank() && it.password.isNotBlank() },
        )
        else -> ScanPairingPayload()
    }
}

/** "QR tara": opens the Play services code scanner and hands the text it read to onScanned. */
internal fun scanPairingQr(
    activity: Activity,
    scannerOptions: GmsBarcodeScannerOptions,
    message: MutableState<String>,
    onScanned: (String) -> Unit,
) {
    // The scanner Task completes once, so exactly one of the three listeners runs and each one
    // ends in either a message or onScanned.
    GmsBarcodeScanning.getClient(activity, scannerOptions).startScan()
        .addOnSuccessListener { barcode ->
            val text = barcode.rawValue
            // rawValue is null when the barcode holds no readable text, and a blank value is
            // treated the same way.
            if (text.isNullOrBlank()) message.value = "QR kodu okunamadı." else onScanned(text)
        }
        .addOnCanceledListener { message.value = "QR tarama iptal edildi." }
        .addOnFailureListener { error -> message.value = error.message ?: "QR tarayıcı açılamadı." }
}

/**
 * Runs what a scanned pairing text asks for: a local payload is claimed on the PC and saved; a relay
 * payload fills and saves the relay settings and tests them.
 */
internal fun handleScannedPairingText(
    text: String,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    setupMode: MutableState<SetupMode>,
    useRelay: MutableState<Boolean>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    setupWizardVisible: MutableState<Boolean>,
    setupWizardCompleted: MutableState<Boolean>,
    wizardLocalValidated: MutableState<Boolean>,
    wizardRelayValidated: MutableState<Boolean>,
    localSetupCheck: MutableState<SetupCheckState>,
    relaySetupCheck: MutableState<SetupCheckState>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    storageSummary: MutableState<StorageSummary?>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    currentTab: MutableState<HomeTab>,
) {
    val payload = parseScanPairingPayload(text)
    val localPairing = payload.localPairing
    val relaySettings = payload.relaySettings
    // parseScanPairingPayload never fills both parts, so at most one branch runs and an empty
    // payload falls to the error message.
    if (localPairing != null) {
        // The local mode is set and saved before the claim is launched, so it stays chosen even if
        // the claim later fails.
        useRelay.value = false
        setupMode.value = SetupMode.Local
        saveUseRelay(context, false)
        saveSetupMode(context, SetupMode.Local)
        scope.launch {
            claimQrPairing(localPairing, baseUrl, apiKey, folderPath, context, busy, message, setupWizardVisible, setupWizardCompleted, scope, localSetupCheck, galleryFiles, wizardLocalValidated, connectionHealth, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, useRelay, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, currentTab)
        }
    } else if (relaySettings != null) {
        // Each field is written into state before the launch because the relay setup reads them
        // from these holders, not from relaySettings.
        useRelay.value = true
        setupMode.value = SetupMode.Relay
        relayUrl.value = relaySettings.relayUrl
        relayUsername.value = relaySettings.username
        relayPassword.value = relaySettings.password
        selectedRelayDeviceId.value = relaySettings.deviceId
        // The held token is cleared so ensureRelayAccessToken logs in again with the new account,
        // instead of reusing a token from earlier settings.
        relayAccessToken.value = ""
        saveRelayUiSettings(context, relaySettings)
        saveSetupMode(context, SetupMode.Relay)
        scope.launch {
            galvaVoAppStartQrScannerRelaySetup(busy, message, relayUrl, folderPath, galleryFiles, documentFiles, storageSummary, scope, useRelay, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, diagnosticsReport, context, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, wizardRelayValidated, setupWizardVisible, setupWizardCompleted, relaySetupCheck, connectionHealth, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, currentTab)
        }
    } else {
        message.value = "Bu QR kodu GalvaVo eşleşme kodu değil."
    }
}

/**
 * Loads the photos and documents of the relay device named in the QR (through runRelayUiAction),
 * then the relay-side management data. Throws when the relay cannot be reached.
 */
internal suspend fun galvaVoAppHydrateRelayDataAfterQr(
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
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
) {
    // The loader starts from the current lists, and loader::invoke fits the (accessToken,
    // resolution) action that runRelayUiAction expects.
    val loader = RelaySetupFilesLoader(relayUrl, folderPath, galleryFiles.value, documentFiles.value)
    // The QR's deviceId is already in selectedRelayDeviceId, so device loading keeps it rather
    // than picking another. Any failure, including "no connected device", is rethrown, which skips
    // the lines below and leaves the old lists in place.
    runRelayUiAction(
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
        actionLabel = "Relay dosyaları yükleniyor",
        action = loader::invoke,
    )
    // The lists are replaced only after the action has succeeded.
    galleryFiles.value = loader.remotePhotos
    documentFiles.value = loader.remoteDocuments
    // The management lists are refreshed only after the file load has succeeded.
    refreshPairedDevices(scope, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, useRelay, relayUrl, relayUsername, relayPassword, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
}
