package eu.galvavo.app

import android.net.Uri
import java.io.File

/**
 * Where a PC file is written: a Downloads entry (uri) or an app file (file), with the bytes
 * written so far and whether it was published.
 */
internal data class MobileDownloadTarget(
    val uri: Uri?,
    val file: File?,
    val offset: Long,
    val published: Boolean,
)
