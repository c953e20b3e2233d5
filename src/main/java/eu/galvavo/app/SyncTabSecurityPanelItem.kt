/*
 * Wraps connection and relay details as a lazy grid item: the constructor captures them, and
 * invoking the instance within a LazyGridItemScope passes them, including a possibly null health
 * snapshot, straight to SecurityStatusPanel.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SyncTabSecurityPanelItem(
    private val useRelay: Boolean,
    private val baseUrl: String,
    private val apiKey: String,
    private val relayUrl: String,
    private val relayUsername: String,
    private val relayDeviceId: String,
    private val connectionHealth: ConnectionHealthSnapshot?
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        SecurityStatusPanel(
            useRelay,
            baseUrl,
            apiKey,
            relayUrl,
            relayUsername,
            relayDeviceId,
            connectionHealth
        )
    }
}
