/*
 * Fetches security events and the storage upload policy for one relay device and returns them
 * through the two Ref holders.
 */
package eu.galvavo.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun refreshPairedDevicesRelay(
    accessToken: String,
    resolution: RelayDeviceResolution,
    remoteEvents: Ref.ObjectRef<List<SecurityEventSummary>>,
    remoteStorageSummary: Ref.ObjectRef<StorageSummary>,
    relayUrl: MutableState<String>
) {
    remoteEvents.element = GalvaVoRepository.fetchSecurityEventsViaRelay(
        relayUrl.value,
        accessToken,
        resolution.deviceId
    )
    // Runs only after the events fetch returns. If the events fetch throws, neither holder
    // changes. If this fetch throws, the events are already set.
    remoteStorageSummary.element = GalvaVoRepository.fetchStorageUploadPolicyViaRelay(
        relayUrl.value,
        accessToken,
        resolution.deviceId
    )
}
