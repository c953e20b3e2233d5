/*
 * Renders the header cell of the offline-files grid: a title with the file count and size, a row
 * of search, refresh and clear actions, and an optional search field, warning and status line.
 * State lives in MutableState objects owned by the caller, so taps write straight into them and
 * the caller's recomposition decides what shows next. Search visibility arrives as a plain Boolean
 * beside the writable showOfflineSearch, so the toggle reads one and writes the other. Clearing
 * takes two taps: the first arms confirmClearAll, which swaps the label and reveals the warning.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

internal class OfflineToolbarItem(
    private val files: List<OfflineFileEntry>,
    private val totalBytes: Long,
    private val offlineSearchVisible: Boolean,
    private val searchQuery: MutableState<String>,
    private val message: String,
    private val showOfflineSearch: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val confirmClearAll: MutableState<Boolean>,
    private val onClearAll: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        ContentToolbar(
                title = "Cihazdaki dosyalar",
                subtitle = "${files.size} dosya cihazda hazır",
                meta = "${files.size} dosya / ${formatBytes(totalBytes)}",
            ) {
                ToolbarActionRow {
                    // A non-blank query takes priority. For example, the query "x" with the field
                    // hidden still shows the filter label rather than the plain search label.
                    val toggleText = if (searchQuery.value.isNotBlank()) {
                        "Filtre açık"
                    } else if (offlineSearchVisible) {
                        "Aramayı gizle"
                    } else {
                        "Ara"
                    }
                    // Keyed on the visibility flag so the closure sees its current value. The
                    // query is read through .value at tap time, so typing needs no new lambda.
                    val toggleSearch: () -> Unit =
                            remember(offlineSearchVisible, searchQuery, showOfflineSearch) {
                                {
                                    // Hides the field only when it is open and empty. With a
                                    // non-blank query, the tap keeps or makes it visible, so an
                                    // active filter cannot be tucked away.
                                    if (offlineSearchVisible && searchQuery.value.isBlank()) {
                                        showOfflineSearch.value = false
                                    } else {
                                        showOfflineSearch.value = true
                                    }
                                }
                            }
                    CompactTextAction(
                        text = toggleText,
                        enabled = true,
                        onClick = toggleSearch,
                    )
                    CompactTextAction(
                        text = "Yenile",
                        enabled = true,
                        onClick = onRefresh,
                    )
                    // First tap arms the confirmation, the second one clears.
                    CompactTextAction(
                        text = if (confirmClearAll.value) "Sil" else "Temizle",
                        enabled = files.isNotEmpty(),
                        onClick =
                                remember(confirmClearAll, onClearAll) {
                                    {
                                        if (confirmClearAll.value) {
                                            onClearAll()
                                            // Disarms after clearing so the next tap starts the
                                            // two-step flow again and the warning disappears.
                                            confirmClearAll.value = false
                                        } else {
                                            confirmClearAll.value = true
                                        }
                                    }
                                },
                    )
                }
                if (offlineSearchVisible) {
                    // Each keystroke is written straight into the shared searchQuery state.
                    AppTextField(
                        label = "Cihazda ara",
                        value = searchQuery.value,
                        onValueChange = remember(searchQuery) {
                            { query: String -> searchQuery.value = query }
                        },
                    )
                }
                if (confirmClearAll.value) {
                    Text(
                        text =
                            "Bu sadece Android cihazdaki kopyaları siler; PC'deki dosyalara dokunmaz.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF64748B),
                    )
                }
                // A blank message takes no space; a long one is cut to two lines with an ellipsis.
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF64748B),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
    }
}
