/*
 * Holds low- and high-resolution image URLs, with headers empty by default.
 */
package eu.galvavo.app

data class ProgressiveImageUrls(
    val lowResUrl: String,
    val highResUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
