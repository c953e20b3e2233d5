/*
 * Exposes refreshOfflineFiles as a no-argument callback bound to one context and to the
 * offline-list and version holders, which each invoke passes unchanged.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RefreshOfflineFilesFunction(
    private val context: Context,
    private val offlineFiles: MutableState<List<OfflineFileEntry>>,
    private val offlineFilesVersion: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        refreshOfflineFiles(
            context = context,
            offlineFiles = offlineFiles,
            offlineFilesVersion = offlineFilesVersion,
        )
    }
}
