package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EmptyGalleryItem(
    private val message: String,
    private val favoriteOnly: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        EmptyGalleryState(
            when {
                favoriteOnly.value -> "Henüz favori fotoğraf yok."
                searchQuery.value.isNotBlank() -> "Aramana uygun fotoğraf bulunamadı."
                else -> message
            },
        )
    }
}
