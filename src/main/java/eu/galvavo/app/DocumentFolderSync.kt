/*
 * Keeps a chosen phone folder mirrored into the PC's "documents" library. The switches, the picked
 * tree uri and the last run summary all live in the "galvavo_preferences" store; the screen
 * handlers write them and configureDocumentSync turns them into a unique WorkManager periodic job.
 * Each run, whether scheduled or started from the screen, goes through executeDocumentFolderSync:
 * it reads the snapshot, walks the local tree, lists the remote tree, lets planDocumentSync
 * decide, uploads in batches, deletes, and records a summary. A folder has to be saved before
 * scheduling, because configureDocumentSync cancels the work whenever no tree uri is stored.
 */
package eu.galvavo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * The same store holds client_id from loadClientId, so any key added here must not clash with it.
 */
internal const val SyncPreferences = "galvavo_preferences"

/**
 * Scheduling and cancelling both use this name, so there is at most one periodic job and a new
 * call replaces or updates it.
 */
internal const val DocumentSyncWorkName = "galvavo-document-sync"

/**
 * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
 */
internal const val BackgroundSyncIntervalMinutes = 15L

/** Files per upload request, so a large folder is not buffered in one body. */
internal const val UploadBatchSize = 20

/** Remote leftovers deleted in one run; the rest stay and are counted as protected. */
internal const val MaxRemoteDeletes = 20

/**
 * Holds the tree uri as a string. A blank or missing value means no folder is chosen, and
 * hasFolder, the scheduling and the run check all rely on that.
 */
private const val DocumentTreeUriKey = "document_sync_tree_uri"

/**
 * Wi-Fi only asks for an unmetered network, otherwise any connection will do.
 */
internal fun backgroundSyncConstraints(wifiOnly: Boolean, chargingOnly: Boolean, batteryNotLow: Boolean): Constraints =
    Constraints.Builder()
        .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .setRequiresCharging(chargingOnly)
        .setRequiresBatteryNotLow(batteryNotLow)
        .build()

/**
 * Defaults when nothing is saved yet: Wi-Fi only and battery not low are on, and all other
 * switches are off. lastRunAtMillis 0 stands for a sync that has never run.
 */
fun loadDocumentSyncSnapshot(context: Context): DocumentSyncSnapshot {
    val prefs = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    return DocumentSyncSnapshot(
        enabled = prefs.getBoolean("document_sync_enabled", false),
        treeUri = prefs.getString(DocumentTreeUriKey, "").orEmpty(),
        treeLabel = prefs.getString("document_sync_tree_label", "").orEmpty(),
        wifiOnly = prefs.getBoolean("document_sync_wifi_only", true),
        chargingOnly = prefs.getBoolean("document_sync_charging_only", false),
        batteryNotLow = prefs.getBoolean("document_sync_battery_not_low", true),
        overwriteRemote = prefs.getBoolean("document_sync_overwrite_remote", false),
        deleteRemote = prefs.getBoolean("document_sync_delete_remote", false),
        lastSummary = prefs.getString("document_sync_last_summary", "").orEmpty().ifBlank { "Henuz belge senkronu yok." },
        lastRunAtMillis = prefs.getLong("document_sync_last_run_at", 0L),
    )
}

/**
 * Saves the switches and schedules the periodic sync with their constraints; with the sync off or
 * no folder chosen the scheduled work is cancelled.
 */
fun configureDocumentSync(context: Context, enabled: Boolean, wifiOnly: Boolean, chargingOnly: Boolean, batteryNotLow: Boolean) {
    // The switches are saved even when the work is cancelled below, so the screen keeps showing
    // them.
    val prefs = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    prefs.edit()
        .putBoolean("document_sync_enabled", enabled)
        .putBoolean("document_sync_wifi_only", wifiOnly)
        .putBoolean("document_sync_charging_only", chargingOnly)
        .putBoolean("document_sync_battery_not_low", batteryNotLow)
        .apply()
    val workManager = WorkManager.getInstance(context)
    // The tree uri is read back from the store rather than passed in. Callers must therefore save
    // a picked folder before calling, as the tree result handler does.
    if (!enabled || prefs.getString(DocumentTreeUriKey, "").isNullOrBlank()) {
        workManager.cancelUniqueWork(DocumentSyncWorkName)
        return
    }
    // A run that asks for a retry waits 30 seconds at first, and the wait grows exponentially with
    // each further retry.
    val request = PeriodicWorkRequestBuilder<DocumentFolderSyncWorker>(BackgroundSyncIntervalMinutes, TimeUnit.MINUTES)
        .setConstraints(backgroundSyncConstraints(wifiOnly, chargingOnly, batteryNotLow))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // UPDATE keeps an existing job and applies the new constraints instead of starting a second
    // one.
    workManager.enqueueUniquePeriodicWork(DocumentSyncWorkName, ExistingPeriodicWorkPolicy.UPDATE, request)
}

fun saveDocumentSyncOptions(context: Context, overwriteRemote: Boolean, deleteRemote: Boolean) {
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
        .putBoolean("document_sync_overwrite_remote", overwriteRemote)
        .putBoolean("document_sync_delete_remote", deleteRemote)
        .apply()
}

/**
 * Gives up the read grant and forgets the folder. The runCatching ignores a release that fails,
 * for example when the grant is already gone.
 */
fun clearDocumentSyncSelection(context: Context) {
    val prefs = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    prefs.getString(DocumentTreeUriKey, "").orEmpty().takeIf { it.isNotBlank() }?.let { uri ->
        runCatching {
            context.contentResolver.releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // Only the uri and the label are removed; the switches and the last summary stay.
    prefs.edit().remove(DocumentTreeUriKey).remove("document_sync_tree_label").apply()
}

/**
 * Result of documentTreeLauncher: keeps read access to the picked tree across restarts and saves it
 * with its folder name. The schedule is renewed, since it only runs with a folder.
 */
internal fun galvaVoAppHandleDocumentTreeResult(
    context: Context,
    treeUri: Uri?,
    documentSyncEnabled: MutableState<Boolean>,
    documentSyncWifiOnly: MutableState<Boolean>,
    documentSyncChargingOnly: MutableState<Boolean>,
    documentSyncBatteryNotLow: MutableState<Boolean>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    message: MutableState<String>,
) {
    // A null uri means the picker was cancelled, so nothing is changed, not even the snapshot.
    if (treeUri == null) return
    runCatching {
        context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // When DocumentFile has no name, the label comes from the uri. A last segment of
        // "primary:Documents/Work" gives "Documents/Work" after ':' and then "Work" after '/'.
        val label = DocumentFile.fromTreeUri(context, treeUri)?.name
            ?: treeUri.lastPathSegment.orEmpty().substringAfterLast(':').substringAfterLast('/')
        context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
            .putString(DocumentTreeUriKey, treeUri.toString())
            .putString("document_sync_tree_label", label)
            .apply()
        // This runs after the uri is stored, so the check at 196 sees the folder and the job can
        // be scheduled.
        configureDocumentSync(context, documentSyncEnabled.value, documentSyncWifiOnly.value, documentSyncChargingOnly.value, documentSyncBatteryNotLow.value)
        label
    }.onSuccess { label ->
        message.value = "Belge klasoru secildi: ${label.ifBlank { "Secilen klasor" }}."
    }.onFailure {
        // A failed grant or a failed schedule only shows a message; the snapshot below is reloaded
        // in both cases.
        message.value = it.message ?: "Belge klasorune erisim alinamadi."
    }
    documentSyncSnapshot.value = loadDocumentSyncSnapshot(context)
}

/** "Arka plana al": saves every document sync setting and schedules the work. */
internal fun galvaVoAppSaveDocumentSyncSettings(
    context: Context,
    documentSyncEnabled: MutableState<Boolean>,
    documentSyncWifiOnly: MutableState<Boolean>,
    documentSyncChargingOnly: MutableState<Boolean>,
    documentSyncBatteryNotLow: MutableState<Boolean>,
    documentSyncOverwriteRemote: MutableState<Boolean>,
    documentSyncDeleteRemote: MutableState<Boolean>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    message: MutableState<String>,
) {
    // The options are saved first and the snapshot is read after both writes, so the message
    // reflects what was stored.
    saveDocumentSyncOptions(context, documentSyncOverwriteRemote.value, documentSyncDeleteRemote.value)
    configureDocumentSync(context, documentSyncEnabled.value, documentSyncWifiOnly.value, documentSyncChargingOnly.value, documentSyncBatteryNotLow.value)
    val snapshot = loadDocumentSyncSnapshot(context)
    documentSyncSnapshot.value = snapshot
    // The checks run in order: a disabled sync wins over a missing folder, and only enabled with a
    // folder reports the schedule.
    message.value = when {
        !snapshot.enabled -> "Belge senkronu kapatildi."
        !snapshot.hasFolder() -> "Ayarlar kaydedildi. Senkron icin once bir belge klasoru sec."
        else -> "Belge senkronu arka planda ${BackgroundSyncIntervalMinutes} dakikada bir calisacak."
    }
}

/** "Belgeleri senkronla": one sync now, in the foreground, with the options on screen. */
internal fun galvaVoAppRunDocumentSyncNow(
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    documentSyncOverwriteRemote: MutableState<Boolean>,
    documentSyncDeleteRemote: MutableState<Boolean>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
) {
    // executeDocumentFolderSync reads overwrite and delete from the store, not from the screen, so
    // the on-screen values are written first.
    saveDocumentSyncOptions(context, documentSyncOverwriteRemote.value, documentSyncDeleteRemote.value)
    // Returns before launching, so busy is never set when no folder is chosen.
    if (!loadDocumentSyncSnapshot(context).hasFolder()) {
        message.value = "Once senkronlanacak belge klasorunu sec."
        return
    }
    scope.launch {
        busy.value = true
        message.value = "Belge klasoru senkronlaniyor..."
        runCatching { executeDocumentFolderSync(context) }
            .onSuccess { message.value = it.summary() }
            .onFailure {
                val text = it.message ?: "Belge senkronu basarisiz."
                // A failed run is recorded here. A successful run records its own summary inside
                // executeDocumentFolderSync.
                recordDocumentSyncRun(context, text)
                message.value = text
            }
        // The snapshot is reloaded after success or failure so the last summary and time on screen
        // are current.
        documentSyncSnapshot.value = loadDocumentSyncSnapshot(context)
        busy.value = false
    }
}

internal fun recordDocumentSyncRun(context: Context, summary: String) {
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
        .putString("document_sync_last_summary", summary)
        .putLong("document_sync_last_run_at", System.currentTimeMillis())
        .apply()
}

/**
 * What one run does: files missing on the PC are uploaded; a file whose size differs is
 * overwritten when that option is on, otherwise it is a kept conflict; with delete on, PC files
 * gone from the phone are deleted, at most MaxRemoteDeletes of them.
 */
internal data class DocumentSyncPlan(
    val uploads: List<DeviceDocument>,
    val overwrites: List<DeviceDocument>,
    val conflictCount: Int,
    val deletePaths: List<String>,
    val protectedDeleteCount: Int,
)

/**
 * For example, with local a(10), b(20), c(null size), e(7) and remote a=10, b=25, c=5, d=3:
 * uploads is [e] and changed is [b]. c is left out because its local size is unknown. With
 * overwrite off, conflictCount is 1, and with delete on, deletePaths is [d]. A remote size of null
 * also never counts as changed.
 */
internal fun planDocumentSync(
    local: List<DeviceDocument>,
    remote: Map<String, Long?>,
    overwriteRemote: Boolean,
    deleteRemote: Boolean,
): DocumentSyncPlan {
    val changed = local.filter { document ->
        document.relativePath in remote &&
            remote[document.relativePath]?.let { remoteSize -> document.size != null && remoteSize != document.size } == true
    }
    /**
     * The leftovers are sorted so the same first MaxRemoteDeletes paths are chosen on each run.
     * With 25 leftovers, 20 are deleted and 5 are counted as protected.
     */
    val leftovers = if (deleteRemote) (remote.keys - local.map { it.relativePath }.toSet()).sorted() else emptyList()
    return DocumentSyncPlan(
        uploads = local.filter { it.relativePath !in remote },
        overwrites = if (overwriteRemote) changed else emptyList(),
        conflictCount = if (overwriteRemote) 0 else changed.size,
        deletePaths = leftovers.take(MaxRemoteDeletes),
        protectedDeleteCount = (leftovers.size - MaxRemoteDeletes).coerceAtLeast(0),
    )
}

/**
 * Sends the chosen phone folder to the PC's "documents" library, into a folder of the same name
 * under the saved subfolder, and records the outcome in the snapshot.
 */
suspend fun executeDocumentFolderSync(context: Context): DocumentSyncResult {
    val settings = loadDocumentSyncSnapshot(context)
    // check throws IllegalStateException with this message, and the on-demand caller shows and
    // records that message.
    check(settings.hasFolder()) { "Belge senkron klasoru secilmedi." }
    // Walking the tree makes content resolver calls, so it is moved to the IO dispatcher.
    val documents = withContext(Dispatchers.IO) { queryDeviceDocuments(context, Uri.parse(settings.treeUri)) }
    val target = BackgroundSyncTarget.open(context)
    val sourceLabel = settings.treeLabel.ifBlank { "Telefon" }
    // With folderPath "Backups" and label "Work" the root is "Backups/Work"; a blank folderPath
    // gives just "Work".
    val root = joinRemotePath(target.folderPath, sourceLabel)
    val plan = planDocumentSync(documents, target.listRemoteTree("documents", root), settings.overwriteRemote, settings.deleteRemote)
    var uploaded = 0
    var overwritten = 0
    // Plain uploads go first with overwrite false, then changed files with overwrite true. Each
    // pass adds to its own counter.
    for ((overwrite, batchDocuments) in listOf(false to plan.uploads, true to plan.overwrites)) {
        // Upload takes one target folder per request, so files are grouped by parent path ("" for
        // top-level files) and sent in chunks. For example, 45 files in "Reports" become three
        // requests of 20, 20 and 5 to root/Reports.
        batchDocuments.groupBy { it.relativePath.substringBeforeLast('/', "") }.forEach { (folder, inFolder) ->
            inFolder.chunked(UploadBatchSize).forEach { batch ->
                val result = target.upload("documents", joinRemotePath(root, folder), batch.map { it.uri }, overwrite)
                if (overwrite) overwritten += result.overwrittenCount else uploaded += result.uploaded
            }
        }
    }
    // No delete request is sent when nothing is planned. The planned paths are relative and are
    // joined under root here.
    val deleted = if (plan.deletePaths.isEmpty()) 0 else target.delete("documents", plan.deletePaths.map { joinRemotePath(root, it) })
    val result = DocumentSyncResult(
        scannedCount = documents.size,
        uploadedCount = uploaded,
        overwrittenCount = overwritten,
        deletedCount = deleted,
        conflictCount = plan.conflictCount,
        protectedDeleteCount = plan.protectedDeleteCount,
        modeLabel = target.modeLabel,
        sourceLabel = sourceLabel,
    )
    // The summary is stored only after all uploads and deletes succeed. An exception before this
    // point leaves the previous summary in place.
    recordDocumentSyncRun(context, result.summary())
    return result
}

/** Every file below the tree, with its path relative to the tree. */
internal fun queryDeviceDocuments(context: Context, treeUri: Uri): List<DeviceDocument> {
    // A tree that cannot be opened gives an empty list, and then nothing is uploaded.
    val root = DocumentFile.fromTreeUri(context, treeUri) ?: return emptyList()
    val result = mutableListOf<DeviceDocument>()
    // This is a breadth-first walk. Each queue entry pairs a folder with its path relative to the
    // tree, starting at "".
    val queue = ArrayDeque(listOf(root to ""))
    while (queue.isNotEmpty()) {
        val (folder, parent) = queue.removeFirst()
        for (child in folder.listFiles()) {
            val name = child.name?.trim().orEmpty()
            // Children without a usable name are skipped together with everything below them.
            if (name.isBlank()) continue
            val path = joinRemotePath(parent, name)
            if (child.isDirectory) {
                queue.add(child to path)
            } else if (child.isFile) {
                // The path stays relative to the tree so it can be compared with the keys from
                // listRemoteTree.
                result += DeviceDocument(child.uri, name, child.length(), path)
            }
        }
    }
    return result
}

/** Files below root on the PC, keyed by their path relative to root; a missing root is empty. */
internal suspend fun BackgroundSyncTarget.listRemoteTree(libraryId: String, root: String): Map<String, Long?> {
    val result = mutableMapOf<String, Long?>()
    val queue = ArrayDeque(listOf(""))
    while (queue.isNotEmpty()) {
        val relative = queue.removeFirst()
        // Only a 404 on the root itself is read as an empty tree, which happens before the first
        // upload. A 404 on a subfolder, or any other error, ends the listing.
        val items = try {
            listFiles(libraryId, joinRemotePath(root, relative))
        } catch (error: IllegalStateException) {
            if (relative.isEmpty() && error.isNotFound()) emptyList() else throw error
        }
        for (item in items) {
            val path = joinRemotePath(relative, item.name)
            // Folders are queued to be listed later; files go into the map under their relative
            // path with the size the PC reported.
            if (item.isDirectory) queue.add(path) else result[path] = item.size
        }
    }
    return result
}

/**
 * A 404 counts as not found from either a direct connection or the relay; any other exception type
 * gives false.
 */
internal fun Throwable.isNotFound(): Boolean =
    (this as? LocalHttpException)?.statusCode == 404 || (this as? RelayHttpException)?.statusCode == 404

/**
 * Only the outer slashes are trimmed and blank parts dropped: ("/a/", "b/") gives "a/b", ("", "x")
 * gives "x", and two blanks give "".
 */
internal fun joinRemotePath(first: String, second: String): String =
    listOf(first.trim('/'), second.trim('/')).filter { it.isNotBlank() }.joinToString("/")
