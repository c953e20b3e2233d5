/*
 * Wraps the diagnostics panel as an object a lazy grid item can invoke. The constructor captures
 * the relay flag, the report summary, the busy flag and the refresh callback, and invoke passes
 * them unchanged to DiagnosticsPanel.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class SyncTabDiagnosticsItem(
    private val useRelay: Boolean,
    private val diagnosticsReport: DiagnosticsReportSummary,
    private val busy: Boolean,
    private val onRefreshDiagnostics: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        DiagnosticsPanel(
            useRelay = useRelay,
            diagnosticsReport = diagnosticsReport,
            busy = busy,
            onRefreshDiagnostics = onRefreshDiagnostics,
        )
    }
}
