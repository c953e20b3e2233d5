/*
 * Builds the gallery toolbar body inside a column. It starts with an action row. While tools are
 * visible it adds a search field, a filter summary line and, if expanded, favorites and sort
 * choice rows. A connection status line may come last. Controls write directly into the caller's
 * MutableState objects instead of returning values.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GalleryToolbarContent(
    private val galleryToolsVisible: Boolean,
    private val searchQuery: MutableState<String>,
    private val sortMode: FileSortMode,
    private val showGalleryFilters: MutableState<Boolean>,
    private val busy: Boolean,
    private val favoriteOnly: MutableState<Boolean>,
    private val sortModeName: MutableState<String>,
    private val connectionAssistState: SetupCheckState?,
    private val onUpload: () -> Unit,
    private val galleryFilterActive: Boolean,
    private val showGallerySearch: MutableState<Boolean>,
    private val onSync: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        ToolbarActionRow(
            GalleryToolbarActions(
                onUpload = onUpload,
                galleryFiltersActive = galleryFilterActive,
                busyLoading = busy,
                galleryToolsVisible = galleryToolsVisible,
                showGallerySearch = showGallerySearch,
                showGalleryFilters = showGalleryFilters,
                onSync = onSync,
            ),
        )
        if (galleryToolsVisible) {
            // The change lambda is remembered per state object, so the same instance survives
            // recompositions; each keystroke replaces the whole query.
            AppTextField(
                value = searchQuery.value,
                onValueChange = remember(searchQuery) { { value: String -> searchQuery.value = value } },
                label = "Fotoğraf ara",
            )
            // The sort label comes from the sortMode value passed in. Tapping inverts
            // showGalleryFilters, which shows or hides the choice rows below.
            FilterSummaryLine(
                summary = "Görünüm: ${if (favoriteOnly.value) "Favoriler" else "Tüm fotoğraflar"} / ${sortMode.label()}",
                expanded = showGalleryFilters.value,
                onClick = remember(showGalleryFilters) {
                    { showGalleryFilters.value = !showGalleryFilters.value }
                },
            )
            if (showGalleryFilters.value) {
                // Exactly one choice is marked, chosen by favoriteOnly. Both rows are disabled
                // while busy.
                InlineChoiceRow(
                    choices = listOf(
                        "Tümü" to !favoriteOnly.value,
                        "Favoriler" to favoriteOnly.value,
                    ),
                    enabled = !busy,
                    // Index 1 is the "Favoriler" choice.
                    onSelect = remember(favoriteOnly) {
                        { index: Int -> favoriteOnly.value = index == 1 }
                    },
                )
                // Choices follow FileSortMode.entries order, so a tapped index maps back to the
                // same constant. That constant's name is stored in sortModeName, while the marked
                // choice comes from the sortMode parameter.
                InlineChoiceRow(
                    choices = FileSortMode.entries.map { mode -> mode.label() to (sortMode == mode) },
                    enabled = !busy,
                    onSelect = remember(sortModeName) {
                        { index: Int -> sortModeName.value = FileSortMode.entries[index].name }
                    },
                )
            }
        }
        // Shown only when a connection check state is supplied, whether or not tools are visible.
        if (connectionAssistState != null) {
            StatusLine(label = "Bağlantı durumu", state = connectionAssistState)
        }
    }
}
