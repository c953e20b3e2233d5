/*
 * Holds paired-device, security-event and trash lists plus storage and diagnostics summaries
 * together in one value.
 */
package eu.galvavo.app

internal data class LocalStatusBundle(
    val pairedDevices: List<PairedDeviceSummary>,
    val securityEvents: List<SecurityEventSummary>,
    val trashEntries: List<TrashEntrySummary>,
    val storageSummary: StorageSummary,
    val diagnosticsReport: DiagnosticsReportSummary,
)
