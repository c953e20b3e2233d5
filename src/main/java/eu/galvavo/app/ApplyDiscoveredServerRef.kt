/*
 * Bundles twenty-five captured state holders, the coroutine scope and a Context into one object
 * usable as a (DiscoveredServer) -> Unit callback. Each invocation passes every captured value, in
 * constructor order, followed by the chosen server, to galvaVoAppApplyDiscoveredServer, which does
 * all the actual work.
 */
package eu.galvavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Fields keep the MutableState holders themselves rather than their values. The forwarded call
 * therefore reads whatever each holder contains when invoke runs, and its writes land in the same
 * holders the caller observes.
 */
internal class ApplyDiscoveredServerRef(
    private val useRelay: MutableState<Boolean>,
    private val setupMode: MutableState<SetupMode>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val context: Context,
    private val folderPath: MutableState<String>,
    private val discoveredServers: MutableState<List<DiscoveredServer>>,
    private val wizardLocalValidated: MutableState<Boolean>,
    private val localSetupCheck: MutableState<SetupCheckState>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val pairedDevices: MutableState<List<PairedDeviceSummary>>,
    private val securityEvents: MutableState<List<SecurityEventSummary>>,
    private val trashEntries: MutableState<List<TrashEntrySummary>>,
    private val storageSummary: MutableState<StorageSummary?>,
    private val diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
    private val setupWizardVisible: MutableState<Boolean>,
    private val setupWizardCompleted: MutableState<Boolean>,
    private val connectionHealth: MutableState<ConnectionHealthSnapshot?>,
    private val autoBackupSnapshot: MutableState<AutoBackupSnapshot?>,
    private val documentSyncSnapshot: MutableState<DocumentSyncSnapshot?>,
    private val syncCenterSnapshot: MutableState<SyncCenterSnapshot?>,
    private val currentTab: MutableState<HomeTab>,
    private val busy: MutableState<Boolean>,
    private val galleryFiles: MutableState<List<RemoteFileItem>>,
) : Function1<DiscoveredServer, Unit> {
    // Five of these holders are MutableState<Boolean> and four are MutableState<String>, so a
    // swapped argument still compiles. This call must stay in step with the target's parameter
    // order by position alone.
    override fun invoke(server: DiscoveredServer) {
        galvaVoAppApplyDiscoveredServer(useRelay, setupMode, baseUrl, apiKey, context, folderPath, discoveredServers, wizardLocalValidated, localSetupCheck, message, scope, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, setupWizardVisible, setupWizardCompleted, connectionHealth, autoBackupSnapshot, documentSyncSnapshot, syncCenterSnapshot, currentTab, busy, galleryFiles, server)
    }
}
