/*
 * Shows one gallery photo full screen on black, with a name bar at the top and actions at the
 * bottom. Zoom and pan live in two state holders keyed by the photo's relativePath. The pointer
 * handler writes them, and the graphicsLayer applies them to the image box. A low-resolution image
 * is drawn first and the high-resolution one is stacked over it.
 */
package eu.galvavo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Full-screen view of one gallery photo: pinch to zoom (1x..5x), drag to pan while zoomed. The
 * grid's small thumbnail shows at once, the screen-wide image replaces it when loaded.
 */
@Composable
internal fun PhotoViewer(
    photo: RemoteFileItem,
    previewUrlsFor: (RemoteFileItem, Int) -> ProgressiveImageUrls,
    isOfflineAvailable: Boolean,
    onToggleFavorite: () -> Unit,
    onSaveOffline: () -> Unit,
    onOpenOffline: () -> Unit,
    onDismiss: () -> Unit,
) {
    // System back closes the viewer instead of leaving the screen below it.
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    val density = LocalDensity.current
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Keying on relativePath resets zoom to 1 and offset to zero whenever another photo is
        // shown.
        val scale = remember(photo.relativePath) { mutableStateOf(1f) }
        val offset = remember(photo.relativePath) { mutableStateOf(Offset.Zero) }
        // The screen width in pixels is clamped to 720..2048. For example, 392dp at density 2.75
        // gives 1078px, which is used as is, while a narrower screen still asks for 720.
        val highResWidth = with(density) { maxWidth.roundToPx() }.coerceIn(720, 2048)
        val urls = previewUrlsFor(photo, highResWidth)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(photo.relativePath, PhotoViewerPointerInput(density, scale, this, offset))
                .graphicsLayer {
                    // State is read inside the layer block, so zoom and pan changes redraw the
                    // layer without recomposing the images.
                    scaleX = scale.value
                    scaleY = scale.value
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
        ) {
            AsyncImage(
                model = buildImageRequest(context, urls.lowResUrl, urls.headers, allowMemoryCache = true),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn after the first image and with the same Fit, it covers the low-resolution copy
            // exactly once it has loaded.
            AsyncImage(
                model = buildImageRequest(context, urls.highResUrl, urls.headers, allowMemoryCache = true),
                contentDescription = photo.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Both bars sit outside the transformed box, so they stay fixed while the photo zooms.
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = photo.name,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss) { Text("Kapat", color = Color.White) }
        }
        Row(modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
            TextButton(onClick = onToggleFavorite) {
                Text(if (photo.isFavorite) "Favoriden çıkar" else "Favorilere ekle", color = Color.White)
            }
            // Only one of the two offline actions is offered, depending on whether a local copy
            // exists.
            if (isOfflineAvailable) {
                TextButton(onClick = onOpenOffline) { Text("Cihazda aç", color = Color.White) }
            } else {
                TextButton(onClick = onSaveOffline) { Text("Kaydet", color = Color.White) }
            }
        }
    }
}
