/*
 * Bundles what the trusted-devices panel needs into one object a lazy grid item can invoke. This
 * covers the relay flag, the paired-device and security-event lists and the busy flag, plus the
 * refresh, single-revoke and revoke-all-others callbacks. Invoke forwards each of these unchanged
 * to TrustedDevicesPanel. The single-revoke callback takes the chosen PairedDeviceSummary, while
 * the revoke-all-others callback takes no argument.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SyncTabTrustedDevicesItem(
    private val useRelay: Boolean,
    private val pairedDevices: List<PairedDeviceSummary>,
    private val securityEvents: List<SecurityEventSummary>,
    private val busy: Boolean,
    private val onRefreshPairedDevices: () -> Unit,
    private val onRevokePairedDevice: (PairedDeviceSummary) -> Unit,
    private val onRevokeAllOtherPairedDevices: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        TrustedDevicesPanel(
            useRelay = useRelay,
            pairedDevices = pairedDevices,
            securityEvents = securityEvents,
            busy = busy,
            onRefreshPairedDevices = onRefreshPairedDevices,
            onRevokePairedDevice = onRevokePairedDevice,
            onRevokeAllOtherPairedDevices = onRevokeAllOtherPairedDevices,
        )
    }
}
