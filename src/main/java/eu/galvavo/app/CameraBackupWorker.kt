package eu.galvavo.app

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal const val CameraBackupWorkName = "galvavo-camera-backup"
private const val BackedUpPhotosKey = "auto_backup_uploaded_uris"

/**
 * Automatic camera backup: uploads the phone photos the PC's "camera-roll" folder does not hold yet.
 */
class CameraBackupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        createSyncNotificationChannel(applicationContext)
        return runCatching { executeAutoBackup(applicationContext) }
            .fold(
                onSuccess = { result ->
                    val summary = result.summary("fotograf")
                    // A run that found nothing new stays silent; it repeats every 15 minutes.
                    if (result.uploaded > 0) {
                        postSyncNotification(applicationContext, 2001, "GalvaVo kamera yedegi", summary)
                    }
                    Result.success(workDataOf("summary" to summary, "uploadedCount" to result.uploaded))
                },
                onFailure = { error ->
                    val message = error.message ?: "Kamera yedegi basarisiz."
                    if (shouldRetryBackgroundSync(error)) {
                        Result.retry()
                    } else {
                        recordAutoBackupRun(applicationContext, message)
                        postSyncNotification(applicationContext, 2001, "GalvaVo kamera yedegi hatasi", message)
                        Result.failure(workDataOf("summary" to message))
                    }
                },
            )
    }
}

fun loadAutoBackupSnapshot(context: Context): AutoBackupSnapshot {
    val prefs = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    return AutoBackupSnapshot(
        enabled = prefs.getBoolean("auto_backup_enabled", false),
        wifiOnly = prefs.getBoolean("auto_backup_wifi_only", true),
        chargingOnly = prefs.getBoolean("auto_backup_charging_only", false),
        batteryNotLow = prefs.getBoolean("auto_backup_battery_not_low", true),
        lastSummary = prefs.getString("auto_backup_last_summary", "").orEmpty().ifBlank { "Henuz kamera yedegi yok." },
        lastRunAtMillis = prefs.getLong("auto_backup_last_run_at", 0L),
    )
}

/**
 * Saves the switches and schedules the periodic backup with their constraints, or cancels it when
 * the backup is off.
 */
fun configureAutoBackup(context: Context, enabled: Boolean, wifiOnly: Boolean, chargingOnly: Boolean, batteryNotLow: Boolean) {
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
        .putBoolean("auto_backup_enabled", enabled)
        .putBoolean("auto_backup_wifi_only", wifiOnly)
        .putBoolean("auto_backup_charging_only", chargingOnly)
        .putBoolean("auto_backup_battery_not_low", batteryNotLow)
        .apply()
    val workManager = WorkManager.getInstance(context)
    if (!enabled) {
        workManager.cancelUniqueWork(CameraBackupWorkName)
        return
    }
    val request = PeriodicWorkRequestBuilder<CameraBackupWorker>(BackgroundSyncIntervalMinutes, TimeUnit.MINUTES)
        .setConstraints(backgroundSyncConstraints(wifiOnly, chargingOnly, batteryNotLow))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    workManager.enqueueUniquePeriodicWork(CameraBackupWorkName, ExistingPeriodicWorkPolicy.UPDATE, request)
}

internal fun recordAutoBackupRun(context: Context, summary: String) {
    context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).edit()
        .putString("auto_backup_last_summary", summary)
        .putLong("auto_backup_last_run_at", System.currentTimeMillis())
        .apply()
}

/** The phone's photos from MediaStore, newest first. */
internal fun queryDevicePhotos(context: Context): List<DevicePhoto> {
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
    return context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
        ?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        DevicePhoto(
                            Uri.withAppendedPath(collection, cursor.getLong(id).toString()),
                            cursor.getString(name).orEmpty(),
                            if (cursor.isNull(size)) null else cursor.getLong(size),
                        )
                    )
                }
            }
        }.orEmpty()
}

/** Photos not backed up before and whose name and size are not already in the PC folder. */
internal fun newDevicePhotos(context: Context, photos: List<DevicePhoto>, onPc: List<RemoteFileItem>): List<DevicePhoto> {
    val backedUp = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE).getStringSet(BackedUpPhotosKey, null).orEmpty()
    val existing = onPc.filter { !it.isDirectory }.map { it.name to it.size }.toSet()
    return photos.filter { it.uri.toString() !in backedUp && (it.name to it.size) !in existing }
}

/**
 * Remembers uploaded photos by their phone uri beside the backup settings: a copy the PC saved under
 * another name no longer matches its listing, and is not sent again.
 */
internal fun rememberBackedUpPhotos(context: Context, photos: List<DevicePhoto>) {
    val prefs = context.getSharedPreferences(SyncPreferences, Context.MODE_PRIVATE)
    val backedUp = prefs.getStringSet(BackedUpPhotosKey, null).orEmpty() + photos.map { it.uri.toString() }
    prefs.edit().putStringSet(BackedUpPhotosKey, backedUp).apply()
}

/**
 * One backup pass with the saved settings, recorded in the snapshot. Photos already on the PC count
 * as skipped.
 */
internal suspend fun executeAutoBackup(context: Context): UploadResult {
    check(ContextCompat.checkSelfPermission(context, galleryPermission()) == PackageManager.PERMISSION_GRANTED) {
        "Fotograf izni yok. Kamera yedegi icin uygulamada fotograf iznini ver."
    }
    val photos = withContext(Dispatchers.IO) { queryDevicePhotos(context) }
    val target = BackgroundSyncTarget.open(context)
    val onPc = try {
        target.listFiles("camera-roll", target.folderPath)
    } catch (error: IllegalStateException) {
        if (error.isNotFound()) emptyList() else throw error
    }
    val newPhotos = newDevicePhotos(context, photos, onPc)
    var result = UploadResult(0, 0, 0, photos.size - newPhotos.size, 0L)
    newPhotos.chunked(UploadBatchSize).forEach { batch ->
        result += target.upload("camera-roll", target.folderPath, batch.map { it.uri }, false)
        rememberBackedUpPhotos(context, batch)
    }
    recordAutoBackupRun(context, result.summary("fotograf"))
    return result
}

/** "Arka plana al" of the camera backup: saves the switches and (re)schedules the work. */
internal fun galvaVoAppSaveAutoBackupSettings(
    context: Context,
    autoBackupEnabled: MutableState<Boolean>,
    autoBackupWifiOnly: MutableState<Boolean>,
    autoBackupChargingOnly: MutableState<Boolean>,
    autoBackupBatteryNotLow: MutableState<Boolean>,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    message: MutableState<String>,
) {
    configureAutoBackup(context, autoBackupEnabled.value, autoBackupWifiOnly.value, autoBackupChargingOnly.value, autoBackupBatteryNotLow.value)
    autoBackupSnapshot.value = loadAutoBackupSnapshot(context)
    message.value = if (autoBackupEnabled.value) {
        "Kamera yedegi arka planda ${BackgroundSyncIntervalMinutes} dakikada bir calisacak."
    } else {
        "Otomatik kamera yedegi kapatildi."
    }
}
