/*
 * Turns pinch and drag gestures into a zoom factor held between 1 and 5 and a pan offset kept
 * inside the area the zoomed content overflows, writing both into state the caller owns.
 */
package eu.galvavo.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class PhotoViewerPointerInput(
    private val density: Density,
    private val scale: MutableState<Float>,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Rotation and the gesture centroid are ignored; only the pan delta and the zoom
        // multiplier are used.
        detectTransformGestures { _, pan: Offset, zoom: Float, _ ->
            val nextScale = (scale.value * zoom).coerceIn(
                1f,
                5f
            )
            // Allowed pan is half the extra size at the new scale: a 1000 px wide box at scale 3
            // permits x offsets from -1000 to 1000.
            val maxX =
                with(density) { boxWithConstraints.maxWidth.toPx() } * (nextScale - 1f) / 2f
            val maxY =
                with(density) { boxWithConstraints.maxHeight.toPx() } * (nextScale - 1f) / 2f
            scale.value = nextScale
            // Bounds come from the new scale, so zooming out also pulls an existing offset back
            // inside the smaller range, and full zoom-out recenters the content.
            offset.value =
                if (nextScale == 1f) {
                    Offset.Zero
                } else {
                    val current = offset.value
                    Offset(
                        x = (current.x + pan.x).coerceIn(-maxX, maxX),
                        y = (current.y + pan.y).coerceIn(-maxY, maxY)
                    )
                }
        }
    }
}
