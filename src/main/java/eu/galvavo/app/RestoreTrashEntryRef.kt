/*
 * Turns a restore action on one TrashEntrySummary into a (TrashEntrySummary) -> Unit callback. The
 * callback forwards captured screen state, relay settings, the coroutine scope and a Context to
 * galvaVoAppRestoreTrashEntry.
 */
package eu.galvavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Holders are stored by reference, and each forwarded call reads and writes their current
 * contents. One instance therefore stays usable for every entry it is later called with, with no
 * copy of the lists or settings taken at construction.
 */
internal class RestoreTrashEntryRef(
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
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val galleryFiles: MutableState<List<RemoteFileItem>>,
    private val folderPath: MutableState<String>,
    private val context: Context,
    private val selectedRelayDeviceId: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
    private val documentFiles: MutableState<List<RemoteFileItem>>,
) : Function1<TrashEntrySummary, Unit> {
    /**
     * The instance keeps no per-entry state. Calls for different entries are independent apart
     * from what the target writes into the shared holders.
     */
    override fun invoke(entry: TrashEntrySummary) {
        // The entry goes last, after all 23 captured values. galleryFiles and documentFiles are both
        // List<RemoteFileItem> holders, and the relay strings share one type, so swapping any of
        // them still compiles.
        galvaVoAppRestoreTrashEntry(scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, useRelay, relayUrl, relayUsername, relayPassword, galleryFiles, folderPath, context, selectedRelayDeviceId, relayAccessToken, connectionAssistVersion, connectionAssistState, relayDevices, documentFiles, entry)
    }
}
