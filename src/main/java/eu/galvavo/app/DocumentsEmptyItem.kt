/*
 * Chooses the empty-grid text from the favorites toggle, search text and type filter, and passes
 * it to EmptyDocumentsState.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DocumentsEmptyItem(
    private val typeFilter: FileTypeFilter,
    private val message: String,
    private val favoriteOnly: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        EmptyDocumentsState(
            when {
                favoriteOnly.value -> "Henüz favori dosya yok."
                // The caller's message shows only with a blank query and the All filter; favorites
                // takes precedence.
                searchQuery.value.isBlank() && typeFilter == FileTypeFilter.All -> message
                else -> "Filtrene uygun dosya bulunamadı."
            },
        )
    }
}
