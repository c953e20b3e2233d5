/*
 * Binds one photo to a click handler, giving a no-argument callback that passes that photo.
 */
package eu.galvavo.app

internal class GalleryPhotoClick(
    private val onPhotoClick: (RemoteFileItem) -> Unit,
    private val photo: RemoteFileItem,
) : () -> Unit {
    override fun invoke() {
        onPhotoClick(photo)
    }
}
