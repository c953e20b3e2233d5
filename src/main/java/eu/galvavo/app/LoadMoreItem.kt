/*
 * Renders a full-width "Daha fazla" action cell that raises the shared visible-item count on each
 * tap.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class LoadMoreItem(
    private val visibleCount: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The click lambda is remembered per state object. Each tap adds 90, so a count of 90
        // becomes 180.
        CompactTextAction(
            text = "Daha fazla",
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(visibleCount) { { visibleCount.value += 90 } },
        )
    }
}
