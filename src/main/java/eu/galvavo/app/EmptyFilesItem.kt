/*
 * Grid cell shown in place of file entries. Its title and hint switch on whether the files list is
 * empty, so one wording covers a device with no saved files and another covers a search that
 * matched nothing.
 */
package eu.galvavo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EmptyFilesItem(
    private val files: List<OfflineFileEntry>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        EmptyDeviceFilesState(
                title = if (files.isEmpty()) "Cihazda dosya yok" else "Sonuç bulunamadı",
                text =
                    if (files.isEmpty()) {
                        "Fotoğraflar veya Dosyalar içinden Kaydet ile dosya ekleyebilirsin."
                    } else {
                        "Aramana uygun cihazdaki dosya bulunamadı."
                    },
            )
    }
}
