/*
 * Draws two text actions into a toolbar row. One runs the paired-device refresh, and the other
 * flips the shared advanced-settings state. Both actions are disabled while busy is true.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SyncTabToolbarActions(
    private val busy: Boolean,
    private val onRefreshPairedDevices: () -> Unit,
    private val showAdvancedSettings: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        CompactTextAction(
            text = "Yenile",
            enabled = !busy,
            onClick = onRefreshPairedDevices,
        )
        // Keyed on the state object, so the lambda keeps its identity across recompositions and is
        // rebuilt only when a different MutableState is passed in.
        val toggleAdvancedSettings =
            remember(showAdvancedSettings) {
                { showAdvancedSettings.value = !showAdvancedSettings.value }
            }
        // The label reads showAdvancedSettings.value, so each toggle recomposes this action with
        // the other text.
        CompactTextAction(
            text = if (showAdvancedSettings.value) "Detayları gizle" else "Detaylar",
            enabled = !busy,
            onClick = toggleAdvancedSettings,
        )
    }
}
