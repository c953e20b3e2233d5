/*
 * Describes one device photo by URI and name. Its size is null when unknown.
 */
package eu.galvavo.app

import android.net.Uri

data class DevicePhoto(
    val uri: Uri,
    val name: String,
    val size: Long?
)
