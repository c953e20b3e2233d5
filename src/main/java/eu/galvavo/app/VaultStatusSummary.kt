/*
 * Reports whether the vault is set up and locked, plus its recovery question texts.
 */
package eu.galvavo.app

data class VaultStatusSummary(
    val configured: Boolean,
    val locked: Boolean,
    val recoveryQuestions: List<String>,
)
