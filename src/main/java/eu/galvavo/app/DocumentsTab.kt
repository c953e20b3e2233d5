/*
 * Shows the PC's documents as a filterable grid of cards. Search text, favourite-only, sort and
 * type choices are kept in rememberSaveable state, so they survive rotation. On each composition
 * they are turned back into enums and applied through filterAndSort. The grid holds a full-width
 * header, an empty-state item when nothing matches, and one DocumentRow per file. Each row's
 * actions hand its own file to the callbacks passed in.
 */
package eu.galvavo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The Documents tab: the PC's "documents" library with search, favourites, type filter and sort.
 * Each row can be marked as favourite, saved for offline use (or opened when saved) and downloaded
 * to a place the user picks. The list is reloaded through onRefresh each time the tab is shown.
 */
@Composable
internal fun DocumentsTab(
    files: List<RemoteFileItem>,
    onToggleFavorite: (RemoteFileItem) -> Unit,
    isOfflineAvailable: (RemoteFileItem) -> Boolean,
    onSaveOffline: (RemoteFileItem) -> Unit,
    onOpenOffline: (RemoteFileItem) -> Unit,
    onDownload: (RemoteFileItem) -> Unit,
    onUpload: () -> Unit,
    onRefresh: () -> Unit,
    documentCount: Int,
    busy: Boolean,
    connectionAssistState: SetupCheckState,
    message: String,
) {
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val favoriteOnly = rememberSaveable { mutableStateOf(false) }
    // The sort and the filter are kept as enum names, which rememberSaveable can store as plain
    // strings.
    val sortModeName = rememberSaveable { mutableStateOf(FileSortMode.Newest.name) }
    val typeFilterName = rememberSaveable { mutableStateOf(FileTypeFilter.All.name) }
    val showDocumentSearch = rememberSaveable { mutableStateOf(false) }
    val showDocumentFilters = rememberSaveable { mutableStateOf(false) }
    // The Unit key makes the refresh run once each time the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    // An unknown or stale name falls back to Newest, and the type filter below falls back to All,
    // instead of failing.
    val sortMode = FileSortMode.entries.firstOrNull { it.name == sortModeName.value } ?: FileSortMode.Newest
    val typeFilter = FileTypeFilter.entries.firstOrNull { it.name == typeFilterName.value } ?: FileTypeFilter.All
    val documentFilterActive = searchQuery.value.isNotBlank() || favoriteOnly.value || typeFilter != FileTypeFilter.All
    // The search tools stay open while any filter is active, even if the user closed them, so an
    // active filter is never hidden.
    val documentToolsVisible = showDocumentSearch.value || documentFilterActive
    // The list is filtered and sorted again only when the files or one of these choices change.
    val filteredFiles = remember(files, searchQuery.value, favoriteOnly.value, sortMode, typeFilter) {
        files.filterAndSort(searchQuery.value, favoriteOnly.value, sortMode, typeFilter)
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 320.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // DocumentsTabItem is called with the header state, and its result is invoked with
            // this grid item scope. Its status card is passed only while the setup check is not
            // Idle.
            DocumentsTabItem(
                documentCount, documentFilterActive, filteredFiles, typeFilter, documentToolsVisible, searchQuery,
                sortMode, showDocumentFilters, busy, favoriteOnly, sortModeName,
                connectionAssistState.takeIf { it.status != SetupCheckStatus.Idle }, onUpload,
                showDocumentSearch, typeFilterName,
            )(this)
        }
        // Hidden while busy, so a list that is still loading does not show the empty message.
        if (!busy && filteredFiles.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                DocumentsEmptyItem(typeFilter, message, favoriteOnly, searchQuery)(this)
            }
        }
        // relativePath is the item key, so it must be unique within filteredFiles; duplicate keys
        // make the lazy grid throw.
        items(filteredFiles, key = { it.relativePath }) { file ->
            DocumentRow(
                file = file,
                offlineAvailable = isOfflineAvailable(file),
                busy = busy,
                onToggleFavorite = { onToggleFavorite(file) },
                onSaveOffline = { onSaveOffline(file) },
                onOpenOffline = { onOpenOffline(file) },
                onDownload = { onDownload(file) },
            )
        }
    }
}

/**
 * One card per file: name and favourite star, a size and time line, then the offline and download
 * actions.
 */
@Composable
private fun DocumentRow(
    file: RemoteFileItem,
    offlineAvailable: Boolean,
    busy: Boolean,
    onToggleFavorite: () -> Unit,
    onSaveOffline: () -> Unit,
    onOpenOffline: () -> Unit,
    onDownload: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = file.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                CompactTextAction(text = if (file.isFavorite) "★" else "☆", enabled = !busy, onClick = onToggleFavorite)
            }
            // A known size is shown through formatBytes, for example 1536 as "1.5 KB". The
            // timestamp is cut to its first 16 characters and its 'T' becomes a space. A missing
            // size leaves only the time.
            Text(
                text = listOfNotNull(file.size?.let(::formatBytes), file.lastModifiedUtc.take(16).replace('T', ' '))
                    .joinToString(" / "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row {
                // Open is enabled even while busy, whereas Save, Download and the star are
                // disabled until busy is false.
                if (offlineAvailable) {
                    CompactTextAction(text = "Aç", enabled = true, onClick = onOpenOffline)
                } else {
                    CompactTextAction(text = "Kaydet", enabled = !busy, onClick = onSaveOffline)
                }
                CompactTextAction(text = "İndir", enabled = !busy, onClick = onDownload)
            }
        }
    }
}
