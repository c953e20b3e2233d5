package eu.galvavo.app

import java.text.DateFormat

/**
 * Saved camera backup switches and the outcome of the last run, the camera twin of
 * DocumentSyncSnapshot.
 */
data class AutoBackupSnapshot(
    val enabled: Boolean,
    val wifiOnly: Boolean,
    val chargingOnly: Boolean,
    val batteryNotLow: Boolean,
    val lastSummary: String,
    val lastRunAtMillis: Long,
) {
    fun formattedLastRun(): String {
        if (lastRunAtMillis <= 0L) return "Henüz çalışmadı"
        val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        return formatter.format(lastRunAtMillis)
    }
}
