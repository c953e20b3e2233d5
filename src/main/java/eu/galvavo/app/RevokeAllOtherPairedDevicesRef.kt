/*
 * Captures ten values and exposes them as a () -> Unit callback. Every call forwards them
 * unchanged to galvaVoAppRevokeAllOtherPairedDevices.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RevokeAllOtherPairedDevicesRef(
    private val scope: CoroutineScope,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pairedDevices: MutableState<List<PairedDeviceSummary>>,
    private val securityEvents: MutableState<List<SecurityEventSummary>>,
    private val trashEntries: MutableState<List<TrashEntrySummary>>,
    private val storageSummary: MutableState<StorageSummary?>,
    private val diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) : Function0<Unit> {
    /**
     * Argument order mirrors the constructor. pairedDevices, securityEvents and trashEntries are
     * all list holders, so only position keeps them apart.
     */
    override fun invoke() {
        galvaVoAppRevokeAllOtherPairedDevices(scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport)
    }
}
