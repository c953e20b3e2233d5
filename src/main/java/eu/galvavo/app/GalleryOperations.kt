/*
 * Carries out the gallery and documents actions that talk to the PC: uploads, favourite toggles,
 * offline copies, save-as downloads and uploads of files shared into the app. Each action picks
 * the relay path through runRelayUiAction or the direct path through GalvaVoRepository, depending
 * on useRelay, and reports through message. Both paths address a file by fullFilePath, so a
 * listing's relativePath, the folder setting and the offline entries must agree on it. The results
 * go back into the shared list states (galleryFiles, documentFiles, offlineFiles) that the tabs
 * render.
 */
package eu.galvavo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.IntentCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Compared after lowercasing, so "IMG.JPG" counts. A name without a dot gives "" and is not an
 * image.
 */
private val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")

/** Whether a file name is a photo, by its extension; the gallery lists only these. */
internal fun isImage(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in imageExtensions

/** The folder setting as sent to the PC: trimmed, without leading or trailing '/'; blank = library root. */
internal fun MutableState<String>.normalizedFolder(): String = value.trim().trim('/')

/**
 * The library path of a listed item: listings are made for one folder and their relativePath is
 * taken from that folder. Thumbnails, content, favourites and offline copies all use this path.
 */
internal fun RemoteFileItem.fullFilePath(folder: String): String {
    // For example, folder "/Trips/" with relativePath "/a.jpg" gives "Trips/a.jpg", and a blank
    // folder gives just "a.jpg".
    val base = folder.trim().trim('/')
    val path = relativePath.trimStart('/')
    return if (base.isEmpty()) path else "$base/$path"
}

/** The relay device the proxy URLs point at: the chosen one, else the first connected, else the first. */
internal fun currentRemoteDeviceId(
    selectedRelayDeviceId: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
): String = selectedRelayDeviceId.value.trim().ifBlank {
    (relayDevices.value.firstOrNull { it.tunnelConnected } ?: relayDevices.value.firstOrNull())?.deviceId.orEmpty()
}

/**
 * Uploads uris to libraryId in batches of the PC's per-request file limit (one batch while the
 * limit is unknown), through the relay or directly, and totals the batch results.
 */
internal suspend fun uploadUris(
    uris: List<Uri>,
    libraryId: String,
    context: Context,
    scope: CoroutineScope,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    folder: String,
    storageSummary: MutableState<StorageSummary?>,
): UploadResult {
    // A limit of 0 or less, or an unknown one, puts everything in one batch. coerceAtLeast(1)
    // keeps chunked from getting 0 when the list is empty. For example, 45 uris with a limit of 20
    // become batches of 20, 20 and 5.
    val batchSize = storageSummary.value?.maxUploadFilesPerRequest?.takeIf { it > 0 } ?: uris.size.coerceAtLeast(1)
    val batches = uris.chunked(batchSize)
    val targetFolder = folder.trim().trim('/')
    // The total starts at zero counts, and each batch result is added to it in turn.
    var total = UploadResult(0, 0, 0, 0, 0L)
    batches.forEachIndexed { index, batch ->
        val label = if (batches.size > 1) "Yukleniyor (${index + 1}/${batches.size})" else "Yukleniyor"
        // useRelay is read again for every batch, so a change during a long upload applies from
        // the next batch on.
        total += if (useRelay.readUseRelay()) {
            runRelayUiAction(
                context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
                scope, connectionAssistVersion, connectionAssistState, message, relayDevices,
                actionLabel = label,
            ) { accessToken, resolution ->
                GalvaVoRepository.uploadFilesViaRelay(
                    context, relayUrl.readRelayUrl(), accessToken, resolution.deviceId, libraryId, targetFolder, batch,
                )
            }
        } else {
            // The direct path sets its own progress message; the relay path gets the same label
            // through actionLabel.
            message.setMessage("$label...")
            GalvaVoRepository.uploadFiles(context, baseUrl.readBaseUrl(), apiKey.readApiKey(), libraryId, targetFolder, batch)
        }
    }
    return total
}

/** Flips the favourite mark on the PC and puts the PC's answer into the shown list. */
internal fun toggleFavorite(
    libraryId: String,
    item: RemoteFileItem,
    scope: CoroutineScope,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    documentFiles: MutableState<List<RemoteFileItem>>,
) {
    // The new value is taken from the item as shown before the launch, so a second tap before the
    // list updates sends the same value again.
    val nextFavorite = !item.isFavorite
    val targetPath = item.fullFilePath(folderPath.value)
    scope.launch {
        try {
            val favorite = if (useRelay.readUseRelay()) {
                // Carries the PC's answer out of the relay lambda. Its element starts as false.
                val favoriteResult = Ref.BooleanRef()
                runRelayUiAction(
                    context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
                    scope, connectionAssistVersion, connectionAssistState, message, relayDevices,
                    actionLabel = "Favori guncelleniyor",
                ) { accessToken, resolution ->
                    galvaVoAppToggleFavoriteRelay(relayUrl, accessToken, resolution, libraryId, targetPath, nextFavorite, favoriteResult)
                }
                favoriteResult.element
            } else {
                GalvaVoRepository.setFavorite(baseUrl.readBaseUrl(), apiKey.readApiKey(), libraryId, targetPath, nextFavorite)
            }
            // The list to update is chosen by library: "camera-roll" updates the gallery, and any
            // other id updates the documents.
            val files = if (libraryId == "camera-roll") galleryFiles else documentFiles
            // The item is matched by relativePath and given the value the PC returned, not
            // nextFavorite.
            files.value = files.value.map { if (it.relativePath == item.relativePath) it.copy(isFavorite = favorite) else it }
            clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
            message.setMessage(if (favorite) "${item.name} favorilere eklendi." else "${item.name} favorilerden cikarildi.")
        } catch (error: Throwable) {
            // On any failure the list stays as it was and only the message changes.
            message.setMessage(error.message ?: "Favori guncellenemedi.")
        }
    }
}

/** Downloads the item into its offline copy (see offlineFileFor) and reloads the offline list. */
internal fun saveOfflineFile(
    libraryId: String,
    item: RemoteFileItem,
    scope: CoroutineScope,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    folderPath: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    offlineFiles: MutableState<List<OfflineFileEntry>>,
    offlineFilesVersion: MutableState<Int>,
) {
    val filePath = item.fullFilePath(folderPath.value)
    // The destination is worked out before the launch from the folder setting at tap time.
    val destination = offlineFileFor(context, libraryId, filePath)
    scope.launch {
        busy.setBusy(true)
        try {
            if (useRelay.readUseRelay()) {
                runRelayUiAction(
                    context, useRelay, relayUrl, relayUsername, relayPassword, selectedRelayDeviceId, relayAccessToken,
                    scope, connectionAssistVersion, connectionAssistState, message, relayDevices,
                    actionLabel = "${item.name} cihaza kaydediliyor",
                ) { accessToken, resolution ->
                    downloadOfflineFile(accessToken, resolution, libraryId, item, destination, relayUrl.readRelayUrl(), folderPath)
                }
            } else {
                message.setMessage("${item.name} cihaza kaydediliyor...")
                GalvaVoRepository.downloadFileToLocalFile(baseUrl.readBaseUrl(), apiKey.readApiKey(), libraryId, filePath, destination)
            }
            // This is reached only after the download returns without error, and both paths write
            // to the same destination.
            clearConnectionAssistState(connectionAssistVersion, connectionAssistState)
            message.setMessage("${item.name} cihaza kaydedildi.")
        } catch (error: Throwable) {
            // A half-written copy must not count as saved.
            destination.delete()
            message.setMessage(error.message ?: "Cihaza kayit basarisiz.")
        } finally {
            // The offline list is reloaded after success and after failure alike, so the row shows
            // Open or Save according to what is on disk.
            refreshOfflineFiles(context, offlineFiles, offlineFilesVersion)
            busy.setBusy(false)
        }
    }
}

/** Read during composition: a lookup in the offline list, no file access. */
internal fun isOfflineAvailable(
    offlineFiles: MutableState<List<OfflineFileEntry>>,
    folderPath: MutableState<String>,
    libraryId: String,
    item: RemoteFileItem,
): Boolean {
    // Both the library and the full path must match, so the same path in the gallery and in the
    // documents counts as two separate entries.
    val filePath = item.fullFilePath(folderPath.value)
    return offlineFiles.value.any { it.libraryId == libraryId && it.relativePath == filePath }
}

/**
 * Opens the saved copy of a listed item, or only shows a message when the offline list has no
 * entry for it.
 */
internal fun openOfflineFile(
    context: Context,
    message: MutableState<String>,
    offlineFiles: MutableState<List<OfflineFileEntry>>,
    offlineFilesVersion: MutableState<Int>,
    folderPath: MutableState<String>,
    libraryId: String,
    item: RemoteFileItem,
) {
    val filePath = item.fullFilePath(folderPath.value)
    // The entry is looked up by the same library and full-path rule as isOfflineAvailable.
    val entry = offlineFiles.value.firstOrNull { it.libraryId == libraryId && it.relativePath == filePath }
    if (entry == null) {
        message.setMessage("${item.name} cihazda kayitli degil.")
        return
    }
    openOfflineEntry(context, message, offlineFiles, offlineFilesVersion, entry)
}

/**
 * Result of downloadLauncher (the "save as" picker): the pending item is downloaded into the picked
 * uri. A cancelled picker only clears the pending item.
 */
internal fun handleDownloadResult(
    uri: Uri?,
    pendingDownload: MutableState<Pair<String, RemoteFileItem>?>,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    folderPath: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    relayAccessToken: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
) {
    // The pending item is read before it is cleared, and it is cleared before the uri check, so a
    // cancelled picker leaves nothing pending.
    val pending = pendingDownload.value
    setPendingDownload(pendingDownload, null)
    if (uri == null || pending == null) return
    val (libraryId, file) = pending
    scope.launch {
        // The action object is built with the library, file and picked uri, then invoked inside
        // the coroutine.
        DownloadLauncherAction(
            file, busy, message, context, libraryId, uri, useRelay, relayUrl, folderPath, relayUsername, relayPassword,
            selectedRelayDeviceId, relayAccessToken, scope, connectionAssistVersion, connectionAssistState, relayDevices,
            baseUrl, apiKey,
        )()
    }
}

/**
 * Files shared into the app (ACTION_SEND / ACTION_SEND_MULTIPLE): images only go to the gallery,
 * anything else to the documents.
 */
internal fun sharedUploadPayloadFrom(intent: Intent?): SharedUploadPayload? {
    // ACTION_SEND carries one stream and a missing one is dropped; ACTION_SEND_MULTIPLE carries a
    // list, and a missing list becomes empty.
    val uris = when (intent?.action) {
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> emptyList()
    }
    // A share with no stream, or any other action, gives null and nothing is uploaded.
    if (uris.isEmpty()) return null
    return if (intent?.type.orEmpty().startsWith("image/")) {
        SharedUploadPayload(uris, HomeTab.Gallery, "camera-roll")
    } else {
        SharedUploadPayload(uris, HomeTab.Documents, "documents")
    }
}

/** Shows the payload's tab and uploads its files there, as the tab's own upload does. */
internal fun uploadSharedPayload(
    payload: SharedUploadPayload,
    currentTab: MutableState<HomeTab>,
    scope: CoroutineScope,
    context: Context,
    useRelay: MutableState<Boolean>,
    relayUrl: MutableState<String>,
    relayUsername: MutableState<String>,
    relayPassword: MutableState<String>,
    relayAccessToken: MutableState<String>,
    selectedRelayDeviceId: MutableState<String>,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    connectionAssistVersion: MutableState<Int>,
    connectionAssistState: MutableState<SetupCheckState>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    relayDevices: MutableState<List<RelayDeviceSummary>>,
    pairedDevices: MutableState<List<PairedDeviceSummary>>,
    securityEvents: MutableState<List<SecurityEventSummary>>,
    trashEntries: MutableState<List<TrashEntrySummary>>,
    diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    folderPath: MutableState<String>,
    galleryFiles: MutableState<List<RemoteFileItem>>,
    documentFiles: MutableState<List<RemoteFileItem>>,
    storageSummary: MutableState<StorageSummary?>,
) {
    // The target tab is shown before the upload starts, so its progress is visible.
    currentTab.value = payload.targetTab
    scope.launch {
        // The route is chosen by libraryId, matching the pairs set in sharedUploadPayloadFrom.
        if (payload.libraryId == "camera-roll") {
            uploadGallery(
                payload.uris, context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken,
                selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, busy, message,
                relayDevices, pairedDevices, securityEvents, trashEntries, diagnosticsReport, folderPath, galleryFiles,
                storageSummary,
            )
        } else {
            uploadDocuments(
                payload.uris, context, scope, useRelay, relayUrl, relayUsername, relayPassword, relayAccessToken,
                selectedRelayDeviceId, baseUrl, apiKey, connectionAssistVersion, connectionAssistState, busy, message,
                relayDevices, pairedDevices, securityEvents, trashEntries, diagnosticsReport, folderPath, documentFiles,
                storageSummary,
            )
        }
    }
}
