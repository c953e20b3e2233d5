/*
 * Captures the stored document-sync settings together with the last run's summary and time, for
 * display.
 */
package eu.galvavo.app

import java.text.DateFormat

data class DocumentSyncSnapshot(
    val enabled: Boolean,
    val treeUri: String,
    val treeLabel: String,
    val wifiOnly: Boolean,
    val chargingOnly: Boolean,
    val batteryNotLow: Boolean,
    val overwriteRemote: Boolean,
    val deleteRemote: Boolean,
    val lastSummary: String,
    val lastRunAtMillis: Long,
) {
    fun hasFolder(): Boolean = treeUri.isNotBlank()

    fun formattedLastRun(): String {
        // A zero or negative timestamp means the sync has not run yet, so a fixed text is shown
        // instead of a formatted epoch date.
        if (lastRunAtMillis <= 0L) return "Henüz çalışmadı"
        // Short date and time style, in the device's default locale and time zone.
        val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        return formatter.format(lastRunAtMillis)
    }
}
