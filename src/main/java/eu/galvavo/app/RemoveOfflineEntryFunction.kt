/*
 * Binds removeOfflineEntry into a one-argument callback. The constructor fixes the context plus
 * the offline-list, version and message holders, and each invoke adds only the entry being acted
 * on.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RemoveOfflineEntryFunction(
    private val context: Context,
    private val offlineFiles: MutableState<List<OfflineFileEntry>>,
    private val offlineFilesVersion: MutableState<Int>,
    private val message: MutableState<String>,
) : (OfflineFileEntry) -> Unit {
    override fun invoke(item: OfflineFileEntry) {
        removeOfflineEntry(
            context = context,
            offlineFiles = offlineFiles,
            offlineFilesVersion = offlineFilesVersion,
            message = message,
            item = item,
        )
    }
}
