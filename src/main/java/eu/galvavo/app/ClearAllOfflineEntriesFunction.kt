/*
 * Wraps clearAllOfflineEntries as a no-argument callback: the constructor captures the context and
 * three state holders, and each invoke passes those same holders to the shared function.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ClearAllOfflineEntriesFunction(
    private val context: Context,
    private val offlineFiles: MutableState<List<OfflineFileEntry>>,
    private val offlineFilesVersion: MutableState<Int>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clearAllOfflineEntries(
            context = context,
            offlineFiles = offlineFiles,
            offlineFilesVersion = offlineFilesVersion,
            message = message,
        )
    }
}
