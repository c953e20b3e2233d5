/*
 * Bundles the connection settings, the relay credentials and the MutableState holders for files,
 * devices, events, trash, storage and diagnostics into one object that runs refreshGallery when
 * called. All fields are MutableState references rather than plain values. refreshGallery
 * therefore sees whatever they hold at call time, and results can be written back through them.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument callback is expected.
 */
internal class GalleryRefreshAction(
    private val scope: CoroutineScope,
    private val useRelay: MutableState<Boolean>,
    private val relayUrl: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val galleryFiles: MutableState<List<RemoteFileItem>>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val folderPath: MutableState<String>,
    private val context: Context,
    private val selectedRelayDeviceId: MutableState<String>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
    private val pairedDevices: MutableState<List<PairedDeviceSummary>>,
    private val securityEvents: MutableState<List<SecurityEventSummary>>,
    private val trashEntries: MutableState<List<TrashEntrySummary>>,
    private val storageSummary: MutableState<StorageSummary?>,
    private val diagnosticsReport: MutableState<DiagnosticsReportSummary?>,
) : () -> Unit {
    /**
     * invoke is not a suspend function, so refreshGallery is a non-suspending call made on the
     * caller's thread. The scope is handed over with the rest of the state, and every field is
     * forwarded unchanged under its own name.
     */
    override fun invoke() {
        refreshGallery(
            scope = scope,
            useRelay = useRelay,
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            baseUrl = baseUrl,
            apiKey = apiKey,
            galleryFiles = galleryFiles,
            message = message,
            busy = busy,
            folderPath = folderPath,
            context = context,
            selectedRelayDeviceId = selectedRelayDeviceId,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            relayDevices = relayDevices,
            pairedDevices = pairedDevices,
            securityEvents = securityEvents,
            trashEntries = trashEntries,
            storageSummary = storageSummary,
            diagnosticsReport = diagnosticsReport,
        )
    }
}
