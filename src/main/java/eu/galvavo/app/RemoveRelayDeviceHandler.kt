/*
 * Adapts removal of one relay device to a plain function type. The handler is built once with the
 * shared Compose state holders and the scope, and each call forwards them, plus the chosen device,
 * to the CoroutineScope.removeRelayDevice extension.
 */
package eu.galvavo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing (RelayDeviceSummary) -> Unit lets an instance be passed wherever a device callback
 * lambda is expected.
 */
internal class RemoveRelayDeviceHandler(
    private val scope: CoroutineScope,
    private val relayUrl: MutableState<String>,
    private val relayUsername: MutableState<String>,
    private val relayPassword: MutableState<String>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val relayAccessToken: MutableState<String>,
    private val connectionAssistVersion: MutableState<Int>,
    private val connectionAssistState: MutableState<SetupCheckState>,
    private val selectedRelayDeviceId: MutableState<String>,
    private val context: Context,
    private val useRelay: MutableState<Boolean>,
    private val relayDevices: MutableState<List<RelayDeviceSummary>>,
) : (RelayDeviceSummary) -> Unit {
    override fun invoke(device: RelayDeviceSummary) {
        // The state is passed as MutableState holders rather than plain values, so
        // removeRelayDevice reads and writes the state as it is when it runs, not as it was when
        // the handler was built.
        scope.removeRelayDevice(
            relayUrl = relayUrl,
            relayUsername = relayUsername,
            relayPassword = relayPassword,
            message = message,
            busy = busy,
            relayAccessToken = relayAccessToken,
            connectionAssistVersion = connectionAssistVersion,
            connectionAssistState = connectionAssistState,
            selectedRelayDeviceId = selectedRelayDeviceId,
            context = context,
            useRelay = useRelay,
            relayDevices = relayDevices,
            device = device,
        )
    }
}
