/*
 * Renders the documents header cell of the lazy grid: a title with the upload count, an add
 * button, a search toggle, and, when tools are visible, a search field, a collapsible filter panel
 * and sort choices. Plain constructor values are read as they are at composition, while the
 * MutableState fields are shared with the caller. Selections are written back into them, with type
 * filter and sort mode stored as enum name strings rather than enum values.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DocumentsTabItem(
    private val documentCount: Int,
    private val documentFilterActive: Boolean,
    private val filteredFiles: List<RemoteFileItem>,
    private val typeFilter: FileTypeFilter,
    private val documentToolsVisible: Boolean,
    private val searchQuery: MutableState<String>,
    private val sortMode: FileSortMode,
    private val showDocumentFilters: MutableState<Boolean>,
    private val busy: Boolean,
    private val favoriteOnly: MutableState<Boolean>,
    private val sortModeName: MutableState<String>,
    private val connectionAssistState: SetupCheckState?,
    private val onUpload: () -> Unit,
    private val showDocumentSearch: MutableState<Boolean>,
    private val typeFilterName: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ContentToolbar(
            title = "Dosyalar",
            subtitle = "$documentCount dosya yüklü",
            meta = if (documentFilterActive) {
                "${filteredFiles.size} sonuç / ${typeFilter.label()}"
            } else {
                "$documentCount dosya"
            },
        ) {
            ToolbarActionRow {
                CompactTextAction(
                    text = "Ekle",
                    enabled = !busy,
                    onClick = onUpload,
                )
                CompactTextAction(
                    text = when {
                        documentFilterActive -> "Filtre açık"
                        documentToolsVisible -> "Aramayı gizle"
                        else -> "Ara"
                    },
                    enabled = !busy,
                    onClick = remember(documentToolsVisible, documentFilterActive, showDocumentSearch, showDocumentFilters) {
                        {
                            // Hide search and filters only when no filter is active; otherwise just show search
                            if (documentToolsVisible && !documentFilterActive) {
                                // Both flags are cleared together so the filter panel does not
                                // stay open once search closes.
                                showDocumentSearch.value = false
                                showDocumentFilters.value = false
                            } else {
                                // While a filter is active, this click path only sets search
                                // visible and never hides the tools.
                                showDocumentSearch.value = true
                            }
                        }
                    },
                )
            }
            if (documentToolsVisible) {
                AppTextField(
                    value = searchQuery.value,
                    onValueChange = remember(searchQuery) {
                        { searchQuery.value = it }
                    },
                    label = "Dosya ara",
                )
                FilterSummaryLine(
                    summary = "Görünüm: ${typeFilter.label()} / ${if (favoriteOnly.value) "Favoriler" else "Tüm dosyalar"} / ${sortMode.label()}",
                    expanded = showDocumentFilters.value,
                    onClick = remember(showDocumentFilters) {
                        {
                            showDocumentFilters.value = !showDocumentFilters.value
                        }
                    },
                )
                if (showDocumentFilters.value) {
                    // onSelect treats index 1 as favorites, so this choice order must match that
                    // check.
                    InlineChoiceRow(
                        choices = listOf(
                            "Tümü" to !favoriteOnly.value,
                            "Favoriler" to favoriteOnly.value,
                        ),
                        enabled = !busy,
                        onSelect = remember(favoriteOnly) {
                            { index -> favoriteOnly.value = index == 1 }
                        },
                    )
                    Text(
                        text = "Dosya tipi",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Type filters are laid out three per row, and each row's onSelect gets an
                    // index local to that row, hence row[index]; e.g. the fifth entry arrives as
                    // index 1 of the second row.
                    FileTypeFilter.entries.chunked(3).forEach { row ->
                        InlineChoiceRow(
                            choices = row.map { it.label() to (typeFilter == it) },
                            enabled = !busy,
                            onSelect = remember(typeFilterName, row) {
                                { index -> typeFilterName.value = row[index].name }
                            },
                        )
                    }
                    Text(
                        text = "Sıralama",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    FileSortMode.entries.let { modes ->
                        InlineChoiceRow(
                            choices = modes.map { it.label() to (sortMode == it) },
                            enabled = !busy,
                            onSelect = remember(sortModeName) {
                                { index -> sortModeName.value = FileSortMode.entries[index].name }
                            },
                        )
                    }
                }
            }
            // A null connection assist state leaves the status line out.
            connectionAssistState?.let {
                StatusLine("Bağlantı durumu", it)
            }
        }
    }
}
