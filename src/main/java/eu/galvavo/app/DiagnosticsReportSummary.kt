/*
 * Holds a diagnostics report summary: relay and key status, paired-device counts, storage and
 * trash totals, warnings and recommendations, plus the raw JSON text.
 */
package eu.galvavo.app

data class DiagnosticsReportSummary(
    val overallStatus: String,
    val generatedAtUtc: String,
    val relayStatus: String,
    val relayTunnelStatus: String,
    val apiKeyLooksWeak: Boolean,
    val apiKeyQueryAllowed: Boolean,
    val activePairedDeviceCount: Int,
    val revokedPairedDeviceCount: Int,
    val totalBytes: Long,
    val trashCount: Int,
    val recentWarningCount: Int,
    val recommendations: List<String>,
    val rawJson: String,
)
