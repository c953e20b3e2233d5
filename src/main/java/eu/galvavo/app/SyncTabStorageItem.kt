/*
 * Holds the storage section's relay flag, summary, busy flag and two callbacks until a lazy grid
 * item invokes it. Invoking the object passes every captured value unchanged to
 * StorageSummaryPanel, so the panel receives exactly what the caller built this with.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SyncTabStorageItem(
    private val useRelay: Boolean,
    private val storageSummary: StorageSummary,
    private val busy: Boolean,
    private val onRefreshPairedDevices: () -> Unit,
    private val onClearThumbnailCache: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        StorageSummaryPanel(
            useRelay = useRelay,
            storageSummary = storageSummary,
            busy = busy,
            onRefreshPairedDevices = onRefreshPairedDevices,
            onClearThumbnailCache = onClearThumbnailCache,
        )
    }
}
