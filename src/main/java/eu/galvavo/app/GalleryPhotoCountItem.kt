/*
 * Renders the grid's header cell: a toolbar titled with the total photo count, whose body is the
 * gallery toolbar content. Only photoCount and the size of filteredPhotos are used here. Every
 * other constructor value is forwarded unchanged into GalleryToolbarContent. The MutableState
 * fields are the caller's own objects, so search and filter controls further down write straight
 * into state held outside this item.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class GalleryPhotoCountItem(
    private val photoCount: Int,
    private val galleryFilterActive: Boolean,
    private val filteredPhotos: List<RemoteFileItem>,
    private val galleryToolsVisible: Boolean,
    private val searchQuery: MutableState<String>,
    private val sortMode: FileSortMode,
    private val showGalleryFilters: MutableState<Boolean>,
    private val busy: Boolean,
    private val favoriteOnly: MutableState<Boolean>,
    private val sortModeName: MutableState<String>,
    private val connectionAssistState: SetupCheckState?,
    private val onUpload: () -> Unit,
    private val showGallerySearch: MutableState<Boolean>,
    private val onSync: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // While a filter is active, the meta line shows the filtered result count. Otherwise it
        // repeats the total, so with 40 photos and 3 matches it reads "3 sonuç".
        ContentToolbar(
            title = "Fotoğraflar",
            subtitle = "${photoCount} fotoğraf yüklü",
            meta = if (galleryFilterActive) "${filteredPhotos.size} sonuç" else "$photoCount fotoğraf",
        ) {
            // A new GalleryToolbarContent is built each time this lambda composes. It is invoked
            // at once with the lambda's ColumnScope receiver (this), because its invoke takes that
            // scope.
            GalleryToolbarContent(
                galleryToolsVisible = galleryToolsVisible,
                searchQuery = searchQuery,
                sortMode = sortMode,
                showGalleryFilters = showGalleryFilters,
                busy = busy,
                favoriteOnly = favoriteOnly,
                sortModeName = sortModeName,
                connectionAssistState = connectionAssistState,
                onUpload = onUpload,
                galleryFilterActive = galleryFilterActive,
                showGallerySearch = showGallerySearch,
                onSync = onSync,
            )(this)
        }
    }
}
