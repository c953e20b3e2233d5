/*
 * Wraps shareOfflineEntry as a callback over a single OfflineFileEntry. The context, message,
 * offline-list and version holders are captured once, and invoke forwards them by name together
 * with the given item.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ShareOfflineEntryFunction(
    private val context: Context,
    private val message: MutableState<String>,
    private val offlineFiles: MutableState<List<OfflineFileEntry>>,
    private val offlineFilesVersion: MutableState<Int>,
) : (OfflineFileEntry) -> Unit {
    override fun invoke(item: OfflineFileEntry) {
        shareOfflineEntry(
            context = context,
            message = message,
            offlineFiles = offlineFiles,
            offlineFilesVersion = offlineFilesVersion,
            item = item,
        )
    }
}
