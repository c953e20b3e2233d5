/*
 * Holds the same ten captured values as the revoke-all wrapper but is exposed as a
 * (PairedDeviceSummary) -> Unit callback. It forwards them, in constructor order, to
 * galvaVoAppRevokePairedDevice.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RevokePairedDeviceRef(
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
) : Function1<PairedDeviceSummary, Unit> {
    /**
     * The device is appended as the final argument. The instance itself holds no device, so one
     * object serves every device it is called with.
     */
    override fun invoke(device: PairedDeviceSummary) {
        galvaVoAppRevokePairedDevice(scope, baseUrl, apiKey, message, busy, pairedDevices, securityEvents, trashEntries, storageSummary, diagnosticsReport, device)
    }
}
