package eu.galvavo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class LoadMoreItem(
    private val visibleCount: MutableState<Int>,
) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyGridItemScope) {
        // Always enabled. Each tap adds 90 to visibleCount, with no upper bound here.
        CompactTextAction(
            label = "Daha fazla",
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(visibleCount) { { visibleCount.value += 90 } },
        )
    }
}
