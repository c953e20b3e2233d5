/*
 * Holds one immutable reading of connection status and mode, and formats its update, local-success
 * and relay-success times as short date-time strings in the default locale.
 */
package eu.galvavo.app

import java.text.DateFormat

data class ConnectionHealthSnapshot(
    val status: String,
    val mode: String,
    val title: String,
    val detail: String,
    val updatedAtMillis: Long,
    val lastLocalSuccessAtMillis: Long,
    val lastRelaySuccessAtMillis: Long
) {
    /**
     * A zero or negative time means nothing was recorded, so the fixed placeholder text is
     * returned instead of a date. The other two formatters follow the same rule.
     */
    fun formattedUpdatedAt(): String = if (updatedAtMillis <= 0L) {
        "Henüz yok"
    } else {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(updatedAtMillis)
    }

    fun formattedLastLocalSuccessAt(): String = if (lastLocalSuccessAtMillis <= 0L) {
        "Henüz yok"
    } else {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastLocalSuccessAtMillis)
    }

    fun formattedLastRelaySuccessAt(): String = if (lastRelaySuccessAtMillis <= 0L) {
        "Henüz yok"
    } else {
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(lastRelaySuccessAtMillis)
    }
}
