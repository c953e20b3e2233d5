/*
 * Pairs a SetupCheckStatus with its title and detail text as one immutable value.
 */
package eu.galvavo.app

internal data class SetupCheckState(
    val status: SetupCheckStatus,
    val title: String,
    val detail: String,
)
