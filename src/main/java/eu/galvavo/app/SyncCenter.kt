package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's background work: camera backup, document sync and the mobile bridge. */
private val SyncWorkNames = listOf(
    CameraBackupWorkName,
    DocumentSyncWorkName,
    "galvavo-mobile-bridge",
    "galvavo-mobile-bridge-now",
)

/**
 * Running work counts as running; waiting periodic work as scheduled; any other waiting or blocked
 * work as queued now.
 */
internal suspend fun loadSyncQueueSnapshot(context: Context): SyncQueueSnapshot {
    val infos = withContext(Dispatchers.IO) {
        WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromUniqueWorkNames(SyncWorkNames)).get()
    }
    return SyncQueueSnapshot(
        queuedNowCount = infos.count {
            it.periodicityInfo == null && (it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED)
        },
        runningCount = infos.count { it.state == WorkInfo.State.RUNNING },
        scheduledCount = infos.count { it.periodicityInfo != null && it.state == WorkInfo.State.ENQUEUED },
    )
}

internal fun buildSyncCenterSnapshot(
    autoBackup: AutoBackupSnapshot?,
    documentSync: DocumentSyncSnapshot?,
    queue: SyncQueueSnapshot,
    connectionHealth: ConnectionHealthSnapshot?,
): SyncCenterSnapshot {
    val issue = connectionHealth?.takeIf {
        it.status.equals("warning", ignoreCase = true) || it.status.equals("error", ignoreCase = true)
    }
    val waiting = queue.queuedNowCount + queue.runningCount
    return SyncCenterSnapshot(
        cameraTitle = when {
            autoBackup == null -> "Kamera yedegi"
            autoBackup.enabled -> "Kamera yedegi acik"
            else -> "Kamera yedegi kapali"
        },
        cameraDetail = autoBackup?.let { "${it.lastSummary} (${it.formattedLastRun()})" }.orEmpty(),
        documentTitle = when {
            documentSync == null -> "Belge senkronu"
            !documentSync.hasFolder() -> "Belge klasoru secilmedi"
            documentSync.enabled -> "Belge senkronu acik"
            else -> "Belge senkronu kapali"
        },
        documentDetail = documentSync?.let { "${it.lastSummary} (${it.formattedLastRun()})" }.orEmpty(),
        queueTitle = if (waiting == 0) "Kuyruk bos" else "${queue.runningCount} calisiyor, ${queue.queuedNowCount} sirada",
        queueDetail = "${queue.scheduledCount} zamanlanmis arka plan isi",
        lastIssueTitle = issue?.title ?: "Sorun yok",
        lastIssueDetail = issue?.detail
            ?: connectionHealth?.let { "Son kontrol: ${it.formattedUpdatedAt()}" }
            ?: "Baglanti henuz kontrol edilmedi.",
    )
}

/**
 * Reloads both snapshots from the settings and rebuilds the sync centre with the current work
 * queue.
 */
internal fun galvaVoAppRefreshSyncStatus(
    scope: CoroutineScope,
    context: Context,
    autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
) {
    autoBackupSnapshot.value = loadAutoBackupSnapshot(context)
    documentSyncSnapshot.value = loadDocumentSyncSnapshot(context)
    scope.launch {
        val queue = loadSyncQueueSnapshot(context)
        syncCenterSnapshot.value = buildSyncCenterSnapshot(
            autoBackupSnapshot.value,
            documentSyncSnapshot.value,
            queue,
            connectionHealth.value,
        )
    }
}
