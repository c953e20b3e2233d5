/*
 * Bundles a list of Android Uris with the HomeTab and library ID they are aimed at.
 */
package eu.galvavo.app

import android.net.Uri

internal data class SharedUploadPayload(
    val uris: List<Uri>,
    val targetTab: HomeTab,
    val libraryId: String,
)
