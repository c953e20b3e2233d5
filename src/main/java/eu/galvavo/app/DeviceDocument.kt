/*
 * Describes one device document by URI, name and relative path. Its size is null when unknown.
 */
package eu.galvavo.app

import android.net.Uri

data class DeviceDocument(
    val uri: Uri,
    val name: String,
    val size: Long?,
    val relativePath: String
)
