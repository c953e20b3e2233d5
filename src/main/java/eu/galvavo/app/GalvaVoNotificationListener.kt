/*
 * Forwards other apps' notifications to the companion store and sends replies back through them.
 * While the system has it bound, the service keeps itself in a shared static field, which reply
 * uses to find live notifications by key. Each posted notification with a title or text becomes a
 * JSON event with truncated fields, and a bridge worker is enqueued after it is stored.
 */
package eu.galvavo.app

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import org.json.JSONObject

class GalvaVoNotificationListener : NotificationListenerService() {

    override fun onListenerConnected() {
        active = this
    }

    override fun onListenerDisconnected() {
        // Clears the field only if it still holds this instance, so an older instance's disconnect
        // does not wipe a newer connection.
        if (active == this) active = null
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Notifications from this app itself are not forwarded.
        if (sbn.packageName == packageName) return
        val extras = sbn.notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Falls back to the big text when the short text is absent.
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
        if (title.isNullOrBlank() && text.isNullOrBlank()) return
        // If the package cannot be resolved, its package name stands as the app name.
        val appName = runCatching {
            val info = packageManager.getApplicationInfo(sbn.packageName, 0)
            packageManager.getApplicationLabel(info).toString()
        }.getOrDefault(sbn.packageName)
        // Replyable means any action carries remote inputs, the same test reply uses.
        val canReply = sbn.notification.actions?.any {
            it.remoteInputs?.isNotEmpty() == true
        } ?: false
        // Fields are cut to fixed lengths, so a 3000-character text keeps its first 1200; an
        // absent title or text is stored as JSON null.
        CompanionEventStore.addNotification(applicationContext, JSONObject()
            .put("id", sbn.key.take(220))
            .put("packageName", sbn.packageName)
            .put("appName", appName.take(100))
            .put("title", title?.take(240) ?: JSONObject.NULL)
            .put("text", text?.take(1200) ?: JSONObject.NULL)
            .put("postedAtUtc", Instant.ofEpochMilli(sbn.postTime).toString())
            .put("canReply", canReply))
        enqueueMobileBridgeWorker(applicationContext)
    }

    companion object {
        /**
         * Volatile, so a write from the connection callbacks is seen by reply on other threads.
         */
        @Volatile private var active: GalvaVoNotificationListener? = null

        fun hasAccess(context: Context): Boolean {
            val enabled = NotificationManagerCompat.getEnabledListenerPackages(context)
            return context.packageName in enabled
        }

        fun openAccessSettings(context: Context) {
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * Returns false when no listener is connected or no active notification has this key.
         * Tries each action with remote inputs in order, puts the same text under every input's
         * result key, and stops at the first pending intent that sends without throwing.
         */
        fun reply(notificationId: String, text: String): Boolean {
            val service = active ?: return false
            val notification = service.activeNotifications
                .firstOrNull { it.key == notificationId } ?: return false
            notification.notification?.actions?.forEach { action ->
                val remoteInputs = action.remoteInputs ?: return@forEach
                val intent = Intent()
                val results = Bundle()
                remoteInputs.forEach { input -> results.putCharSequence(input.resultKey, text) }
                RemoteInput.addResultsToIntent(remoteInputs, intent, results)
                if (runCatching {
                        action.actionIntent.send(service, 0, intent)
                    }.isSuccess) return true
            }
            return false
        }
    }
}
