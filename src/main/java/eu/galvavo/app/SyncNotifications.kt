package eu.galvavo.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

private const val SyncNotificationChannelId = "galvavo_sync"

private val RetryableHttpStatuses = setOf(408, 425, 429, 500, 502, 503, 504)

fun createSyncNotificationChannel(context: Context) {
    val channel = NotificationChannel(
        SyncNotificationChannelId,
        "GalvaVo senkron",
        NotificationManager.IMPORTANCE_DEFAULT,
    )
    channel.description = "Kamera yedegi ve belge senkronu sonuclari"
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}

fun canPostNotifications(context: Context): Boolean {
    // From Android 13 on, the runtime permission must be granted as well as the app's switch.
    val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    return permitted && NotificationManagerCompat.from(context).areNotificationsEnabled()
}

/**
 * Posts nothing when notifications are not allowed; the work result still carries the summary.
 */
fun postSyncNotification(context: Context, notificationId: Int, title: String, text: String) {
    if (!canPostNotifications(context)) return
    val notification = NotificationCompat.Builder(context, SyncNotificationChannelId)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .build()
    try {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    } catch (_: SecurityException) {
        // The permission was withdrawn between the check and the post.
    }
}

/**
 * Network failures and the timeout, rate-limit and gateway statuses are retried; any other HTTP
 * answer or error is final.
 */
internal fun shouldRetryBackgroundSync(error: Throwable): Boolean = when (error) {
    is LocalHttpException -> error.statusCode in RetryableHttpStatuses
    is RelayHttpException -> error.statusCode in RetryableHttpStatuses
    else -> error.isRetryableBridgeFailure()
}

internal fun galvaVoAppRequestNotificationPermission(
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    message: MutableState<String>,
) {
    when {
        canPostNotifications(context) -> message.value = "Bildirim izni zaten verildi."
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        else -> message.value = "Bildirimler sistem ayarlarindan kapali. Ayarlar > Uygulamalar > GalvaVo altindan ac."
    }
}

/** Result handler of notificationPermissionLauncher. */
internal fun galvaVoAppNotificationPermissionResult(granted: Boolean, message: MutableState<String>) {
    message.value = if (granted) "Bildirim izni verildi." else "Bildirim izni verilmedi."
}

internal fun galvaVoAppSendTestNotification(context: Context, message: MutableState<String>) {
    if (!canPostNotifications(context)) {
        message.value = "Bildirim izni yok. Once bildirim iznini ver."
        return
    }
    createSyncNotificationChannel(context)
    postSyncNotification(
        context = context,
        notificationId = 2003,
        title = "GalvaVo test bildirimi",
        text = "Senkron bildirimleri bu telefonda gorunuyor.",
    )
    message.value = "Test bildirimi gonderildi."
}
