/*
 * Tallies upload outcomes per category plus total bytes; results can be combined with plus and
 * rendered as a Turkish summary sentence.
 */
package eu.galvavo.app

data class UploadResult(
    val uploaded: Int,
    val renamedCount: Int,
    val overwrittenCount: Int,
    val skippedCount: Int,
    val uploadedBytes: Long,
) {
    /**
     * Adds each count and the byte total field by field, so per-batch results fold into one.
     */
    operator fun plus(other: UploadResult) = UploadResult(
        uploaded = uploaded + other.uploaded,
        renamedCount = renamedCount + other.renamedCount,
        overwrittenCount = overwrittenCount + other.overwrittenCount,
        skippedCount = skippedCount + other.skippedCount,
        uploadedBytes = uploadedBytes + other.uploadedBytes,
    )

    fun summary(noun: String): String {
        val builder = StringBuilder()
        // With zero uploads and some skips, the sentence opens with the skip count, so the
        // trailing skip clause is left off.
        if (uploaded == 0 && skippedCount > 0) {
            builder.append("Yeni $noun yok, $skippedCount zaten vardı")
        } else {
            builder.append("$uploaded $noun yüklendi")
        }
        // The byte size is shown only when positive, formatted by formatBytes.
        if (uploadedBytes > 0) builder.append(" (${formatBytes(uploadedBytes)})")
        if (renamedCount > 0) builder.append(", $renamedCount farklı adla kaydedildi")
        if (overwrittenCount > 0) builder.append(", $overwrittenCount üzerine yazıldı")
        if (skippedCount > 0 && uploaded > 0) builder.append(", $skippedCount zaten vardı")
        builder.append(".")
        return builder.toString()
    }
}
