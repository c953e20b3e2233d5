package eu.galvavo.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * The Gallery tab: the PC's "camera-roll" photos in a grid with search, favourites, sort and paging
 * (90 photos a step). The list is reloaded through onRefresh each time the tab is shown. The
 * favourite and offline callbacks act on the photo opened in the full-screen viewer.
 */
@Composable
internal fun GalleryTab(
    photos: List<RemoteFileItem>,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    onPhotoClick: (RemoteFileItem) -> Unit,
    onToggleFavorite: (RemoteFileItem) -> Unit,
    isOfflineAvailable: (RemoteFileItem) -> Boolean,
    onSaveOffline: (RemoteFileItem) -> Unit,
    onOpenOffline: (RemoteFileItem) -> Unit,
    onUpload: () -> Unit,
    onRefresh: () -> Unit,
    onBackup: () -> Unit,
    photoCount: Int,
    busy: Boolean,
    connectionAssistState: SetupCheckState,
    message: String,
) {
    val gridState = rememberLazyGridState()
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val favoriteOnly = rememberSaveable { mutableStateOf(false) }
    val sortModeName = rememberSaveable { mutableStateOf(FileSortMode.Newest.name) }
    val showGallerySearch = rememberSaveable { mutableStateOf(false) }
    val showGalleryFilters = rememberSaveable { mutableStateOf(false) }
    val visibleCount = rememberSaveable { mutableStateOf(90) }
    LaunchedEffect(Unit) { onRefresh() }
    val sortMode = FileSortMode.entries.firstOrNull { it.name == sortModeName.value } ?: FileSortMode.Newest
    val galleryFilterActive = searchQuery.value.isNotBlank() || favoriteOnly.value
    val galleryToolsVisible = showGallerySearch.value || galleryFilterActive
    val filteredPhotos = remember(photos, searchQuery.value, favoriteOnly.value, sortMode) {
        photos.filterAndSort(searchQuery.value, favoriteOnly.value, sortMode)
    }
    val visiblePhotos = remember(filteredPhotos, visibleCount.value) { filteredPhotos.take(visibleCount.value) }
    BoxWithConstraints {
        GalleryGridContent(
            visiblePhotos = visiblePhotos,
            previewUrlsFor = previewUrlsFor,
            gridState = gridState,
            busy = busy,
            photoCount = photoCount,
            galleryFilterActive = galleryFilterActive,
            filteredPhotos = filteredPhotos,
            onUpload = onUpload,
            galleryToolsVisible = galleryToolsVisible,
            showGallerySearch = showGallerySearch,
            showGalleryFilters = showGalleryFilters,
            onSync = onBackup,
            searchQuery = searchQuery,
            favoriteOnly = favoriteOnly,
            sortMode = sortMode,
            sortModeName = sortModeName,
            connectionAssistState = connectionAssistState,
            message = message,
            onPhotoClick = onPhotoClick,
            visibleCount = visibleCount,
        )
    }
}

/**
 * Buttons of the gallery toolbar: add photos, show/hide the search tools, back up the phone's
 * camera roll now.
 */
internal fun GalleryToolbarActions(
    onUpload: () -> Unit,
    galleryFiltersActive: Boolean,
    busyLoading: Boolean,
    galleryToolsVisible: Boolean,
    showGallerySearch: MutableState<Boolean>,
    showGalleryFilters: MutableState<Boolean>,
    onSync: () -> Unit,
): @Composable RowScope.() -> Unit = {
    CompactTextAction(text = "Ekle", enabled = !busyLoading, onClick = onUpload)
    // As in the documents toolbar, an active filter keeps the tools open.
    CompactTextAction(
        text = when {
            galleryFiltersActive -> "Filtre açık"
            galleryToolsVisible -> "Aramayı gizle"
            else -> "Ara"
        },
        enabled = !busyLoading,
        onClick = {
            if (galleryToolsVisible && !galleryFiltersActive) {
                showGallerySearch.value = false
                showGalleryFilters.value = false
            } else {
                showGallerySearch.value = true
            }
        },
    )
    CompactTextAction(text = "Yedekle", enabled = !busyLoading, onClick = onSync)
}

/**
 * One square grid cell: the small blurred thumbnail first, the sharp one drawn over it once loaded.
 */
@Composable
internal fun GalleryPhotoItem(
    photo: RemoteFileItem,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    thumbnailWidth: Int,
    onPhotoClick: (RemoteFileItem) -> Unit,
) {
    val context = LocalContext.current
    val urls = previewUrlsFor(photo, thumbnailWidth)
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(Color(0xFFE2E8F0))
            .clickable(onClick = remember(onPhotoClick, photo) { GalleryPhotoClick(onPhotoClick, photo) }),
    ) {
        AsyncImage(
            model = buildImageRequest(context, urls.lowResUrl, urls.headers, allowMemoryCache = true),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        AsyncImage(
            model = buildImageRequest(context, urls.highResUrl, urls.headers, allowMemoryCache = true),
            contentDescription = photo.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        if (photo.isFavorite) {
            Text("★", color = Color(0xFFFACC15), modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
    }
}

/**
 * Loads the sharp thumbnails of the next photos past the viewport into coil's disk cache. Grid item
 * 0 is the toolbar, so a grid index is one more than its photo index.
 */
@Composable
internal fun GalleryThumbnailPrefetchEffect(
    visiblePhotos: List<RemoteFileItem>,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    gridState: LazyGridState,
    thumbnailWidth: Int,
    enabled: Boolean,
) {
    val context = LocalContext.current
    val currentPreviewUrlsFor = rememberUpdatedState(previewUrlsFor)
    val prefetchedPhotoKeys = remember(thumbnailWidth) { mutableSetOf<String>() }
    LaunchedEffect(visiblePhotos, thumbnailWidth, enabled) {
        if (!enabled) return@LaunchedEffect
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.map { it.index - 1 }.filter { it >= 0 } }
            .collect(
                ThumbnailPrefetchCollector(
                    visiblePhotos,
                    prefetchedPhotoKeys,
                    thumbnailWidth,
                    context.imageLoader,
                    context,
                    currentPreviewUrlsFor,
                )
            )
    }
}

internal fun buildImageRequest(
    context: Context,
    url: String,
    headers: Map<String, String>,
    allowMemoryCache: Boolean,
): ImageRequest =
    ImageRequest.Builder(context)
        .data(url)
        .apply { headers.forEach { (name, value) -> addHeader(name, value) } }
        .memoryCachePolicy(if (allowMemoryCache) CachePolicy.ENABLED else CachePolicy.DISABLED)
        .build()
