/*
 * Two-value choice of setup mode, either Local or Relay, with no fields or logic.
 */
package eu.galvavo.app

internal enum class SetupMode {
    Local,
    Relay,
}
