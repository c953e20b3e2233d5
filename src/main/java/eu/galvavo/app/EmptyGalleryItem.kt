/*
 * Draws the empty-state cell of the lazy photo grid. It picks a message from the shared favorites
 * and search states and, while either filter is on, adds an action that clears both states.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyGalleryItem(
    private val message: String,
    private val favoriteOnly: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column {
            EmptyGalleryState(
                when {
                    // Favorites-only is tested first, so with both filters on the favorites
                    // message wins. A query of only whitespace counts as no search.
                    favoriteOnly.value -> "Henüz favori fotoğraf yok."
                    searchQuery.value.isNotBlank() -> "Aramana uygun fotoğraf bulunamadı."
                    else -> message
                },
            )
            // A filter hides every photo: one tap shows them all again.
            if (favoriteOnly.value || searchQuery.value.isNotBlank()) {
                CompactTextAction("Tümünü göster", true) {
                    searchQuery.value = ""
                    favoriteOnly.value = false
                }
            }
        }
    }
}
