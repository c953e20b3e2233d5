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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The Offline tab: copies saved on this phone, with search, count and total size, and per entry
 * open, share and delete. Clearing needs a second tap and leaves the PC's files alone.
 */
@Composable
internal fun OfflineTab(
    files: List<OfflineFileEntry>,
    onOpen: (OfflineFileEntry) -> Unit,
    onShare: (OfflineFileEntry) -> Unit,
    onRemove: (OfflineFileEntry) -> Unit,
    onClearAll: () -> Unit,
    onRefresh: () -> Unit,
    message: String,
) {
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val showOfflineSearch = rememberSaveable { mutableStateOf(false) }
    val confirmClearAll = remember { mutableStateOf(false) }
    val filteredFiles = remember(files, searchQuery.value) {
        val needle = searchQuery.value.trim()
        files.filter { needle.isEmpty() || it.name.contains(needle, ignoreCase = true) }
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 320.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            OfflineToolbarItem(
                files = files,
                totalBytes = files.sumOf { it.size ?: 0L },
                offlineSearchVisible = showOfflineSearch.value || searchQuery.value.isNotBlank(),
                searchQuery = searchQuery,
                message = message,
                showOfflineSearch = showOfflineSearch,
                onRefresh = onRefresh,
                confirmClearAll = confirmClearAll,
                onClearAll = onClearAll,
            )(this)
        }
        if (filteredFiles.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyFilesItem(files)(this) }
        }
        items(filteredFiles, key = { "${it.libraryId}/${it.relativePath}" }) { file ->
            OfflineFileRow(
                file = file,
                onOpen = remember(onOpen, file) { OfflineFileOpenAction(onOpen, file) },
                onShare = remember(onShare, file) { OfflineFileShareAction(onShare, file) },
                onRemove = remember(onRemove, file) { OfflineFileRemoveAction(onRemove, file) },
            )
        }
    }
}

@Composable
private fun OfflineFileRow(
    file: OfflineFileEntry,
    onOpen: () -> Unit,
    onShare: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = file.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = listOfNotNull(
                    if (file.libraryId == "camera-roll") "Fotoğraflar" else "Dosyalar",
                    file.size?.let(::formatBytes),
                    file.savedAtUtc.take(16).replace('T', ' '),
                ).joinToString(" / "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row {
                CompactTextAction(text = "Aç", enabled = true, onClick = onOpen)
                CompactTextAction(text = "Paylaş", enabled = true, onClick = onShare)
                CompactTextAction(text = "Sil", enabled = true, onClick = onRemove)
            }
        }
    }
}
