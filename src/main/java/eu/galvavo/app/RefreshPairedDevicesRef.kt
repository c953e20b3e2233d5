/*
 * Wraps nineteen captured values into a () -> Unit callback. Each call hands them, in constructor
 * order, to refreshPairedDevices and adds nothing of its own.
 */
package eu.galvavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The relay credentials and tokens, baseUrl, apiKey and message are all MutableState<String>,
 * eight in total, so their order is checked only by position, not by type.
 */
internal class RefreshPairedDevicesRef(
    private val scope: CoroutineScope,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val pairedDevices: MutableState<List<PairedDeviceSummary>>,
    private val securityEvents: MutableState<List<SecurityEventSummary>>,
    private val trashEntries: MutableState<List<TrashEntrySummary>>,
    private val storageSummary: MutableState<StorageSummary?>,
    private val diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val context: Context,
    private val selectedRelayDeviceId: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val message: MutableState<String>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
) : Function0<Unit> {
    /**
     * Nothing is cached between calls. Each invocation passes the same holders, so repeated calls
     * see whatever values they hold at that moment.
     */
    override fun invoke() {
        refreshPairedDevices(scope, baseUrl, apiKey, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, useRelay, relayUrl, relayUsername, relayPassword, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, message, relayDevices)
    }
}
