/*
 * Adapts openOfflineEntry to a one-argument callback over OfflineFileEntry. It binds the context,
 * the message holder and the offline-list holders once, so each invoke supplies only the chosen
 * entry.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OpenOfflineEntryFunction(
    private val context: Context,
    private val message: MutableState<String>,
    private val offlineFiles: MutableState<List<OfflineFileEntry>>,
    private val offlineFilesVersion: MutableState<Int>,
) : (OfflineFileEntry) -> Unit {
    override fun invoke(item: OfflineFileEntry) {
        openOfflineEntry(
            context = context,
            message = message,
            offlineFiles = offlineFiles,
            offlineFilesVersion = offlineFilesVersion,
            item = item,
        )
    }
}
