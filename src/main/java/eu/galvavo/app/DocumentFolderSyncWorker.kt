/*
 * Runs the document folder sync as a WorkManager coroutine job and turns its outcome into a work
 * result. On success it posts a summary notification and returns the summary, uploaded count and
 * scanned count as output data. On failure it either asks WorkManager to retry, or records the
 * run, posts a notification and fails.
 */
package eu.galvavo.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class DocumentFolderSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        createSyncNotificationChannel(applicationContext)
        // runCatching sends any thrown error to the failure branch, so a sync exception becomes a
        // work result instead of escaping the worker.
        return runCatching { executeDocumentFolderSync(applicationContext) }
            .fold(
                onSuccess = { result ->
                    postSyncNotification(
                        context = applicationContext,
                        notificationId = 2002,
                        title = "GalvaVo belge senkronu",
                        text = result.summary(),
                    )
                    Result.success(
                        workDataOf(
                            "summary" to result.summary(),
                            "uploadedCount" to result.uploadedCount,
                            "scannedCount" to result.scannedCount,
                        ),
                    )
                },
                onFailure = { error ->
                    val message = error.message ?: "Belge senkronu başarısız."
                    if (shouldRetryBackgroundSync(error)) {
                        // Retry returns without recording the run or posting a notification, and
                        // WorkManager schedules another attempt under its backoff policy.
                        Result.retry()
                    } else {
                        recordDocumentSyncRun(applicationContext, message)
                        postSyncNotification(
                            context = applicationContext,
                            notificationId = 2002,
                            title = "GalvaVo belge senkronu hatasi",
                            text = message,
                        )
                        // The message goes into output data under the same summary key that
                        // success uses.
                        Result.failure(workDataOf("summary" to message))
                    }
                },
            )
    }
}
