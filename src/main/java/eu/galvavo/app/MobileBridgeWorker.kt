/*
 * Runs one phone-to-PC bridge pass in the background, scheduled through WorkManager both as a
 * periodic job and as an on-demand one-shot job, each needing a network connection. Each pass
 * holds a shared mutex and runs in a fixed order: it uploads pending companion events, runs
 * claimed companion commands, publishes an inventory of media and document-tree files, and then
 * claims file commands. A file command either streams a phone file to the PC in acknowledged
 * chunks or downloads a PC file in chunks and checks its SHA-256. Download progress is saved per
 * command id in shared preferences after every chunk, so a retried run resumes at the saved
 * offset. Smaller helpers report battery, storage, network and app version, and record the outcome
 * of each pass.
 */
package eu.galvavo.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Shared preferences file that holds both the per-command download state and the status of the
 * last pass.
 */
private const val MobileBridgePrefs = "galvavo_mobile_bridge"

private const val DocumentTreeUriPreference = "document_sync_tree_uri"

private const val MobileBridgePeriodicWorkName = "galvavo-mobile-bridge"

private const val MobileBridgeNowWorkName = "galvavo-mobile-bridge-now"

/**
 * Fifteen minutes is the shortest interval WorkManager allows for periodic work.
 */
private const val MobileBridgeIntervalMinutes = 15L

/**
 * Chunk size used in both directions. A 5 MiB file moves as 2 MiB, 2 MiB, then 1 MiB.
 */
private const val MobileBridgeChunkBytes = 2 * 1024 * 1024

/**
 * Cap on inventory entries across images, videos and the document tree together; each query stops
 * adding entries once it is reached.
 */
private const val MobileBridgeInventoryLimit = 25_000

private const val MobileBridgeClaimLimit = 5

private const val CompanionClaimLimit = 20

/**
 * Held by doWork for a whole pass, so a periodic run and a one-shot run wait for each other
 * instead of overlapping.
 */
internal val MobileBridgeRunMutex = Mutex()

fun Context.configureMobileBridgeWorker() {
    // Periodic pass that runs only while a network is connected. After Result.retry() it backs off
    // exponentially from 30 seconds.
    val periodicRequest = PeriodicWorkRequestBuilder<MobileBridgeWorker>(
        MobileBridgeIntervalMinutes,
        TimeUnit.MINUTES
    )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // UPDATE keeps an already enqueued job under this name and applies the new spec to it, so
    // calling this repeatedly does not start parallel chains.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
        MobileBridgePeriodicWorkName,
        ExistingPeriodicWorkPolicy.UPDATE,
        periodicRequest
    )
}

fun enqueueMobileBridgeWorker(context: Context) {
    // Same constraints and backoff as the periodic request, but the request runs once, as soon as
    // a network is available.
    val request = OneTimeWorkRequestBuilder<MobileBridgeWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // REPLACE cancels a pending or running one-shot job of this name before enqueueing this one. A
    // cancelled run ends with CancellationException in doWork.
    WorkManager.getInstance(context).enqueueUniqueWork(
        MobileBridgeNowWorkName,
        ExistingWorkPolicy.REPLACE,
        request
    )
}

/**
 * One bridge pass per run, never two at once: companion events and commands, inventory and
 * status, then the file commands the PC queued. Retryable failures ask WorkManager to retry.
 */
class MobileBridgeWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    /**
     * A second worker suspends here until the running pass releases the mutex. withLock also
     * releases it when the block throws.
     */
    override suspend fun doWork(): Result = MobileBridgeRunMutex.withLock {
        try {
            // The pass makes blocking HTTP, content resolver and file calls, so it runs on the IO
            // dispatcher.
            val summary = withContext(Dispatchers.IO) { runMobileBridgePass(applicationContext) }
            applicationContext.recordMobileBridgeStatus(summary, true)
            Result.success()
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so a stopped run is neither
            // recorded as a failed pass nor turned into a retry.
            throw error
        } catch (error: Throwable) {
            applicationContext.recordMobileBridgeStatus(
                error.message ?: "Mobil kopru calismadi.",
                false
            )
            // IO failures and the listed HTTP statuses lead to a retry with backoff. Everything
            // else, including the IllegalStateException checks in this file, ends the run as
            // failed.
            if (error.isRetryableBridgeFailure()) Result.retry() else Result.failure()
        }
    }
}

/**
 * Returns the summary text that doWork stores. Any exception propagates to doWork, which decides
 * between retry and failure.
 */
private suspend fun runMobileBridgePass(context: Context): String {
    val connection = loadConnectionSettings(context)
    val relay = loadRelayUiSettings(context)
    // Either the relay or a configured direct connection is enough. With neither, the pass returns
    // a waiting message, which doWork records as a success.
    if (!relay.enabled && !connection.isConfigured) {
        return "PC baglantisi ayarlanmadi, mobil kopru bekliyor."
    }
    val transport = MobileBridgeTransport.open(context, connection, relay)
    val phoneId = loadClientId(context)
    val batch = CompanionEventStore.pendingBatch(context)
    // The batch is cleared only after the upload returns. If the upload throws, the events stay
    // pending for the next run.
    if (batch != null) {
        transport.uploadCompanionEvents(phoneId, batch)
        CompanionEventStore.clearPending(context, batch)
    }
    // Each claimed companion command is completed on its own; a null error from
    // runCompanionCommand reports success.
    transport.claimCompanion(phoneId, CompanionClaimLimit).forEach { command ->
        val error = runCompanionCommand(context, command)
        transport.completeCompanion(command.id, error == null, error)
    }
    // The inventory is rebuilt on every pass before the file commands run. sendToPc looks up
    // requested items in this same list.
    val inventory = queryMobileInventory(context)
    transport.updateInventory(phoneId, androidDeviceName(), inventory)
    var received = 0
    var sent = 0
    // A command with an item id asks for a phone file; any other one pushes a PC file. A
    // retryable failure ends the pass so the claimed command resumes on the retry; any other
    // failure is reported to the PC and the next command goes on.
    for (command in transport.claim(phoneId, MobileBridgeClaimLimit)) {
        try {
            // A successful send is completed here. receiveFromPc completes its command itself,
            // including when a target was already published.
            if (command.itemId != null) {
                sendToPc(context, transport, command, inventory)
                transport.complete(command.id, true, null)
                sent++
            } else {
                receiveFromPc(context, transport, command)
                received++
            }
        } catch (error: Throwable) {
            // Rethrowing stops the remaining claimed commands and sends the pass to doWork's retry
            // path. Those commands were not completed, which is what lets them resume on the
            // retry.
            if (error.isRetryableBridgeFailure()) throw error
            transport.complete(command.id, false, error.message ?: "Mobil kopru komutu basarisiz.")
        }
    }
    return "Mobil kopru: ${inventory.size} oge yayinlandi, $received dosya alindi, " +
        "$sent dosya gonderildi."
}

/**
 * Returns null on success, else the error text for the PC. A command naming a notification is a
 * reply to it; any other one puts its text on the phone clipboard.
 */
private fun runCompanionCommand(context: Context, command: CompanionBridgeCommand): String? {
    val notificationId = command.notificationId
    if (notificationId != null) {
        // The listener's reply call returns whether the reply went out. A false result becomes the
        // error text sent to the PC.
        return if (GalvaVoNotificationListener.reply(notificationId, command.text)) {
            null
        } else {
            "Bildirim yaniti gonderilemedi."
        }
    }
    // getSystemService can return null, which is reported to the PC as an error instead of
    // throwing.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
        ?: return "Telefon panosuna erisilemedi."
    clipboard.setPrimaryClip(ClipData.newPlainText("GalvaVo", command.text))
    return null
}

/**
 * Identifies this phone on each request by the stored client id, the device name and a fixed
 * platform label.
 */
internal fun HttpURLConnection.addClientHeaders(context: Context) {
    setRequestProperty("X-GalvaVo-Client-Id", loadClientId(context))
    setRequestProperty("X-GalvaVo-Client-Name", androidDeviceName())
    setRequestProperty("X-GalvaVo-Client-Platform", "Android")
}

internal fun readResponseText(connection: HttpURLConnection, code: Int): String {
    // Non-2xx responses carry their body on errorStream. When either stream is null, the result is
    // an empty string.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
}

/**
 * Returns the non-blank "error" field of a JSON object body. It returns null when the field is
 * missing or blank, or when the text is not a JSON object, because the JSONObject constructor's
 * exception is caught.
 */
internal fun extractError(text: String): String? =
    runCatching { JSONObject(text).optString("error").takeIf { it.isNotBlank() } }.getOrNull()

/**
 * Any IOException counts as retryable unless it is a MobileBridgeHttpException. Such an exception
 * counts only for 408, 425, 429, 500, 502, 503 and 504, so 503 retries and 404 does not. Non-IO
 * exceptions never count.
 */
internal fun Throwable.isRetryableBridgeFailure(): Boolean =
    this is IOException &&
        (this !is MobileBridgeHttpException ||
            statusCode in setOf(408, 425, 429, 500, 502, 503, 504))

/**
 * Downloads one PC file into Downloads, resuming from saved state. It verifies the SHA-256 of the
 * whole file, publishes it, and then completes the command.
 */
internal fun receiveFromPc(
    context: Context,
    transport: MobileBridgeTransport,
    command: MobileBridgeCommand
) {
    val expectedHash = command.sha256
    // A zero-byte file or a missing hash is refused, because no check would be possible.
    if (command.size <= 0L || expectedHash.isNullOrBlank()) {
        throw IllegalStateException("PC dosyasi boyut veya SHA-256 bilgisi eksik.")
    }
    var target = context.loadOrCreateMobileDownloadTarget(command)
    // A target marked published means an earlier run published the file but stopped before
    // completion. The command is only completed and its state cleared; nothing is downloaded
    // again.
    if (target.published) {
        transport.complete(command.id, true, null)
        context.clearMobileDownloadState(command.id)
        return
    }

    try {
        val digest = MessageDigest.getInstance("SHA-256")
        // Resuming: the bytes already written must be part of the final hash.
        val existingOffset = context.hashExistingMobileDownload(target, digest)
        // The bytes already on disk must match the saved offset. For example, a saved 4 MiB offset
        // with 3 MiB on disk throws a non-retryable error, so the catch below deletes the partial
        // file and its state.
        if (existingOffset != target.offset || existingOffset > command.size) {
            throw IllegalStateException("Yarim telefon indirmesi ilerleme bilgisi bozulmus.")
        }
        var offset = existingOffset
        // The output appends when the offset is greater than zero, so new chunks follow the bytes
        // already hashed.
        context.openMobileDownloadOutput(target).use { output ->
            while (offset < command.size) {
                // Asks for at most one chunk. With a 5 MiB file at offset 4 MiB, wanted is 1 MiB.
                val wanted = minOf(
                    MobileBridgeChunkBytes.toLong(),
                    command.size - offset
                ).toInt()
                // The PC may return fewer bytes than asked for; the loop then asks again from the
                // new offset.
                val segment = transport.downloadChunk(command.id, offset, wanted)
                if (segment.size > wanted || offset + segment.size > command.size) {
                    throw IllegalStateException("PC dosya parcasi beklenen boyutu asti.")
                }
                output.write(segment)
                digest.update(segment)
                offset += segment.size.toLong()
                // Progress is saved after each chunk, so a retry resumes from here and the
                // existing-bytes check above compares against it.
                target = target.copy(offset = offset)
                context.saveMobileDownloadState(command.id, target)
            }
            output.flush()
        }
        val actualHash = digest.digest().toHex()
        // toHex yields lowercase hex, so the expected hash is compared case-insensitively.
        if (!actualHash.equals(expectedHash, ignoreCase = true)) {
            throw IllegalStateException("PC dosyasi SHA-256 dogrulamasindan gecemedi.")
        }
        // The file is published and saved as published before the command is completed. If
        // completion then fails and is retried, the published branch above finishes the job.
        context.publishMobileDownload(target)
        target = target.copy(published = true)
        context.saveMobileDownloadState(command.id, target)
        transport.complete(command.id, true, null)
        context.clearMobileDownloadState(command.id)
    } catch (error: Throwable) {
        // Only non-retryable failures discard the partial download and its state. Retryable ones
        // keep both for resuming, and a published file is never deleted. The error is always
        // rethrown.
        if (!error.isRetryableBridgeFailure() && !target.published) {
            context.deleteMobileDownload(target)
            context.clearMobileDownloadState(command.id)
        }
        throw error
    }
}

/**
 * Streams a phone file to the PC in chunks, following the byte count the PC acknowledges for each
 * one.
 */
internal fun sendToPc(
    context: Context,
    transport: MobileBridgeTransport,
    command: MobileBridgeCommand,
    inventory: List<MobileInventoryEntry>
) {
    val item = inventory.firstOrNull { it.id == command.itemId }
        ?: throw IllegalStateException("PC'nin istedigi telefon dosyasi artik bulunamiyor.")
    // The size the PC asked for must equal the current inventory size. A file that changed since
    // it was listed is refused, and so is an empty one.
    if (item.size <= 0L || item.size != command.size) {
        throw IllegalStateException("Telefon dosyasi boyutu envanterle eslesmiyor.")
    }
    // Resumes from the count the PC already holds, clamped into 0..size.
    var offset = command.transferredBytes.coerceIn(0L, item.size)
    context.contentResolver.openInputStream(item.uri)?.use { input ->
        input.skipExactly(offset)
        val buffer = ByteArray(MobileBridgeChunkBytes)
        while (offset < item.size) {
            val wanted = minOf(buffer.size.toLong(), item.size - offset).toInt()
            // Fills up to wanted bytes and returns less only at end of stream, which the next
            // check treats as a truncated file.
            val read = input.readAtMost(buffer, wanted)
            if (read <= 0) {
                throw IOException("Telefon dosyasi beklenenden erken bitti.")
            }
            val response = transport.uploadChunk(
                command.id,
                offset,
                item.size,
                buffer.copyOf(read)
            )
            val acknowledged = response.transferredBytes
            // The PC must acknowledge at least the bytes just sent and never more than the file
            // size. offset then follows the PC's count, and the stream skips the bytes the PC
            // already holds beyond this chunk.
            if (acknowledged < offset + read || acknowledged > item.size) {
                throw IOException("PC aktarim ilerlemesi gecersiz.")
            }
            // For example, at offset 0 a 2 MiB chunk acknowledged as 3 MiB skips 1 MiB and
            // continues at 3 MiB. When the acknowledgement equals offset + read, nothing is
            // skipped.
            input.skipExactly(acknowledged - offset - read)
            offset = acknowledged
        }
    } ?: throw IllegalStateException("Telefon dosyasi okunamadi.")
}

/**
 * skip may return 0 without being at the end of the stream, so the fallback reads into scratch.
 * Only a read that returns 0 or less means the stream ended early, and it throws an IOException,
 * which counts as retryable.
 */
private fun InputStream.skipExactly(byteCount: Long) {
    var remaining = byteCount
    val scratch = ByteArray(64 * 1024)
    while (remaining > 0L) {
        val skipped = skip(remaining)
        if (skipped > 0L) {
            remaining -= skipped
        } else {
            val read = read(scratch, 0, minOf(scratch.size.toLong(), remaining).toInt())
            if (read <= 0) {
                throw IOException("Telefon dosyasinda devam ofsetine ulasilamadi.")
            }
            remaining -= read.toLong()
        }
    }
}

/**
 * Loops because a single read may return fewer bytes than asked for. It returns 0 when the stream
 * is already at its end.
 */
private fun InputStream.readAtMost(buffer: ByteArray, wanted: Int): Int {
    var total = 0
    while (total < wanted) {
        val read = read(buffer, total, wanted - total)
        if (read <= 0) {
            break
        }
        total += read
    }
    return total
}

private fun Context.loadOrCreateMobileDownloadTarget(
    command: MobileBridgeCommand
): MobileDownloadTarget {
    // Saved state wins, so a retried command reuses its existing entry and offset instead of
    // creating a second file.
    loadMobileDownloadState(command.id)?.let { return it }
    // Path separators become underscores and the name is cut to 180 characters, so "a/b\c.txt"
    // becomes "a_b_c.txt". A blank result falls back to a fixed name.
    val safeName = command.fileName
        .replace('/', '_')
        .replace('\\', '_')
        .trim()
        .take(180)
        .ifBlank { "GalvaVo.bin" }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, safeName)
            put(MediaStore.Downloads.MIME_TYPE, command.contentType)
            put(
                MediaStore.Downloads.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOWNLOADS}/GalvaVo"
            )
            // IS_PENDING hides the entry from other apps until publishMobileDownload clears it.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Android Indirilenler kaydi olusturulamadi.")
        val target = MobileDownloadTarget(uri = uri, file = null, offset = 0L, published = false)
        // State is saved right after the insert, so an interrupted run does not leave an untracked
        // pending entry behind.
        saveMobileDownloadState(command.id, target)
        return target
    }

    // Before Android 10 the file goes into the app's own external Downloads directory, under a
    // subfolder.
    val root = File(
        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "GalvaVo"
    ).also { it.mkdirs() }
    // Picks a free name so an existing file is not overwritten.
    val destination = uniqueFile(root, safeName)
    val target = MobileDownloadTarget(uri = null, file = destination, offset = 0L, published = false)
    saveMobileDownloadState(command.id, target)
    return target
}

private fun Context.openMobileDownloadOutput(target: MobileDownloadTarget): OutputStream {
    target.uri?.let { uri ->
        contentResolver.openOutputStream(uri, if (target.offset > 0L) "wa" else "w")?.let {
            return it
        }
    }
    val file = target.file ?: throw IOException("Android Indirilenler dosyasi acilamadi.")
    return FileOutputStream(file, target.offset > 0L)
}

private fun Context.hashExistingMobileDownload(
    target: MobileDownloadTarget,
    digest: MessageDigest
): Long {
    // A fresh download has nothing to hash, so the read is skipped.
    if (target.offset == 0L) return 0L
    val input = target.uri?.let { contentResolver.openInputStream(it) }
        ?: target.file?.inputStream()
        ?: throw IOException("Yarim telefon indirmesi okunamadi.")
    var total = 0L
    input.use { source ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val read = source.read(buffer)
            if (read <= 0) break
            digest.update(buffer, 0, read)
            total += read
        }
    }
    // The byte count read from disk, which receiveFromPc compares with the saved offset.
    return total
}

private fun Context.publishMobileDownload(target: MobileDownloadTarget) {
    // Only MediaStore entries need the pending flag cleared; a file target needs no step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        target.uri?.let { uri ->
            val values = ContentValues().apply {
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            contentResolver.update(uri, values, null, null)
        }
    }
}

/**
 * Removes whichever of the MediaStore entry or the plain file the target holds.
 */
private fun Context.deleteMobileDownload(target: MobileDownloadTarget) {
    target.uri?.let { contentResolver.delete(it, null, null) }
    target.file?.delete()
}

private fun Context.saveMobileDownloadState(
    commandId: String,
    target: MobileDownloadTarget
) {
    // Missing URI or file values are stored as JSON null. A saved value might read
    // {"file":null,"offset":2097152,"published":false} plus the uri field.
    val value = JSONObject()
        .put("uri", target.uri?.toString() ?: JSONObject.NULL)
        .put("file", target.file?.absolutePath ?: JSONObject.NULL)
        .put("offset", target.offset)
        .put("published", target.published)
        .toString()
    getSharedPreferences(MobileBridgePrefs, Context.MODE_PRIVATE)
        .edit()
        .putString("download-$commandId", value)
        .commit()
}

/**
 * Malformed stored JSON yields null, so loadOrCreateMobileDownloadTarget starts a fresh target.
 */
private fun Context.loadMobileDownloadState(commandId: String): MobileDownloadTarget? {
    val raw = getSharedPreferences(MobileBridgePrefs, Context.MODE_PRIVATE)
        .getString("download-$commandId", null) ?: return null
    return runCatching {
        val json = JSONObject(raw)
        MobileDownloadTarget(
            uri = if (json.isNull("uri")) null else json.optString("uri")
                .takeIf { it.isNotBlank() }
                ?.let(Uri::parse),
            file = if (json.isNull("file")) null else json.optString("file")
                .takeIf { it.isNotBlank() }
                ?.let(::File),
            offset = json.optLong("offset", 0L),
            published = json.optBoolean("published", false)
        )
    }.getOrNull()
}

/**
 * Cleared only after the command is completed or its partial download is discarded.
 */
private fun Context.clearMobileDownloadState(commandId: String) {
    getSharedPreferences(MobileBridgePrefs, Context.MODE_PRIVATE)
        .edit()
        .remove("download-$commandId")
        .apply()
}

/**
 * If "photo.jpg" exists, the result is "photo (2).jpg", then "(3)", and so on. A name without a
 * dot becomes "notes (2)". Once 2 through 9999 are all taken, the name gets a millisecond prefix.
 */
private fun uniqueFile(folder: File, fileName: String): File {
    val direct = File(folder, fileName)
    if (!direct.exists()) {
        return direct
    }
    val stem = fileName.substringBeforeLast('.', fileName)
    val suffix = fileName.substringAfterLast('.', "")
    val extension = if (suffix.isNotBlank()) ".$suffix" else ""
    for (index in 2..9999) {
        val candidate = File(folder, "$stem ($index)$extension")
        if (!candidate.exists()) {
            return candidate
        }
    }
    return File(folder, "${System.currentTimeMillis()}-$fileName")
}

/**
 * Images come first, then videos, then the chosen document tree, each only while the cap is not
 * reached. The final take keeps the list within the cap.
 */
internal fun queryMobileInventory(context: Context): List<MobileInventoryEntry> {
    val result = mutableListOf<MobileInventoryEntry>()
    // Below Android 13, READ_EXTERNAL_STORAGE decides access to both images and videos. From
    // Android 13 on, the granular media permissions are checked instead.
    val canReadLegacyMedia = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    val canReadImages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_IMAGES
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        canReadLegacyMedia
    }
    val canReadVideos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_VIDEO
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        canReadLegacyMedia
    }
    if (canReadImages) {
        queryMediaCollection(
            context,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            kind = "image",
            fallbackFolder = "Pictures",
            result = result
        )
    }
    if (canReadVideos && result.size < MobileBridgeInventoryLimit) {
        queryMediaCollection(
            context,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            kind = "video",
            fallbackFolder = "Movies",
            result = result
        )
    }
    if (result.size < MobileBridgeInventoryLimit) {
        // The tree URI is read from the sync preferences file. A blank value means no folder was
        // chosen, and the document scan is skipped.
        val treeUri = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
            .getString(DocumentTreeUriPreference, "")
            .orEmpty()
        if (treeUri.isNotBlank()) {
            queryDocumentTree(context, treeUri, result)
        }
    }
    return result.take(MobileBridgeInventoryLimit)
}

private fun queryMediaCollection(
    context: Context,
    collection: Uri,
    kind: String,
    fallbackFolder: String,
    result: MutableList<MobileInventoryEntry>
) {
    // RELATIVE_PATH exists only from Android 10 on, so it is requested only there.
    val projection = buildList {
        add(MediaStore.MediaColumns._ID)
        add(MediaStore.MediaColumns.DISPLAY_NAME)
        add(MediaStore.MediaColumns.SIZE)
        add(MediaStore.MediaColumns.DATE_MODIFIED)
        add(MediaStore.MediaColumns.MIME_TYPE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(MediaStore.MediaColumns.RELATIVE_PATH)
        }
    }.toTypedArray()
    // Sorting newest first means the cap keeps the most recent media.
    context.contentResolver.query(
        collection,
        projection,
        null,
        null,
        "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
    )?.use { cursor ->
        val id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val modified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        val mime = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
        val relative = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getColumnIndex returns -1 when the column is absent, which leads to the fallback
            // folder.
            cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)
        } else {
            -1
        }
        while (cursor.moveToNext() && result.size < MobileBridgeInventoryLimit) {
            val mediaId = cursor.getLong(id)
            val displayName = cursor.getString(name)?.trim().orEmpty()
            val fileSize = if (cursor.isNull(size)) 0L else cursor.getLong(size)
            // Entries without a name or with a size of zero are skipped, because sendToPc refuses
            // them.
            if (displayName.isBlank() || fileSize <= 0L) continue
            // DATE_MODIFIED is in seconds, so 1,000 becomes 1,000,000 ms. A null value gives 0,
            // and utcTimestamp then substitutes the current time.
            val modifiedAt = if (cursor.isNull(modified)) 0L else cursor.getLong(modified) * 1_000L
            val folder = if (relative >= 0 && !cursor.isNull(relative)) {
                // Slashes at either end are trimmed, so "DCIM/Camera/" becomes "DCIM/Camera".
                cursor.getString(relative).trim('/')
            } else {
                fallbackFolder
            }
            // The id looks like "media:image:42", and the content URI is the collection URI with
            // 42 appended. sendToPc matches and opens entries by these two values.
            result += MobileInventoryEntry(
                "media:$kind:$mediaId",
                displayName,
                folder,
                cursor.getString(mime) ?: "$kind/*",
                fileSize,
                utcTimestamp(modifiedAt),
                kind,
                Uri.withAppendedPath(collection, mediaId.toString())
            )
        }
    }
}

private fun queryDocumentTree(
    context: Context,
    treeUri: String,
    result: MutableList<MobileInventoryEntry>
) {
    // A URI that cannot be parsed or opened yields no entries rather than failing the pass.
    val root = runCatching {
        DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
    }.getOrNull() ?: return
    val queue = ArrayDeque<Pair<DocumentFile, String>>()
    queue.add(root to "")
    while (queue.isNotEmpty() && result.size < MobileBridgeInventoryLimit) {
        // removeLast makes the deque a stack, so the tree is walked depth-first. Each folder
        // carries its path relative to the root.
        val (folder, parent) = queue.removeLast()
        // A folder that cannot be listed counts as empty.
        val children = runCatching { folder.listFiles() }.getOrDefault(emptyArray())
        for (child in children) {
            if (result.size >= MobileBridgeInventoryLimit) break
            val displayName = child.name?.trim().orEmpty()
            if (displayName.isBlank()) continue
            val relativePath = listOf(parent, displayName)
                .filter { it.isNotBlank() }
                .joinToString("/")
            if (child.isDirectory) {
                queue.add(child to relativePath)
            } else if (child.isFile && child.length() > 0L) {
                // The id is the SHA-256 of the document URI, so the same document keeps the same
                // id across passes. The folder drops the last segment, so "Docs/Work/a.pdf" lists
                // under "Docs/Work" and a top-level file lists under "".
                result += MobileInventoryEntry(
                    "document:${sha256Hex(child.uri.toString().toByteArray())}",
                    displayName,
                    relativePath.substringBeforeLast('/', ""),
                    child.type ?: "application/octet-stream",
                    child.length(),
                    utcTimestamp(child.lastModified()),
                    "document",
                    child.uri
                )
            }
        }
    }
}

internal fun Context.readBatteryStatus(): Pair<Int?, Boolean> {
    // Registering a null receiver for this sticky broadcast returns the last battery intent
    // without subscribing.
    val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // For example, level 45 at scale 100 gives 45. A missing level or a scale that is not positive
    // gives null.
    val percent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else null
    val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    // A full battery is reported as charging too.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
    return percent to charging
}

/**
 * Free space on the data partition; any exception reports 0.
 */
internal fun availableStorageBytes(): Long =
    runCatching {
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        stat.availableBytes
    }.getOrDefault(0L)

internal fun totalStorageBytes(): Long =
    runCatching {
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        stat.totalBytes
    }.getOrDefault(0L)

/**
 * The first matching transport wins, in the order listed.
 */
internal fun Context.currentNetworkType(): String {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "Bilinmiyor"
    val active = manager.activeNetwork ?: return "Çevrimdışı"
    val capabilities = manager.getNetworkCapabilities(active) ?: return "Çevrimdışı"
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobil veri"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "Diğer ağ"
    }
}

internal fun Context.appVersionName(): String =
    runCatching {
        // Android 13 added the PackageInfoFlags overload. Any failure or a null version name falls
        // back to "1.0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            ).versionName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }
    }.getOrNull() ?: "1.0"

/**
 * Formats milliseconds as UTC ISO-8601 with seconds. A value of zero or less stands for the
 * current time, and a new formatter is built on each call.
 */
private fun utcTimestamp(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(if (millis > 0L) millis else System.currentTimeMillis()))

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

/**
 * "%02x" formats each byte as two lowercase digits, treating it as unsigned, so -1 gives "ff" and
 * 15 gives "0f".
 */
private fun ByteArray.toHex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * Stores the last summary, whether the pass succeeded, and when it finished. apply() writes
 * asynchronously.
 */
internal fun Context.recordMobileBridgeStatus(summary: String, success: Boolean) {
    getSharedPreferences(MobileBridgePrefs, Context.MODE_PRIVATE)
        .edit()
        .putString("summary", summary)
        .putBoolean("success", success)
        .putLong("updatedAt", System.currentTimeMillis())
        .apply()
}
