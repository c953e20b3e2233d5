/*
 * Turns an entry-based span function into the index-based form that lazy grids take. Each index is
 * looked up in the captured items list before the span function is called.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class OfflineItemSpan(
    private val span: (LazyGridItemSpanScope, OfflineFileEntry) -> GridItemSpan,
    private val items: List<OfflineFileEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
            span(scope, items[index])
}
