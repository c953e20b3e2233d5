/*
 * Consumes a flow of visible grid indexes and warms the image loader with thumbnails for up to
 * four photos just past the viewport. A shared set of relativePath keys ensures each photo is
 * requested at most once while that set is kept. The preview-URL function is read through a State
 * at emit time, so the latest lambda is used without recreating the collector.
 */
package eu.galvavo.app

import android.content.Context
import androidx.compose.runtime.State
import coil.ImageLoader
import kotlinx.coroutines.flow.FlowCollector

/**
 * Prefetches a small number of thumbnails beyond the current viewport.
 */
internal class ThumbnailPrefetchCollector(
    private val photos: List<RemoteFileItem>,
    private val prefetchedPhotoKeys: MutableSet<String>,
    private val thumbnailWidth: Int,
    private val imageLoader: ImageLoader,
    private val context: Context,
    private val currentPreviewUrlsFor: State<(RemoteFileItem, Int) -> ProgressiveImageUrls>,
) : FlowCollector<List<Int>> {
    /**
     * For example, visible indexes 10..15 give a prefetch range of 16..19, cut to
     * photos.lastIndex. When the last photo is already visible, from exceeds to and nothing is
     * queued.
     */
    override suspend fun emit(visibleIndexes: List<Int>) {
        // An empty emission has no maximum and returns early.
        val lastVisible = visibleIndexes.maxOrNull() ?: return
        val prefetchFrom = lastVisible + 1
        val prefetchTo = minOf(photos.lastIndex, lastVisible + 4)
        if (prefetchFrom > prefetchTo) return
        var index = prefetchFrom
        while (index <= prefetchTo) {
            val photo = photos[index]
            // add returns false for a key already in the set, so repeat scrolls past the same
            // photo skip it.
            if (prefetchedPhotoKeys.add(photo.relativePath)) {
                val thumbnailUrls = currentPreviewUrlsFor.value.invoke(photo, thumbnailWidth)
                // The request is enqueued without waiting. Only highResUrl is fetched, with
                // allowMemoryCache set to false.
                imageLoader.enqueue(
                    buildImageRequest(
                        context = context,
                        url = thumbnailUrls.highResUrl,
                        headers = thumbnailUrls.headers,
                        allowMemoryCache = false,
                    )
                )
            }
            index += 1
        }
    }
}
