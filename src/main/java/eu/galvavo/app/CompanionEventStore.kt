/*
 * Queues companion events as JSON strings in private shared preferences. The notification listener
 * appends notifications, captureClipboard replaces the single pending clipboard entry, and a
 * bridge pass reads a snapshot with pendingBatch and later hands that same batch to clearPending.
 * Every method is synchronized on the object, so within one process their read-modify-write steps
 * do not interleave.
 */
package eu.galvavo.app

import android.content.ClipboardManager
import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val CompanionPrefs = "galvavo_companion_events"

private const val PendingNotifications = "pending_notifications"

private const val PendingClipboard = "pending_clipboard"

private const val LastClipboard = "last_clipboard"

/**
 * Companion events waiting for the next bridge pass: posted notifications and at most one
 * clipboard text.
 */
internal object CompanionEventStore {
    @Synchronized
    fun addNotification(context: Context, event: JSONObject) {
        val prefs = context.getSharedPreferences(CompanionPrefs, Context.MODE_PRIVATE)
        // Appends at the end, so entries keep arrival order, which clearPending relies on. A
        // missing key starts from an empty array.
        val pending = JSONArray(prefs.getString(PendingNotifications, null) ?: "[]").put(event)
        prefs.edit().putString(PendingNotifications, pending.toString()).apply()
    }

    /**
     * Keeps the clipboard text (or link) for the PC. False when there is none, or when it is the
     * one captured last time.
     */
    @Synchronized
    fun captureClipboard(context: Context): Boolean {
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
        // Only the first item of the primary clip is used; an absent or empty clip gives false.
        val item = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return false
        // Prefers the item's text and falls back to its URI; with neither, the text is empty and
        // rejected below.
        val text = (item.text ?: item.uri?.toString())?.toString().orEmpty()
        val prefs = context.getSharedPreferences(CompanionPrefs, Context.MODE_PRIVATE)
        // Comparing with the last captured text keeps a repeated copy from being queued again,
        // even after the first was sent.
        if (text.isBlank() || text == prefs.getString(LastClipboard, null)) return false
        val clip = JSONObject()
            .put("text", text)
            .put("capturedAtUtc", Instant.now().toString())
        // A new capture overwrites any unsent clipboard entry, so at most one is pending.
        prefs.edit()
            .putString(PendingClipboard, clip.toString())
            .putString(LastClipboard, text)
            .apply()
        return true
    }

    @Synchronized
    fun pendingBatch(context: Context): PendingCompanionBatch? {
        val prefs = context.getSharedPreferences(CompanionPrefs, Context.MODE_PRIVATE)
        val notifications = JSONArray(prefs.getString(PendingNotifications, null) ?: "[]")
        val clipboard = prefs.getString(PendingClipboard, null)?.let(::JSONObject)
        // Null tells the caller there is nothing to send.
        if (notifications.length() == 0 && clipboard == null) return null
        return PendingCompanionBatch(notifications, clipboard)
    }

    /**
     * Drops what was sent; events added while it was on its way stay pending.
     */
    @Synchronized
    fun clearPending(context: Context, sent: PendingCompanionBatch) {
        val prefs = context.getSharedPreferences(CompanionPrefs, Context.MODE_PRIVATE)
        val notifications = JSONArray(prefs.getString(PendingNotifications, null) ?: "[]")
        val remaining = JSONArray()
        // Skips as many leading entries as the batch held: if 2 were sent and 3 are stored now,
        // only the third stays.
        for (index in sent.notifications.length() until notifications.length()) {
            remaining.put(notifications.get(index))
        }
        val editor = prefs.edit().putString(PendingNotifications, remaining.toString())
        // Removes the clipboard only if it still matches what was sent, so a newer capture stays;
        // with no clipboard sent and none stored, both are null and the remove does nothing.
        if (prefs.getString(PendingClipboard, null) == sent.clipboard?.toString()) {
            editor.remove(PendingClipboard)
        }
        editor.apply()
    }
}
