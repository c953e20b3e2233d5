/*
 * Lays out the photo gallery as a lazy grid sized to its parent constraints. The thumbnail request
 * width is derived from the available width and shared by the prefetch effect and every photo
 * cell. The grid content is a remembered lambda that delegates to populateGrid. populateGrid
 * emits, in order, a full-width header, a spinner while busy, an empty-state row, one cell per
 * visible photo and a load-more row. MutableState holders are passed through so the header,
 * empty-state and load-more items can read and change search, filter, sort and page size
 * themselves.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.GalleryGridContent(
    visiblePhotos: List<RemoteFileItem>,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    gridState: LazyGridState,
    busy: Boolean,
    photoCount: Int,
    galleryFilterActive: Boolean,
    filteredPhotos: List<RemoteFileItem>,
    onUpload: () -> Unit,
    galleryToolsVisible: Boolean,
    showGallerySearch: MutableState<Boolean>,
    showGalleryFilters: MutableState<Boolean>,
    onSync: () -> Unit,
    searchQuery: MutableState<String>,
    favoriteOnly: MutableState<Boolean>,
    sortMode: FileSortMode,
    sortModeName: MutableState<String>,
    connectionAssistState: SetupCheckState,
    message: String,
    onPhotoClick: (RemoteFileItem) -> Unit,
    visibleCount: MutableState<Int>,
) {
    val density = LocalDensity.current
    val availableWidth = maxWidth
    // Width in pixels requested for thumbnails: twice the rendered cell width, clamped to 240..720.
    val thumbnailWidth = remember(availableWidth, density) {
            val widthPx = with(density) { availableWidth.toPx() }
            val minColumnWidthPx = with(density) { 104.dp.toPx() }
            val spacingPx = with(density) { 2.dp.toPx() }
            // This matches the column count that the adaptive grid below derives from 104.dp cells
            // and 2.dp gaps. For example, at 360px wide and density 1: (360 + 2) / (104 + 2) =
            // 3.41, which gives 3 columns. Each item is then (360 - 4) / 3 ≈ 118.7px, doubled to
            // 237 and raised to 240.
            val columns = ((widthPx + spacingPx) / (minColumnWidthPx + spacingPx)).toInt().coerceAtLeast(1)
            val itemWidthPx = ((widthPx - ((columns - 1) * spacingPx)) / columns).coerceAtLeast(minColumnWidthPx)
            (itemWidthPx * 2f).toInt().coerceIn(240, 720)
        }
    // Prefetching is switched off while busy, so no extra thumbnail requests are queued during a
    // load or sync.
    GalleryThumbnailPrefetchEffect(
        visiblePhotos = visiblePhotos,
        previewUrlsFor = previewUrlsFor,
        gridState = gridState,
        thumbnailWidth = thumbnailWidth,
        enabled = !busy,
    )
    // The lambda is rebuilt only when one of these keys changes. MutableState keys compare by
    // identity, so edits to their values do not rebuild it; the items that read those values
    // recompose on their own.
    val gridContent: LazyGridScope.() -> Unit = remember(
            photoCount,
            galleryFilterActive,
            filteredPhotos,
            busy,
            onUpload,
            galleryToolsVisible,
            showGallerySearch,
            showGalleryFilters,
            onSync,
            searchQuery,
            favoriteOnly,
            sortMode,
            sortModeName,
            connectionAssistState,
            message,
            visiblePhotos,
            previewUrlsFor,
            thumbnailWidth,
            onPhotoClick,
            visibleCount
        ) {
            {
                populateGrid(
                    busy,
                    filteredPhotos,
                    visiblePhotos,
                    photoCount,
                    galleryFilterActive,
                    galleryToolsVisible,
                    searchQuery,
                    sortMode,
                    showGalleryFilters,
                    favoriteOnly,
                    sortModeName,
                    connectionAssistState,
                    onUpload,
                    showGallerySearch,
                    onSync,
                    message,
                    previewUrlsFor,
                    thumbnailWidth,
                    onPhotoClick,
                    visibleCount,
                    this
                )
            }
        }
    // The 104.dp minimum size and 2.dp spacing must stay equal to the constants used for
    // thumbnailWidth, or thumbnails would be requested at the wrong size.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 104.dp),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        content = gridContent,
    )
}

/**
 * Uses the scope passed as the last argument, so this can be called from the remembered lambda
 * without being a LazyGridScope extension.
 */
private fun populateGrid(
    busy: Boolean,
    filteredPhotos: List<RemoteFileItem>,
    visiblePhotos: List<RemoteFileItem>,
    photoCount: Int,
    galleryFilterActive: Boolean,
    galleryToolsVisible: Boolean,
    searchQuery: MutableState<String>,
    sortMode: FileSortMode,
    showGalleryFilters: MutableState<Boolean>,
    favoriteOnly: MutableState<Boolean>,
    sortModeName: MutableState<String>,
    connectionAssistState: SetupCheckState,
    onUpload: () -> Unit,
    showGallerySearch: MutableState<Boolean>,
    onSync: () -> Unit,
    message: String,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    thumbnailWidth: Int,
    onPhotoClick: (RemoteFileItem) -> Unit,
    visibleCount: MutableState<Int>,
    scope: LazyGridScope
) {
    scope.item(span = { GridItemSpan(maxLineSpan) }) { 
        // The header is always the first item, present even while busy or empty. The returned
        // content is invoked with this item scope.
        GalleryPhotoCountItem(
            photoCount = photoCount,
            galleryFilterActive = galleryFilterActive,
            filteredPhotos = filteredPhotos,
            galleryToolsVisible = galleryToolsVisible,
            searchQuery = searchQuery,
            sortMode = sortMode,
            showGalleryFilters = showGalleryFilters,
            busy = busy,
            favoriteOnly = favoriteOnly,
            sortModeName = sortModeName,
            connectionAssistState = connectionAssistState.takeIf { it.status != SetupCheckStatus.Idle },
            onUpload = onUpload,
            showGallerySearch = showGallerySearch,
            onSync = onSync,
        )(this)
    }
    if (busy) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }
    }
    // This is gated on !busy, so the spinner and the empty message never appear at the same time.
    if (!busy && filteredPhotos.isEmpty()) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) {
            EmptyGalleryItem(
                message = message,
                favoriteOnly = favoriteOnly,
                searchQuery = searchQuery,
            )(this)
        }
    }
    // Photo cells are emitted even while busy. Keys must be unique: two photos with the same
    // relativePath would make the lazy grid throw.
    scope.items(
        count = visiblePhotos.size,
        key = { visiblePhotos[it].relativePath },
    ) { index ->
        val photo = visiblePhotos[index]
        GalleryPhotoItem(photo, previewUrlsFor, thumbnailWidth, onPhotoClick)
    }
    // The load-more row appears only when the visible list is shorter than the filtered list, for
    // example 60 of 150. It is hidden while busy.
    if (!busy && visiblePhotos.size < filteredPhotos.size) {
        scope.item(span = { GridItemSpan(maxLineSpan) }) {
            LoadMoreItem(visibleCount)(this)
        }
    }
}
