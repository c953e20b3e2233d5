/*
 * Holds the counts from one document-folder sync run and builds a one-sentence user message from
 * them. summary() only reads fields, so repeated calls give the same text.
 */
package eu.galvavo.app

data class DocumentSyncResult(
    val scannedCount: Int,
    val uploadedCount: Int,
    val overwrittenCount: Int,
    val deletedCount: Int,
    val conflictCount: Int,
    val protectedDeleteCount: Int,
    val modeLabel: String,
    val sourceLabel: String,
) {
    fun summary(): String {
        val parts = mutableListOf<String>()
        if (uploadedCount > 0) parts += "$uploadedCount yeni"
        if (overwrittenCount > 0) parts += "$overwrittenCount guncellenen"
        if (deletedCount > 0) parts += "$deletedCount silinen"
        if (conflictCount > 0) parts += "$conflictCount korunan cakisma"
        if (protectedDeleteCount > 0) parts += "$protectedDeleteCount korunan uzak dosya"
        // Zero counts are skipped, so 2 uploads and 1 conflict give two parts joined by a comma.
        // When every count is zero, the no-change text is used instead.
        val detail = if (parts.isEmpty()) {
            "degisiklik yok"
        } else {
            parts.joinToString(", ")
        }
        return "$modeLabel modunda $sourceLabel klasoru senkron tamam: $detail."
    }
}
